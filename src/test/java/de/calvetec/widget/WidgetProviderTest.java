/*
 * Sends an app widget update for the placed headset widget, then checks the stored running time,
 * the drawn texts and icon, and the status bar notification. The headset starts with 9000 s run,
 * and each test sets a start time to make it connected or not.
 */
package de.calvetec.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

public class WidgetProviderTest extends PlacedWidget {

	@Before
	public void headsetHasRun9000Seconds() {
		settings.edit().putLong("runningTime_" + HEADSET, 9000).commit();
	}

	private View update() {
		// This is an explicit update broadcast for this id only; the returned view is what the
		// host shows afterwards.
		Intent update = new Intent(context, WidgetProvider.class)
				.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
		context.sendBroadcast(update);
		idle();
		return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);
	}

	@Test
	public void runningDeviceAddsItsTimeAndShowsItWithTheLevelLeft() {
		// The session started 330.5 s ago, so the update adds 330 whole seconds (9000 + 330 =
		// 9330) and moves the start forward by at least that much.
		long start = Calendar.getInstance().getTimeInMillis() - 330500;
		settings.edit().putLong("startTime_" + HEADSET, start).commit();

		View widget = update();

		assertEquals(9330, settings.getLong("runningTime_" + HEADSET, 0));
		assertEquals(330, settings.getLong("TotalRunningTime" + HEADSET, 0));
		assertTrue(settings.getLong("startTime_" + HEADSET, 0) >= start + 330000);
		assertEquals("Headset connected", text(widget, R.id.status_text));
		// 9330 s is 2 h 35 min 30 s.
		assertEquals("02h:35m", text(widget, R.id.time));
		ImageView symbol = (ImageView) widget.findViewById(R.id.bt_symbol);
		assertEquals(R.drawable.bluetooth_active_list,
				shadowOf(symbol.getDrawable()).getCreatedFromResId());
		assertEquals(3, symbol.getDrawable().getLevel());

		// Tapping the icon opens this widget's settings.
		symbol.performClick();
		Intent settingsScreen = shadowOf(context).getNextStartedActivity();
		assertEquals(WidgetPreferences.class.getName(), settingsScreen.getComponent().getClassName());
		assertEquals(widgetId, settingsScreen.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void countdownAndStatusBarIconFollowTheOptionsAndTheDevice() {
		NotificationManager notifications =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		settings.edit().putBoolean("ShowNegativeTime" + widgetId, true)
				.putBoolean("statusBarIcon", true).commit();

		View widget = update();
		assertEquals("Headset not connected", text(widget, R.id.status_text));
		// The countdown to critical is 36000 − 9000 = 27000 s; the device isn't connected, so
		// there is no notification even with statusBarIcon on.
		assertEquals("- 07h:30m", text(widget, R.id.time));
		assertEquals(R.drawable.bluetooth_off_list, shadowOf(((ImageView) widget
				.findViewById(R.id.bt_symbol)).getDrawable()).getCreatedFromResId());
		assertNull(shadowOf(notifications).getNotification(widgetId));

		// A start time of now makes the device connected, which brings an ongoing notification
		// showing the status and the countdown.
		settings.edit().putLong("startTime_" + HEADSET, Calendar.getInstance().getTimeInMillis())
				.commit();
		update();
		Notification ongoing = shadowOf(notifications).getNotification(widgetId);
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		View content = ongoing.contentView.apply(context, new FrameLayout(context));
		assertEquals("Headset connected - 07h:30m", text(content, R.id.notification_text));

		// Past the 36000 s critical time and with no session, the widget shows the plain 40000 s,
		// 11 h 6 min 40 s, and removes the notification.
		settings.edit().putLong("runningTime_" + HEADSET, 40000).putLong("startTime_" + HEADSET, 0)
				.commit();
		assertEquals("11h:06m", text(update(), R.id.time));
		assertNull(shadowOf(notifications).getNotification(widgetId));
	}
}
