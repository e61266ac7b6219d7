/*
 * Opens the settings screen of the placed widget, with two bonded devices and Bluetooth on, then
 * checks what the screen shows and stores. Helpers find preferences by key, tap the time entry to
 * open its dialog, and count the lines the analytics stub logs, so tracking is checked without a
 * network.
 */
package de.calvetec.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.Ad;
import com.google.ads.AdView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class WidgetPreferencesTest extends PlacedWidget {

	@Before
	public void bluetoothOnWithTwoPairedDevices() {
		// 5430 s is 1 h 30 min 30 s and 90061 s is 1 d 1 h 1 min 1 s; the summaries show both
		// without the seconds.
		settings.edit().putLong("runningTime_" + HEADSET, 5430)
				.putLong("TotalRunningTime" + HEADSET, 90061)
				.putInt("RatingRequestIterations", 2).commit();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice headset = adapter.getRemoteDevice(HEADSET);
		shadowOf(headset).setName("Headset");
		BluetoothDevice speaker = adapter.getRemoteDevice(SPEAKER);
		shadowOf(speaker).setName("Speaker");
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(headset, speaker)));
		shadowOf(adapter).setEnabled(true);
	}

	private ActivityController<WidgetPreferences> open() {
		Intent tap = new Intent(context, WidgetPreferences.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(WidgetPreferences.class, tap).setup();
	}

	/**
	 * findPreference is deprecated in PreferenceActivity, so the warning is suppressed for this
	 * one call.
	 */
	@SuppressWarnings("deprecation")
	private static Preference find(WidgetPreferences screen, String key) {
		return screen.findPreference(key);
	}

	private static String summary(WidgetPreferences screen, String key) {
		return find(screen, key).getSummary().toString();
	}

	/**
	 * Counts the stub tracker's log lines that start with the given kind, such as custom variable,
	 * page view or event.
	 */
	private int trackerEntries(String kind) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			count += item.msg.startsWith(kind) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void settingsShowThisWidgetAndStoreItsChanges() {
		WidgetPreferences screen = open().get();

		assertEquals("Headset", summary(screen, "TrackedDeviceAddress" + widgetId));
		assertEquals("Off", summary(screen, "UpdateFrequency" + widgetId));
		assertEquals("01h:30m", summary(screen, "elapsed_time"));
		// The headset's warning time of 34200 s and critical time of 36000 s read as 9 h 30 min
		// and 10 h.
		assertEquals("09h:30m", summary(screen, "warningTime"));
		assertEquals("10h:00m", summary(screen, "criticalTime"));
		assertEquals("01d:01h:01m", summary(screen, "overallTime"));
		// With the counter at 2, a total of 90061 s brings no rating request.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		((ListPreference) find(screen, "TrackedDeviceAddress" + widgetId)).setValue(SPEAKER);
		// Choosing the speaker stores its bonded name, shows that name as the summary and redraws
		// the widget for it.
		assertEquals("Speaker", settings.getString("TrackedDeviceName" + widgetId, null));
		assertEquals("Speaker", summary(screen, "TrackedDeviceAddress" + widgetId));
		assertEquals("Speaker not connected", widgetText(R.id.status_text));

		((ListPreference) find(screen, "TrackedDeviceAddress" + widgetId)).setValue(HEADSET);
		((CheckBoxPreference) find(screen, "ShowNegativeTime" + widgetId)).setChecked(true);
		// With the headset chosen again and negative time on, the widget counts down to critical:
		// 36000 − 5430 = 30570 s, which is 8 h 29 min 30 s.
		assertEquals("- 08h:29m", widgetText(R.id.time));
	}

	@Test
	public void deviceEntryFollowsBluetoothAndNoWidgetIdFinishes() {
		// Without a widget id there is nothing to edit, so the screen finishes at once.
		WidgetPreferences noWidget = Robolectric.buildActivity(WidgetPreferences.class).setup().get();
		assertTrue(noWidget.isFinishing());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		WidgetPreferences screen = open().get();
		Preference device = find(screen, "TrackedDeviceAddress" + widgetId);
		assertFalse(device.isEnabled());

		Intent stateChange = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
		// putExtra replaces EXTRA_STATE on the reused intent. STATE_ON enables the entry and lists
		// both bonded devices; STATE_TURNING_OFF already disables it.
		context.sendBroadcast(stateChange.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		idle();
		assertTrue(device.isEnabled());
		assertEquals(2, ((ListPreference) device).getEntries().length);
		context.sendBroadcast(stateChange.putExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_TURNING_OFF));
		idle();
		assertFalse(device.isEnabled());
	}

	@Test
	public void updateFrequencyReArmsTheAlarmOnlyWhileTheDeviceRuns() {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		ListPreference frequency = (ListPreference) find(open().get(), "UpdateFrequency" + widgetId);
		// No session is open (start time 0), so a new frequency only changes the summary and arms
		// nothing.
		frequency.setValue("5");
		assertEquals("5 minutes", frequency.getSummary().toString());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

		// Any nonzero start time counts as a running session; then "15" arms a repeating alarm of
		// 900000 ms and "0" cancels it.
		settings.edit().putLong("startTime_" + HEADSET, 1).commit();
		frequency.setValue("15");
		assertEquals(15 * 60000, shadowOf(alarms).getNextScheduledAlarm().interval);
		frequency.setValue("0");
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void timeDialogStepsWithinItsBoundsCountsEmptyFieldsAsZeroAndStoresWholeMinutes() {
		settings.edit().putBoolean("ShowNegativeTime" + widgetId, true).commit();
		WidgetPreferences screen = open().get();
		Preference critical = find(screen, "criticalTime");
		AlertDialog dialog = openDialogOf(screen, critical);
		EditText hours = (EditText) dialog.findViewById(R.id.edit_hours);
		EditText minutes = (EditText) dialog.findViewById(R.id.edit_minutes);
		assertEquals("10", hours.getText().toString());
		assertEquals("0", minutes.getText().toString());

		// The steppers stay in range: minus at 0 minutes stays 0, and plus at 100 hours stays 100.
		dialog.findViewById(R.id.minus_minutes).performClick();
		assertEquals("0", minutes.getText().toString());
		hours.setText("100");
		dialog.findViewById(R.id.plus_hours).performClick();
		assertEquals("100", hours.getText().toString());
		dialog.findViewById(R.id.reset_button).performClick();
		assertEquals("0", hours.getText().toString());
		// Empty fields count as 0: hours go 0 → 3 → 2 and minutes go 0 → 1, which gives 2 h 1 min.
		hours.setText("");
		for (int i = 0; i < 3; i++) {
			dialog.findViewById(R.id.plus_hours).performClick();
		}
		dialog.findViewById(R.id.minus_hours).performClick();
		minutes.setText("");
		dialog.findViewById(R.id.plus_minutes).performClick();

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// 2 h 1 min is stored as 7260 s; the countdown is then 7260 − 5430 = 1830 s, or 30 min 30
		// s.
		assertEquals(7260, settings.getLong("CriticalTime" + HEADSET, 0));
		assertEquals("02h:01m", critical.getSummary().toString());
		assertEquals("- 00h:30m", widgetText(R.id.time));

		// Reopened on 2 h 1 min with the minutes field cleared, the dialog saves 2 h, which is
		// 7200 s.
		dialog = openDialogOf(screen, critical);
		((EditText) dialog.findViewById(R.id.edit_minutes)).setText("");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(7200, settings.getLong("CriticalTime" + HEADSET, 0));
	}

	/** Taps the time entry in the settings list, as a user does, and returns its dialog. */
	private static AlertDialog openDialogOf(WidgetPreferences screen, Preference entry) {
		ListView list = screen.getListView();
		// The entry is matched by identity and clicked in the list, so its dialog opens as it
		// would for a tap.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == entry) {
				shadowOf(list).performItemClick(i);
			}
		}
		return (AlertDialog) ((EditElapsedTimeDialog) entry).getDialog();
	}

	@Test
	public void ratingRequestComesAtTheDoubledThresholdAndOpensTheStore() {
		// With the counter at 1, a total of 80000 s already brings the request, and showing it
		// raises the counter to 2.
		settings.edit().putLong("TotalRunningTime" + HEADSET, 80000)
				.putInt("RatingRequestIterations", 1).commit();
		open();
		AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(request.isShowing());
		assertEquals(2, settings.getInt("RatingRequestIterations", 0));

		request.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Accepting the request opens the package's store page through a market URI.
		assertEquals(Uri.parse("market://details?id=de.calvetec.widget"),
				shadowOf(context).getNextStartedActivity().getData());
	}

	@Test
	public void adSwapsTheFreeFinImageOnceAndTheImageOpensTheStoreOrItsWebPage() {
		WidgetPreferences screen = open().get();
		LinearLayout banner = (LinearLayout) screen.findViewById(R.id.prefLayout);
		// With checkActivities on, starting an intent that nothing resolves throws; only the web
		// search is made resolvable, and a tap on the image is expected to start it.
		shadowOf(context).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=FreeFin"));
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);

		screen.findViewById(R.id.FreeFinAd).performClick();
		assertEquals(web.getData(),
				shadowOf(context).getNextStartedActivity().getData());

		Ad ad = new Ad() {
		};
		// A second received ad checks that the swap happens once: the image is gone, and the
		// banner holds exactly one AdView.
		screen.onReceiveAd(ad);
		screen.onReceiveAd(ad);
		assertNull(screen.findViewById(R.id.FreeFinAd));
		assertEquals(1, banner.getChildCount());
		assertTrue(banner.getChildAt(0) instanceof AdView);
	}

	@Test
	public void usageIsTrackedOnlyWhileAllowed() {
		// A total of 200000 s brings the rating request even with the counter at 2, so a dialog is
		// open from the start.
		settings.edit().putLong("TotalRunningTime" + HEADSET, 200000).commit();
		WidgetPreferences screen = open().get();
		AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
		// Tracking is off here, so opening the screen logs no custom variable and no page view.
		assertEquals(0, trackerEntries("custom variable") + trackerEntries("page view"));

		((CheckBoxPreference) find(screen, "trackingAllowed")).setChecked(true);
		request.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(request.isShowing());
		assertEquals(1, trackerEntries("event BT-Config/ratingRequest/ratingRequestCanceld"));

		// A screen opened while tracking is allowed logs five custom variables and the preferences
		// page view.
		open();
		assertEquals(5, trackerEntries("custom variable"));
		assertEquals(1, trackerEntries("page view /preferences"));
	}

	@Test
	public void debugModeRunsTheWidgetAsIfConnected() {
		ActivityController<WidgetPreferences> controller = open();
		// The screen is paused and resumed first, so toggling must still take effect after the
		// screen returns to the foreground.
		controller.pause().resume();
		CheckBoxPreference debug = (CheckBoxPreference) find(controller.get(), "debug");

		// Debug on opens a session for the headset as if it had connected; debug off closes it
		// with start time 0.
		debug.setChecked(true);
		assertTrue(settings.getLong("startTime_" + HEADSET, 0) > 0);
		assertEquals("Headset connected", widgetText(R.id.status_text));
		debug.setChecked(false);
		assertEquals(0, settings.getLong("startTime_" + HEADSET, -1));
		assertEquals("Headset not connected", widgetText(R.id.status_text));
	}
}
