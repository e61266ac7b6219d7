/*
 * Runs the configuration screen that opens when a widget is placed, with one paired device named
 * Headset. Each test builds the activity from an intent, then checks the device list it shows,
 * what a tap stores in the package's default shared preferences, and the result the widget host
 * receives.
 */
package de.calvetec.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class InitalConfigurationTest {
	private int widgetId;
	private SharedPreferences settings;

	@Before
	public void placeWidgetWithOnePairedHeadset() {
		widgetId = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
				.createWidget(WidgetProvider.class, R.layout.widget_layout);
		// This name is the package's default shared preferences file, where the screen saves its
		// choices.
		settings = RuntimeEnvironment.getApplication().getSharedPreferences(
				"de.calvetec.widget_preferences", 0);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(headset).setName("Headset");
		// With one bonded device, a filled list has exactly one entry.
		shadowOf(adapter).setBondedDevices(Collections.singleton(headset));
	}

	private InitalConfiguration configure(Intent intent) {
		return Robolectric.buildActivity(InitalConfiguration.class, intent).setup().get();
	}

	private Intent configureIntent() {
		return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	}

	@Test
	public void tappingAPairedDeviceSavesItAndPlacesTheWidget() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		InitalConfiguration activity = configure(configureIntent());
		ListView list = (ListView) activity.findViewById(R.id.deviceList);
		// populateItems creates the rows so that getChildAt(0) returns the first device's row;
		// that row's second line shows the address.
		shadowOf(list).populateItems();
		assertEquals("00:11:22:33:44:55",
				((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText());

		shadowOf(list).performItemClick(0);
		// Idling runs what the click posted before the stored values are read.
		shadowOf(activity.getMainLooper()).idle();

		assertEquals("00:11:22:33:44:55", settings.getString("TrackedDeviceAddress" + widgetId, null));
		assertEquals("Headset", settings.getString("TrackedDeviceName" + widgetId, null));
		// The times are keyed by device address, not by widget id: 36000 s is 10 h to critical and
		// 34200 s is 9 h 30 min to warning.
		assertEquals(36000, settings.getLong("CriticalTime00:11:22:33:44:55", 0));
		assertEquals(34200, settings.getLong("WarningTime00:11:22:33:44:55", 0));
		ShadowActivity shadow = shadowOf(activity);
		assertTrue(activity.isFinishing());
		// The host learns that placement succeeded through RESULT_OK, which carries the same
		// widget id.
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(widgetId, shadow.getResultIntent()
				.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		TextView status = (TextView) shadowOf(AppWidgetManager.getInstance(activity))
				.getViewFor(widgetId).findViewById(R.id.status_text);
		assertEquals("Headset not connected", status.getText().toString());
	}

	@Test
	public void placementIsCancelledWithoutWidgetIdOrWithoutBluetooth() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Without EXTRA_APPWIDGET_ID the screen cancels the placement at once.
		InitalConfiguration noId = configure(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE));
		assertTrue(noId.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());

		// With Bluetooth unsupported, getDefaultAdapter returns null; the list still gets an
		// adapter of 6 entries, and an error dialog opens.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		InitalConfiguration noAdapter = configure(configureIntent());
		ListView list = (ListView) noAdapter.findViewById(R.id.deviceList);
		assertEquals(6, list.getAdapter().getCount());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(noAdapter.getString(R.string.errorDialogTitle),
				shadowOf(error).getTitle().toString());
		// Confirming the error dialog ends the screen with RESULT_CANCELED.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(noAdapter.getMainLooper()).idle();
		assertTrue(noAdapter.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(noAdapter).getResultCode());
	}

	@Test
	public void bluetoothOffAsksToSwitchItOnAndFillsTheListOnlyOnOk() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		InitalConfiguration activity = configure(configureIntent());
		ShadowActivity shadow = shadowOf(activity);
		// With Bluetooth off, the screen first starts a request to enable it and waits for the
		// result.
		Intent request = shadow.getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		ListView list = (ListView) activity.findViewById(R.id.deviceList);

		// A refusal leaves the list without an adapter; only RESULT_OK fills it with the one
		// bonded device.
		shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(null, list.getAdapter());
		shadow.receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(1, list.getAdapter().getCount());
	}
}
