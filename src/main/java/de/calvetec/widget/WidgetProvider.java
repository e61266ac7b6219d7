package de.calvetec.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.FloatMath;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * Redraws each widget from shared preferences. Running times are keyed by device address, while
 * display options are keyed by widget id.
 */
public class WidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		final int N = appWidgetIds.length;

		SharedPreferences settings = context.getSharedPreferences(
				"de.calvetec.widget_preferences", Context.MODE_PRIVATE);

		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			// Get the layout for the App Widget
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout);
			String address = settings.getString(
					"TrackedDeviceAddress" + appWidgetId, "");

			// update the time
			long currentStartTime = settings.getLong(
					"startTime_" + address, 0);
			// A start time other than 0 means the device is running. Each update adds the seconds
			// since the last start to both the running and total time, then moves the start to
			// now, so the next update only adds the new interval. For example, a start at 10:00:00
			// and an update at 10:05:30 add 330 s.
			if (currentStartTime != 0) {
				// retrieve all possible times we need to set
				SharedPreferences.Editor editor = settings.edit();
				Calendar c = Calendar.getInstance();
				long elapsed = (c.getTimeInMillis() - currentStartTime);
				long newRunningTime = settings.getLong(
						"runningTime_" + address, 0)
						+ elapsed / 1000;

				// set it in our settings
				editor.putLong(
						"runningTime_" + address,
						newRunningTime);

				long newTotalRunningTime = settings.getLong(
						"TotalRunningTime" + address, 0)
						+ elapsed / 1000;

				// set it in our settings
				editor.putLong(
						"TotalRunningTime" + address,
						newTotalRunningTime);

				// update the start to now
				editor.putLong(
						"startTime_" + address,
						c.getTimeInMillis());

				// This is committed before the reads below, so the widget shows the time that was
				// just added.
				editor.commit();
			}
			long runningTime = InitalConfiguration.getElapsedTime(context,
					appWidgetId);
			// map the remaining time to one of the image levels 0..4
			long criticalTime = settings.getLong(
					"CriticalTime" + address, 1);
			// Remaining time is scaled to image levels 0..4. For example, critical 36000 s and
			// running 9000 s give ceil(0.75·4) = 3. Running at or past critical clamps to 0. The
			// default of 1 avoids dividing by zero when no critical time is stored.
			int imgLevel = (int) FloatMath.ceil(((float) (criticalTime - runningTime) / criticalTime) * 4f);
			if (imgLevel > 4) {
				imgLevel = 4;
			} else if (imgLevel < 0) {
				imgLevel = 0;
			}

			Log.d("WidgetProvider",
					String.format(
							"Updated Widget (%s). Address is: %s || startTime is: %d",
							appWidgetId,
							address,
							settings.getLong(
									"startTime_"
											+ address, 0)));

			// update the Bluetooth symbol and the Bluetooth symbol in the Status
			// Bar / Notification Manager
			int btsymbol;
			boolean addNotification = false;
			String statusText;
			if (settings.getLong(
					"startTime_" + address, 0) != 0) {
				btsymbol = R.drawable.bluetooth_active_list;
				statusText = context.getResources().getString(
						R.string.deviceConnected);
				addNotification = settings.getBoolean(
						"statusBarIcon", false);

			} else {
				btsymbol = R.drawable.bluetooth_off_list;
				statusText = context.getResources().getString(
						R.string.deviceNotConnected);
			}
			views.setImageViewResource(R.id.bt_symbol, btsymbol);
			views.setInt(R.id.bt_symbol, "setImageLevel", imgLevel);

			// Set the text for the Status to show the device was found and the
			// running time
			String deviceName = settings.getString(
					"TrackedDeviceName" + appWidgetId, "unknown");

			long negRunningTime = InitalConfiguration.getCriticalTime(context,
					appWidgetId) - runningTime;
			int hours;
			int minutes;
			String text;
			// The countdown with a leading "-" is shown only while time remains and the option is
			// on. Otherwise the elapsed time is shown.
			if (negRunningTime > 0
					&& settings.getBoolean(
							"ShowNegativeTime"
									+ appWidgetId, false)) {
				hours = (int) Math.floor(negRunningTime / (60 * 60));
				minutes = (int) ((negRunningTime - hours * 3600) / 60);
				text = String.format("- %02dh:%02dm", hours, minutes);
			} else {
				hours = (int) Math.floor(runningTime / (60 * 60));
				minutes = (int) ((runningTime - hours * 3600) / 60);
				text = String.format("%02dh:%02dm", hours, minutes);
			}

			views.setTextViewText(R.id.status_text, deviceName + " "
					+ statusText);

			views.setTextViewText(R.id.time, text);

			// start an intent to launch preferences activity
			// allow the user to click on the BT icon to adapt the preferences
			Intent selectDifferentDeviceIntent = new Intent(context,
					WidgetPreferences.class);
			// and allow starting the preferences with the corresponding widget
			// id
			selectDifferentDeviceIntent.putExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// allow starting the update with the timer-box
			Intent updateIntent = new Intent(context, WidgetProvider.class);
			updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
					new int[] { appWidgetId });

			// One PendingIntent exists per widget because the request code is the widget id. With
			// a shared code, FLAG_UPDATE_CURRENT would overwrite the widget-id extra of the other
			// widgets' intents.
			PendingIntent pendingUpdateIntent = PendingIntent
					.getBroadcast(context, appWidgetId, updateIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent pendingStartPrefsIntent = PendingIntent
					.getActivity(context, appWidgetId,
							selectDifferentDeviceIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.bt_symbol,
					pendingStartPrefsIntent);
			views.setOnClickPendingIntent(R.id.status_text,
					pendingStartPrefsIntent);
			// Tapping the time forces an immediate refresh of only this widget.
			views.setOnClickPendingIntent(R.id.time, pendingUpdateIntent);

			// Tell the AppWidgetManager to perform an update on the current
			// app widget
			appWidgetManager.updateAppWidget(appWidgetId, views);

			NotificationManager mNotManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			if (addNotification) {
				int icon = R.drawable.notify_icon;
				CharSequence tickerText = null;
				long when = 0;

				Notification notification = new Notification(icon, tickerText,
						when);
				// Ongoing, so the user cannot clear it while the device is running.
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				notification.iconLevel = imgLevel;

				CharSequence contentTitle = context.getResources().getString(
						R.string.app_name);
				CharSequence contentText = deviceName + " " + statusText + " "
						+ text;

				RemoteViews contentView = new RemoteViews(
						context.getPackageName(), R.layout.custom_notification);
				contentView.setImageViewResource(R.id.notification_image,
						R.drawable.bluetooth_off_list);
				contentView.setInt(R.id.notification_image, "setImageLevel",
						imgLevel);
				contentView.setInt(R.id.notification_image, "setColorFilter",
						Color.GRAY);
				contentView.setTextViewText(R.id.notification_title,
						contentTitle);
				contentView
						.setTextViewText(R.id.notification_text, contentText);
				notification.contentView = contentView;

				Intent notificationIntent = new Intent();
				PendingIntent contentIntent = PendingIntent.getActivity(
						context, 0, notificationIntent, 0);

				notification.contentIntent = contentIntent;
				// The widget id serves as the notification id, so each widget has at most one
				// notification, and the cancel below removes exactly that one once the device
				// stops or the status bar icon is turned off.
				mNotManager.notify(null, appWidgetId, notification);
			} else {
				mNotManager.cancel(null, appWidgetId);
			}
		}
	}
}
