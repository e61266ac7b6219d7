/*
 * Sends the app's Bluetooth broadcasts against a widget that tracks the headset, then checks the
 * stored session times, the widget's status text and the alarms. Each event goes through send(),
 * which idles the main looper so the receivers finish before the asserts. The setup leaves the
 * headset 600 s short of its warning time, and the warning alarm's trigger is checked against that
 * figure.
 */
package de.calvetec.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Bluetooth tracking, and the low-battery warning that its alarm starts. */
public class BluetoothChangesBroadcastReceiverTest extends PlacedWidget {
	private AlarmManager alarms;

	/**
	 * Updates run every 15 minutes and the warning comes at 3600 s of running time; with 3000 s
	 * already run, 600 s remain.
	 */
	@Before
	public void warnAfterAnHourEvery15Minutes() {
		settings.edit().putString("UpdateFrequency" + widgetId, "15")
				.putBoolean("ShowWarningNotification" + widgetId, true)
				.putLong("WarningTime" + HEADSET, 3600)
				.putLong("runningTime_" + HEADSET, 3000).commit();
		alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private void send(Intent event) {
		context.sendBroadcast(event);
		// Broadcasts are delivered on the main looper, so idling it lets every receiver finish
		// before the test reads state.
		idle();
	}

	private void send(String action, String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		send(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	@Test
	public void connectOpensASessionWithAlarmsAndItsDisconnectAddsItsWholeSeconds() {
		send(BluetoothDevice.ACTION_ACL_CONNECTED, HEADSET);

		assertTrue(settings.getLong("startTime_" + HEADSET, 0) > 0);
		assertEquals("Headset connected", widgetText(R.id.status_text));
		List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		assertEquals(2, scheduled.size());
		// The test doesn't rely on the order of the two alarms: the repeating update alarm is the
		// one with a nonzero interval.
		ScheduledAlarm update = scheduled.get(0).interval > 0 ? scheduled.get(0) : scheduled.get(1);
		ScheduledAlarm warning = scheduled.get(0).interval > 0 ? scheduled.get(1) : scheduled.get(0);
		assertEquals(15 * 60000, update.interval);
		assertEquals(AlarmManager.RTC_WAKEUP, warning.getType());
		// The warning fires 3600 − 3000 = 600 s after connecting, which is 600000 ms, with one
		// second of slack.
		assertEquals(600000, warning.triggerAtTime - System.currentTimeMillis(), 1000);
		// A disconnect from an untracked device leaves both alarms in place.
		send(BluetoothDevice.ACTION_ACL_DISCONNECTED, SPEAKER);
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

		// Moving the start back by 90.5 s makes the disconnect add 90 whole seconds: 3000 + 90 =
		// 3090, and 0 + 90 to the total.
		settings.edit().putLong("startTime_" + HEADSET,
				Calendar.getInstance().getTimeInMillis() - 90500).commit();
		send(BluetoothDevice.ACTION_ACL_DISCONNECTED, HEADSET);

		assertEquals(3090, settings.getLong("runningTime_" + HEADSET, 0));
		assertEquals(90, settings.getLong("TotalRunningTime" + HEADSET, 0));
		assertEquals(0, settings.getLong("startTime_" + HEADSET, -1));
		assertEquals("Headset not connected", widgetText(R.id.status_text));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void untrackedDevicesAndSpentTimeSetNoSessionOrAlarm() {
		// No widget tracks the speaker, so its connect stores no start time and arms nothing.
		send(BluetoothDevice.ACTION_ACL_CONNECTED, SPEAKER);
		assertEquals(0, settings.getLong("startTime_" + SPEAKER, 0));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

		// With frequency 0 and 4000 s already past the 3600 s warning, the session opens but
		// neither the update alarm nor the warning alarm is set.
		settings.edit().putString("UpdateFrequency" + widgetId, "0")
				.putLong("runningTime_" + HEADSET, 4000).commit();
		send(BluetoothDevice.ACTION_ACL_CONNECTED, HEADSET);
		assertTrue(settings.getLong("startTime_" + HEADSET, 0) > 0);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void bluetoothTurningOffClosesEveryOpenSession() {
		// A second widget tracks the speaker, so both devices have an open session that started
		// 60.5 s ago.
		int speakerWidget = shadowOf(AppWidgetManager.getInstance(context))
				.createWidget(WidgetProvider.class, R.layout.widget_layout);
		long start = Calendar.getInstance().getTimeInMillis() - 60500;
		settings.edit().putString("TrackedDeviceAddress" + speakerWidget, SPEAKER)
				.putLong("startTime_" + HEADSET, start).putLong("startTime_" + SPEAKER, start)
				.commit();

		send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));

		assertEquals(0, settings.getLong("startTime_" + HEADSET, -1));
		assertEquals(0, settings.getLong("startTime_" + SPEAKER, -1));
		// Turning Bluetooth off adds 60 whole seconds to each session: 3000 + 60 = 3060 for the
		// headset, and 0 + 60 to the speaker's total.
		assertEquals(3060, settings.getLong("runningTime_" + HEADSET, 0));
		assertEquals(60, settings.getLong("TotalRunningTime" + SPEAKER, 0));
		assertEquals("Headset not connected", widgetText(R.id.status_text));
	}

	@Test
	public void warningAlarmPostsTheLowBatteryNotificationOfItsWidgetOnly() throws Exception {
		NotificationManager notifications =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		send(new Intent(context, BatteryWarningNotification.class));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		send(BluetoothDevice.ACTION_ACL_CONNECTED, HEADSET);
		// Only the one-shot warning alarm has interval 0; firing its PendingIntent and then idling
		// delivers the warning.
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (alarm.interval == 0) {
				alarm.operation.send();
			}
		}
		idle();

		Notification warning = shadowOf(notifications).getNotification("batteryWarning", widgetId);
		assertNotNull(warning);
		// The RemoteViews are inflated into a throwaway parent so the title and text can be read
		// as the user would see them.
		View content = warning.contentView.apply(context, new FrameLayout(context));
		assertEquals(context.getString(R.string.app_name), text(content, R.id.notification_title));
		assertEquals("Headset " + context.getString(R.string.LowBatteryNotificationText),
				text(content, R.id.notification_text));
	}
}
