/*
 * Tracks how long each tracked Bluetooth device stays connected and keeps the widgets that show
 * that time refreshed. Each accepted broadcast first builds a map from device address to the
 * widgets tracking it. A connect then stores a start timestamp and schedules per-widget refresh
 * and warning alarms, while a disconnect or Bluetooth turning off cancels the alarms and adds the
 * elapsed seconds to two stored counters. The stored "startTime_" value acts as the connected
 * flag: it is nonzero while a device is being counted and is reset to zero once its time has been
 * added. Every accepted broadcast ends by refreshing all widgets so they show the committed
 * values.
 */
package de.calvetec.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Calendar;
import java.util.HashMap;

/**
 * In this class we listen to certain bluetooth events and calculate the running time
 * towards the selected devices.
 */
public class BluetoothChangesBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String intentAction = intent.getAction();
			// Ignore events which do not reflect a bluetooth change!
			if (!intentAction.equals(BluetoothAdapter.ACTION_STATE_CHANGED) &&
					!intentAction.equals(BluetoothDevice.ACTION_ACL_CONNECTED) &&
					!intentAction.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				return;
			}
			
			// This is the same preferences file that BatteryWarningNotification and
			// EditElapsedTimeDialog read, so the keys written here are the ones they see.
			SharedPreferences settings = context.getSharedPreferences(
					"de.calvetec.widget_preferences", Context.MODE_PRIVATE);
			
			// Create a map which stores which device from which widgets should be updated
			HashMap<String, int[]> deviceMap = getDeviceMap(context, settings);
			
			// The adapter state is handled before the device events, which also need EXTRA_DEVICE
			// in the extras; an ACL event without extras still ends in a widget refresh.
			if (intentAction.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				handleNewBTConnectionState(context, intent, settings, deviceMap);
			}
			
			Bundle extras = intent.getExtras();
			if(extras != null) {
				BluetoothDevice currentDevice = (BluetoothDevice) extras.get(BluetoothDevice.EXTRA_DEVICE);
				if (intentAction.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
					handleBTDeviceConnected(context, currentDevice, settings, deviceMap);
				}
				if (intentAction.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
					handleBTDeviceDisconnected(context, currentDevice, settings, deviceMap);
				}
			}
			
			WidgetPreferences.updateWidgets(context);
		}
	}

	/**
	 * Creates a map from each tracked device address to the ids of the widgets tracking it
	 */
	private HashMap<String, int[]> getDeviceMap(Context context, SharedPreferences settings) {
		int[] allWidgetIds = WidgetPreferences.getAllWidgetIds(context);
		HashMap<String, int[]> deviceMap = new HashMap<String, int[]>();
		
		// Example: widgets 3 and 7 tracking address A and widget 9 tracking B give {A: [3, 7], B:
		// [9]}; a widget with no stored address is grouped under the null key, which HashMap
		// accepts.
		for (int widgetId: allWidgetIds) {
			String currentDeviceAddress = settings.getString("TrackedDeviceAddress" + widgetId, null);
			if (deviceMap.get(currentDeviceAddress) == null) {
				deviceMap.put(currentDeviceAddress, new int[]{widgetId});
			} else {
				int[] oldWidgetIds = deviceMap.get(currentDeviceAddress);
				// The array grows by one for each further widget on the same address, keeping the
				// order in which getAllWidgetIds returned them.
				int[] newWidgetIdList = new int[oldWidgetIds.length + 1];
				System.arraycopy( oldWidgetIds, 0, newWidgetIdList, 0, oldWidgetIds.length );
				System.arraycopy( new int[]{widgetId}, 0, newWidgetIdList, oldWidgetIds.length, 1 );
				deviceMap.put(currentDeviceAddress, newWidgetIdList);
			}
		}
		
		return deviceMap;
	}

	/**
	 * Handle changes of the bluetooth status
	 */
	private void handleNewBTConnectionState(Context context, Intent intent,
			SharedPreferences settings, HashMap<String, int[]> deviceMap) {
		// Only STATE_OFF is acted on; the turning-on, on and turning-off states, and a missing
		// extra (-1), leave the counters alone, and counting restarts only from ACL connect
		// events.
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
		if (state == BluetoothAdapter.STATE_OFF) {
			stopAllUpdateAlarms(context);
			
			for (String address: deviceMap.keySet()) {

				long currentStartTime = settings.getLong("startTime_" + address, 0);
				// A zero start time means the device is not being counted, which also stops a
				// repeated STATE_OFF from adding the same time twice.
				if (currentStartTime != 0) {
					SharedPreferences.Editor editor = settings.edit();
					Calendar c = Calendar.getInstance();
					
					// Elapsed milliseconds become whole seconds by integer division, dropping the
					// fraction: a start 90 500 ms ago adds 90 to both runningTime_ and
					// TotalRunningTime.
					long elapsed = c.getTimeInMillis() - currentStartTime;
					long newRunningTime =
						settings.getLong("runningTime_" + address, 0) + (elapsed/1000);
					editor.putLong("runningTime_" + address, newRunningTime);
					
					long newTotalRunningTime = settings.getLong("TotalRunningTime" + address, 0)
							+ (elapsed/1000);
					editor.putLong("TotalRunningTime" + address, newTotalRunningTime);
					
					// Resetting to zero marks the device as no longer connected for the next
					// event.
					editor.putLong("startTime_" + address, 0);
					
					editor.commit();
				}
			}
		}
	}

	/**
	 * Handle bluetooth connecting devices
	 */
	private void handleBTDeviceConnected(Context context, BluetoothDevice currentDevice,
			SharedPreferences settings, HashMap<String, int[]> deviceMap) {
		
		// One editor is shared across the loop; each matching address commits its own start time.
		SharedPreferences.Editor editor = settings.edit();
		for (String address: deviceMap.keySet()) {
			
			// Only tracked addresses match, so connecting an untracked device changes nothing; the
			// null key never equals a real address.
			if (currentDevice.getAddress().equals(address)) {
				Calendar c = Calendar.getInstance();
				// The start time is stored in epoch milliseconds; disconnect and STATE_OFF
				// subtract it from the current time.
				editor.putLong("startTime_" + address, c.getTimeInMillis());
				editor.commit();
				// Alarms are scheduled only for the widgets that track this address.
				startUpdateAlarms(context, address, deviceMap);
			}
		}
	}

	/**
	 * handle disconnecting devices
	 */
	private void handleBTDeviceDisconnected(Context context, BluetoothDevice currentDevice,
			SharedPreferences settings, HashMap<String, int[]> deviceMap) {
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		SharedPreferences.Editor editor = settings.edit();
		for (String address: deviceMap.keySet()) {
			
			if (currentDevice.getAddress().equals(address)) {
				// Only the widgets tracking this device lose their alarms; other devices keep theirs.
				for (int widgetId: deviceMap.get(address)) {
					// Cancelling works because the PendingIntent is rebuilt with the same target,
					// action and request code that were used when scheduling.
					alarmManager.cancel(getUpdateIntentForWidget(context, widgetId));
					alarmManager.cancel(getWarningIntentForWidget(context, widgetId));
				}
				long startTime = settings.getLong("startTime_" + address, 0);
				
				// A zero start time means no connect was recorded, so nothing is added; otherwise
				// the accrual matches the STATE_OFF case.
				if (startTime > 0) {
					
					Calendar c = Calendar.getInstance();
					long elapsed = c.getTimeInMillis() - startTime;
					long newRunningTime =
						settings.getLong("runningTime_" + address, 0) + (elapsed/1000);
					editor.putLong("runningTime_" + address, newRunningTime);
					
					long newTotalRunningTime = settings.getLong("TotalRunningTime" + address, 0)
							+ (elapsed/1000);
					editor.putLong("TotalRunningTime" + address, newTotalRunningTime);
					
					editor.putLong("startTime_" + address, 0);
					
					editor.commit();
				}
			}
		}
	}

	/**
	 * Start the update alarm for a device to display the running time on the widget
	 */
	private void startUpdateAlarms(Context context, String deviceAddress,
			HashMap<String, int[]> deviceMap) {

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		// Only the widgets tracking this address get alarms; the caller has already checked that
		// the address is a map key.
		int[] allWidgetIds = deviceMap.get(deviceAddress);
		SharedPreferences settings = context.getSharedPreferences(
				"de.calvetec.widget_preferences", Context.MODE_PRIVATE);
		for (int widgetId: allWidgetIds) {
			
			PendingIntent pendingUpdateIntent = getUpdateIntentForWidget(context, widgetId);
			
			// Update frequency in minutes; 0 disables the periodic update
			int timeValue =  Integer.parseInt(settings.getString("UpdateFrequency" +
					widgetId, "0"));

			// The frequency is stored as a string; for example "5" gives a first refresh one
			// minute from now and then one every 300 000 ms.
			if (timeValue > 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				// RTC does not wake the device, so a refresh due while it sleeps is delivered when
				// it next wakes.
				alarmManager.setRepeating(
						AlarmManager.RTC,
						calendar.getTimeInMillis() + 60000,
						60000 * timeValue,
						pendingUpdateIntent);
			}
			
			boolean enableWarning = settings.getBoolean("ShowWarningNotification" +
					widgetId, false);
			if (enableWarning) {
				long elapsedTime = InitalConfiguration.getElapsedTime(context, widgetId);
				long warningTime = InitalConfiguration.getWarningTime(context, widgetId);
				// Both values are in seconds, as the factor of 1000 shows: a warning time of 3600
				// with 3000 elapsed schedules the warning 600 s from now; if the warning time has
				// already been reached, no alarm is set.
				if (elapsedTime < warningTime) {
					PendingIntent pendingWarningIntent = getWarningIntentForWidget(context, widgetId);
					// RTC_WAKEUP lets the warning fire even while the device sleeps.
					alarmManager.set(
							AlarmManager.RTC_WAKEUP,
							System.currentTimeMillis() +
								(warningTime - elapsedTime) * 1000,
							pendingWarningIntent);
				}
			}
		}
	}

	/**
	 * Disable all update alarms
	 */
	private void stopAllUpdateAlarms(Context context) {
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
		// The ids come from the widget manager for WidgetProvider rather than from the device map,
		// so every placed widget's alarms are cancelled, whatever device it tracks.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId: allWidgetIds) {
			PendingIntent pendingUpdateIntent = getUpdateIntentForWidget(context, widgetId);
			alarmManager.cancel(pendingUpdateIntent);
			PendingIntent pendingWarningIntent = getWarningIntentForWidget(context, widgetId);
			alarmManager.cancel(pendingWarningIntent);
		}
	}

	/**
	 * Return an Intent which stores an update Intent for a given Widget.
	 */
	private PendingIntent getUpdateIntentForWidget(Context context, int widgetId) {
		Intent updateIntent = new Intent(context, WidgetProvider.class);
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
		// Using the widget id as request code keeps each widget's refresh alarm separate;
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
		return PendingIntent.getBroadcast(context, widgetId,
				updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Return an Intent which stores a low battery warning. This is started for the corresponding
	 * widget.
	 */
	private PendingIntent getWarningIntentForWidget(Context context, int widgetId) {
		Intent intent = new Intent(context, BatteryWarningNotification.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// This builder uses the same request code as the update intent but targets a different
		// receiver, so a widget's update and warning alarms stay distinct; FLAG_ONE_SHOT lets this
		// PendingIntent be sent only once.
		return PendingIntent.getBroadcast(context, widgetId,
				intent, PendingIntent.FLAG_ONE_SHOT);
	}

}
