package de.calvetec.widget;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Configuration screen for a single widget. The generic preference keys from the XML are re-keyed
 * with the widget id, so each widget keeps its own settings, for example "UpdateFrequency7".
 */
public class WidgetPreferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, AdListener,
		Preference.OnPreferenceClickListener {
	private SharedPreferences sharedPreferences;
	private ListPreference selectedDevicePreference;
	private ListPreference updateFrequencyPreference;
	private CheckBoxPreference negativeTimePreference;
	private CheckBoxPreference warningNotificationPreference;
	private BtChangesReceiver myBroadcastReceiver;
	/**
	 * -1 means no widget id has been received yet. onResume treats it as having no widget to
	 * configure.
	 */
	private int currentWidgetId = -1;
	private AdView adView;
	private ImageView freeFinAd;
	private HashMap<String, String> deviceMap;
	private Boolean trackingAllowed = false;
	GoogleAnalyticsTracker tracker;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.headset_prefs);
		setContentView(R.layout.config_activity);

		// initalize the adMob ad and free FreeFin ad
		freeFinAd = (ImageView) findViewById(R.id.FreeFinAd);

		adView = new AdView(this, AdSize.BANNER, "ADMOB_PUBLISHER_ID");
		adView.setAdListener(this);
		AdRequest request = new AdRequest();
		HashSet<String> testDevices = new HashSet<String>();
		testDevices.add(AdRequest.TEST_EMULATOR);
		request.setTestDevices(testDevices);
		adView.loadAd(request);

		// find the preferences we have to change later on
		sharedPreferences = getSharedPreferences(
				"de.calvetec.widget_preferences", MODE_PRIVATE);
		selectedDevicePreference = (ListPreference) findPreference("selectedBluetoothDeviceId");
		updateFrequencyPreference = (ListPreference) findPreference("update_frequency");
		negativeTimePreference = (CheckBoxPreference) findPreference("showNegativeTime");
		warningNotificationPreference = (CheckBoxPreference) findPreference("warningNotification");

		// register to changes in the bluetooth stack
		myBroadcastReceiver = new BtChangesReceiver();

		// initialize Google Analytics
		tracker = GoogleAnalyticsTracker.getInstance();
		// Start the tracker, dispatching every 60 seconds
		tracker.startNewSession("UA-00000000-0", 60, this);
	}

	/**
	 * freeFinAd is set to null after the first swap, so later ad loads do not add adView to the
	 * layout a second time. Adding a view that already has a parent throws.
	 */
	public void onReceiveAd(Ad ad) {
		// check for != null to prevent trouble with multiple downloads at once
		if (freeFinAd != null) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.prefLayout);
			layout.removeView(freeFinAd);
			freeFinAd = null;
			layout.addView(adView);
		}
	}

	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		// Code to be executed when an ad request fails.
	}

	public void onPresentScreen(Ad ad) {
		// Code to be executed when an ad opens an overlay that covers the
		// screen.
	}

	public void onDismissScreen(Ad ad) {
		// Code to be executed when the user is about to return to the
		// application after tapping on an ad.
	}

	public void onLeaveApplication(Ad ad) {
		// Code to be executed when the user has left the app.
	}

	private class BtChangesReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// check when the bluetooth-stack changes it's state (off/on)
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			switch (state) {
			case BluetoothAdapter.STATE_ON:
				updateDeviceList();
				break;
			case BluetoothAdapter.STATE_OFF:
			case BluetoothAdapter.STATE_TURNING_OFF:
				selectedDevicePreference.setEnabled(false);
				break;
			}
		}
	}

	/**
	 * Builds a map from address to name for the bonded devices, and returns an empty map when none
	 * are paired. It assumes a default adapter exists. Callers only reach it when the adapter is
	 * enabled or has just reported STATE_ON.
	 */
	private HashMap<String, String> getDeviceList() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
				.getBondedDevices();
		HashMap<String, String> deviceMap = new HashMap<String, String>();
		if (pairedDevices.size() > 0) {
			// there are paired devices. Get the name and address of each paired
			// device.
			for (BluetoothDevice device : pairedDevices) {
				deviceMap.put(device.getAddress(), device.getName());
			}
			return deviceMap;
		}
		return deviceMap;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// set us as listener for prefrences-changes
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			currentWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					-1);
		}

		// if no widget was selected, there is no config activity shown,
		// therefore cancel
		if (currentWidgetId == -1) {
			finish();
		}

		// adapt the disabled state of the list, depending on the BT state
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			updateDeviceList();
		} else {
			selectedDevicePreference.setEnabled(false);
		}

		// set all the saved preferences for this widget
		selectedDevicePreference.setKey("TrackedDeviceAddress"
				+ currentWidgetId);
		selectedDevicePreference.setValue(sharedPreferences.getString(
				"TrackedDeviceAddress" + currentWidgetId, ""));
		updateTimeSummaries();
		updateFrequencyPreference.setKey("UpdateFrequency"
				+ currentWidgetId);
		updateFrequencyPreference
				.setValue(sharedPreferences.getString(
						"UpdateFrequency" + currentWidgetId,
						"0"));
		updateFrequencyPreference.setSummary(updateFrequencyPreference
				.getEntry());
		negativeTimePreference.setKey("ShowNegativeTime"
				+ currentWidgetId);
		negativeTimePreference
				.setChecked(sharedPreferences.getBoolean(
						"ShowNegativeTime"
								+ currentWidgetId, false));
		warningNotificationPreference
				.setKey("ShowWarningNotification"
						+ currentWidgetId);
		warningNotificationPreference.setChecked(sharedPreferences.getBoolean(
				"ShowWarningNotification"
						+ currentWidgetId, false));
		selectedDevicePreference.setSummary(sharedPreferences.getString(
				"TrackedDeviceName" + currentWidgetId,
				getString(R.string.noDeviceSeleted)));

		// send stats if allowed and required
		trackingAllowed = sharedPreferences.getBoolean(
				"trackingAllowed", false);
		if (trackingAllowed) {
			tracker.setCustomVar(
					1,
					"updateFrequency",
					sharedPreferences.getString(
							"UpdateFrequency" + currentWidgetId,
							"0"));
			tracker.setCustomVar(
					2,
					"countBackwards",
					String.format(
							"%b",
							sharedPreferences.getBoolean(
									"ShowNegativeTime"
											+ currentWidgetId, false)

					));
			tracker.setCustomVar(
					3,
					"maxRunningTime",
					String.format("%d", InitalConfiguration.getCriticalTime(
							this, currentWidgetId), false));
			tracker.setCustomVar(
					4,
					"useNotificationBarIcon",
					String.format("%b", sharedPreferences.getBoolean(
							"statusBarIcon", false)));
			tracker.setCustomVar(5, "trackedDevice",
					sharedPreferences.getString(
							"TrackedDeviceName"
									+ currentWidgetId, "empty"));
			// trackPageView to create a page view and dispatch...
			tracker.trackPageView("/preferences");
		}

		// register a listener for changes in the BT adapters state (to disable
		// the list)
		IntentFilter intentFilter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(myBroadcastReceiver, intentFilter);

		// check if we should request a rating
		if (isDialogTime()) {
			createRatingRequestDialog().show();
		}
	}

	/**
	 * The rating dialog is due once the tracked device's total time exceeds 36000 s doubled once
	 * per earlier request. With 2 past requests the threshold is 144000 s (40 h). If no device is
	 * stored, the key ends in "null".
	 */
	private Boolean isDialogTime() {
		// fetch the current total timer for the device
		String deviceAddress = sharedPreferences.getString(
				"TrackedDeviceAddress" + currentWidgetId, null);
		long totalRunningTime = sharedPreferences.getLong(
				"TotalRunningTime" + deviceAddress, 0);
		int iterations = sharedPreferences.getInt(
				"RatingRequestIterations", 0);

		// 10h in seconds, doubled for every past request
		int threshold = 36000;
		for (int i = 0; i < iterations; i++) {
			threshold = threshold * 2;
		}
		if (totalRunningTime > threshold) {
			return true;
		} else {
			return false;
		}
	}

	// helper to update all the dialogs with times in them
	private void updateTimeSummaries() {
		long tmpTime = InitalConfiguration.getElapsedTime(this, currentWidgetId);
		updateTimeDialog(tmpTime, "elapsed_time", "runningTime_");
		// for warning time
		tmpTime = InitalConfiguration.getWarningTime(this, currentWidgetId);
		updateTimeDialog(tmpTime, "warningTime", "WarningTime");
		// for critical time
		tmpTime = InitalConfiguration.getCriticalTime(this, currentWidgetId);
		updateTimeDialog(tmpTime, "criticalTime", "CriticalTime");
		String deviceAddress = sharedPreferences.getString(
				"TrackedDeviceAddress" + currentWidgetId, null);
		tmpTime = sharedPreferences.getLong(
				"TotalRunningTime" + deviceAddress, 0);
		// Integer division already floors the value. For example, 90061 s gives 1 day, 1 hour and
		// 1 minute, shown as "01d:01h:01m".
		int days = (int) Math.floor(tmpTime / (60 * 60 * 24));
		int hours = (int) Math
				.floor((tmpTime - days * (60 * 60 * 24)) / (60 * 60));
		int minutes = (int) Math.floor((tmpTime - days * (60 * 60 * 24) - hours
				* (60 * 60))
				/ (60));
		Preference totalRunningTimePref = findPreference("overallTime");
		totalRunningTimePref.setSummary(String.format("%02dd:%02dh:%02dm",
				days, hours, minutes));

	}

	/*
	 * Helper method to update a dialog for set time in seconds with a preface
	 * name and a value under which the new time will be stored in shared
	 * preferences in the summary-part and a hour/minute view is updated to show
	 * the currently selected time
	 */
	private void updateTimeDialog(long currentTime, String prefName,
			String settingsKey) {
		// Converts seconds to hours and leftover minutes. For example, 5430 s gives "01h:30m".
		// Values of 100 hours or more print more than two digits.
		int hours = (int) Math.floor(currentTime / (60 * 60));
		int minutes = (int) ((currentTime - hours * 3600) / 60);
		EditElapsedTimeDialog editTimeDlg = (EditElapsedTimeDialog) findPreference(prefName);
		// The dialog gets the key and widget id under which it stores the edited time, so an edit
		// lands on this widget's setting.
		editTimeDlg.settingsKey = settingsKey;
		editTimeDlg.currentWidgetId = currentWidgetId;
		editTimeDlg.setSummary(String.format("%02dh:%02dm", hours, minutes));
	}

	// retrieve the device list and fill selected device preferences to display
	// this list
	private void updateDeviceList() {
		selectedDevicePreference.setEnabled(true);
		deviceMap = getDeviceList();

		if (selectedDevicePreference != null) {
			// Names and addresses are filled in the same pass, so index i of entries and
			// entryValues describes the same device. HashMap gives no fixed order, so the list
			// order can vary.
			CharSequence[] entries = new String[deviceMap.size()];
			CharSequence[] entryValues = new String[deviceMap.size()];
			int i = 0;
			for (Map.Entry<String, String> entry : deviceMap.entrySet()) {
				entries[i] = entry.getValue();
				entryValues[i] = entry.getKey();
				i++;
			}
			selectedDevicePreference.setEntries(entries);
			selectedDevicePreference.setEntryValues(entryValues);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		// This pairs with registerReceiver in onResume. Each resume registers the receiver again,
		// so every pause must remove it.
		unregisterReceiver(myBroadcastReceiver);
	}

	/**
	 * Only keys that belong to the current widget, plus a few global ones, are handled. Changes to
	 * other widgets' keys fall through.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.d("BT-TimekeeperConfiguration", "onSharedPreferenceChanged called");
		if (key.equals("TrackedDeviceAddress"
				+ currentWidgetId)) {
			// update
			String deviceName = deviceMap.get(sharedPreferences.getString(
					"TrackedDeviceAddress" + currentWidgetId,
					""));
			// If the address is not in the device map, the placeholder text is stored as the
			// device name and also appears as the widget's label.
			if (deviceName == null || deviceName.isEmpty()) {
				deviceName = getString(R.string.noDeviceSeleted);
			}
			SharedPreferences.Editor editor = this.sharedPreferences.edit();
			editor.putString("TrackedDeviceName"
					+ currentWidgetId, deviceName);
			editor.commit();
			selectedDevicePreference.setSummary(deviceName);
			updateTimeSummaries();
			updateWidgets(this);
		} else if (key.equals("UpdateFrequency"
				+ currentWidgetId)) {
			updateFrequencyPreference.setSummary(updateFrequencyPreference
					.getEntry());
			// re-set the updater
			int timeValue = Integer.parseInt(updateFrequencyPreference
					.getValue());
			setUpdateFrequency(timeValue);
		} else if (key.equals("ShowNegativeTime"
				+ currentWidgetId)
				|| key.equals("ShowWarningNotification"
						+ currentWidgetId)
				|| key.equals("statusBarIcon")) {
			updateWidgets(this);
		} else if (key.equals("trackingAllowed")) {
			trackingAllowed = sharedPreferences.getBoolean(
					"trackingAllowed", false);
		} else if (key.equals("debug")) {
			String address = sharedPreferences.getString(
					"TrackedDeviceAddress" + currentWidgetId, "");
			SharedPreferences.Editor editor = this.sharedPreferences.edit();
			// Entering/Exiting BT timer widget debug
			Calendar c = Calendar.getInstance();
			if (sharedPreferences.getBoolean(
					"debug", false)) {
				editor.putLong("startTime_"
						+ address, c.getTimeInMillis());
			} else {
				editor.putLong("startTime_"
						+ address, 0);
			}
			editor.commit();
			updateWidgets(this);
		}
	}

	/**
	 * Sends one update broadcast carrying every widget id of WidgetProvider, so all widgets
	 * redraw, not only the current one.
	 */
	protected static void updateWidgets(Context context) {
		int[] ids = getAllWidgetIds(context);
		Intent updateIntent = new Intent(context, WidgetProvider.class);
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(updateIntent);
	}

	// helper to get all widget ids for a context
	protected static int[] getAllWidgetIds(Context context) {
		ComponentName thisWidget = new ComponentName(context,
				WidgetProvider.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		return appWidgetManager.getAppWidgetIds(thisWidget);
	}

	public boolean onPreferenceClick(Preference preference) {
		return true;
	}

	// sets the update frequency in minutes
	private void setUpdateFrequency(int timeValue) {
		String deviceAddress = sharedPreferences.getString(
				"TrackedDeviceAddress" + currentWidgetId, null);
		long currentStartTime = sharedPreferences.getLong(
				"startTime_" + deviceAddress, 0);
		// don't set update to something when we are not running
		if (currentStartTime != 0) {
			Intent updateIntent = new Intent(this, WidgetProvider.class);
			updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
					new int[] { currentWidgetId });

			// The request code is the widget id, the same one WidgetProvider uses for its update
			// intent. This lets cancel and the new alarm hit this widget's PendingIntent and no
			// other.
			PendingIntent pendingUpdateIntent = PendingIntent
					.getBroadcast(this, currentWidgetId, updateIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
			// Get the AlarmManager service
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			// Cancel any alarm manager that already exists
			alarmManager.cancel(pendingUpdateIntent);

			if (timeValue > 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				// The first alarm fires 60 s from now and then repeats every timeValue minutes.
				// For example, 5 gives 300000 ms. RTC does not wake a sleeping device.
				alarmManager.setRepeating(AlarmManager.RTC,
						calendar.getTimeInMillis() + 60000, 60000 * timeValue,
						pendingUpdateIntent);
			}
		}
	}

	/** Make a dialog that asks the user to rate the app */
	@SuppressWarnings("deprecation")
	private AlertDialog createRatingRequestDialog() {
		// fetch the current total Time
		String deviceAddress = sharedPreferences.getString(
				"TrackedDeviceAddress" + currentWidgetId, null);
		long totalRunningTime = sharedPreferences.getLong(
				"TotalRunningTime" + deviceAddress, 0);
		int threshold = 36000;
		int iterations = 0;

		// Counts the doublings needed to reach the total time. For example, 100000 s gives
		// 36000→72000→144000, so iterations is 2, and isDialogTime stays false until the total
		// passes 144000 s.
		while (totalRunningTime > threshold) {
			iterations++;
			threshold = threshold * 2;
		}

		// save the iterations in Preferences, so the dialog is shown again
		// only after the total time has passed the next doubled threshold
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(
				"RatingRequestIterations",
				iterations);
		editor.commit();
		// variables in inner classes be free...
		final int iterationsForTracker = iterations;

		// initialize all object required to create the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.rating_request_dialog,
				(ViewGroup) findViewById(R.id.layout_root));
		builder.setView(layout);
		builder.setCancelable(false)
				.setPositiveButton(
						getResources().getString(
								R.string.requestRatingPositiveButton),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id=de.calvetec.widget"));
								if (trackingAllowed) {
									tracker.trackEvent("BT-Config",
											"ratingRequest",
											"ratingRequestFollowed",
											iterationsForTracker);
								}
								// If no app handles the market: scheme, startActivity throws, and
								// the store's web page is opened instead.
								try {
									startActivity(intent);
								} catch (Exception e) {
									intent.setData(Uri
											.parse("http://play.google.com/store/apps/details?id=de.calvetec.widget"));
									startActivity(intent);
								}
							}
						})
				.setNegativeButton(
						getResources().getString(
								R.string.requestRatingNegativeButton),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (trackingAllowed) {
									tracker.trackEvent("BT-Config",
											"ratingRequest",
											"ratingRequestCanceld",
											iterationsForTracker);
								}
								dialog.cancel();
							}
						});

		return builder.create();
	}

	public void freeFinAdClicked(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://search?q=FreeFin"));
		if (trackingAllowed) {
			tracker.trackEvent("BT-Config", "freeFinAdClicked",
					"freeFinAdClicked", 1);
		}
		try {
			startActivity(intent);
		} catch (Exception e) {
			intent.setData(Uri.parse("http://market.android.com/search?q=FreeFin"));
			startActivity(intent);
		}
	}

	// Empty on click listener
	public void buttonClick(View view) {
	}
}
