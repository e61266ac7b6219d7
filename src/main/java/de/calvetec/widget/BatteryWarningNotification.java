/*
 * Posts a low-battery notification for one widget when a broadcast carrying that widget's id
 * arrives, such as the one-shot warning alarm that BluetoothChangesBroadcastReceiver schedules.
 * The widget id picks the stored tracked device name, which comes before the warning text, and it
 * is also the notification id. So each widget has at most one such notification, and a later
 * warning for the same widget replaces the earlier one.
 */
package de.calvetec.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RemoteViews;

public class BatteryWarningNotification extends BroadcastReceiver {
	
	@Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Zero is the platform's INVALID_APPWIDGET_ID, so an intent without extras is ignored in
        // the same way as one without a widget id.
        int WidgetID = 0;
        if(extras != null) {
        	WidgetID = extras.getInt(
        			AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        if (WidgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
        	SharedPreferences settings = context.getSharedPreferences(
        			"de.calvetec.widget_preferences", Context.MODE_PRIVATE);
        	String deviceName = settings.getString("TrackedDeviceName" + WidgetID, "");
        	
        	NotificationManager mNotificationManager =
        			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        	CharSequence from = context.getResources().getString(R.string.app_name);
        	CharSequence message =
        		context.getResources().getString(R.string.LowBatteryNotificationText);
        	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
        	Notification notif = new Notification(
        			R.drawable.notify_icon, 
        			context.getResources().getString(R.string.LowRemoteBattery), 
        			System.currentTimeMillis());
        	
        	// The custom layout shows the Bluetooth-off image tinted gray, the app name as title,
        	// and the device name followed by the low-battery text.
        	@SuppressWarnings("deprecation")
			RemoteViews contentView = new RemoteViews( 
        			context.getPackageName(), 
        			R.layout.custom_notification);
        	contentView.setImageViewResource(R.id.notification_image, 
        			R.drawable.bluetooth_off_list);
            contentView.setInt(R.id.notification_image, "setColorFilter", Color.GRAY);
        	contentView.setTextViewText(R.id.notification_title, from);
        	contentView.setTextViewText(R.id.notification_text, 
        			deviceName + " " + message);
        	notif.contentView = contentView;
        	notif.contentIntent= contentIntent; 
        	// Tag and widget id together identify this notification, so replacing or cancelling it
        	// needs both.
        	mNotificationManager.notify("batteryWarning", WidgetID, notif);
        }
	}
}
