package de.calvetec.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

// Lets the user pick the bluetooth device tracked by a new widget
// and saves its address/name with the widget id as suffix
public class InitalConfiguration extends Activity {
	// Widget specific variables
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	EditText mAppWidgetPrefix;

	// deviceList - ArrayList to store each device
	public ArrayList<HashMap<String, String>> deviceArrayList = 
						getDummyDeviceList();
	
	// static final prefixStrings
	final protected static String PREFS_NAME = "de.calvetec.widget_preferences";
	final protected static String PREF_PREFIX_NAME = "TrackedDeviceName";
	final protected static String PREF_PREFIX_ADDRESS = "TrackedDeviceAddress";
	final protected static String PREF_PREFIX_RUNNING_TIME = "runningTime_";
	final protected static String PREF_PREFIX_FREQUENCY = "UpdateFrequency";
	final protected static String PREF_PREFIX_WARNING_NOTIFICATION = 
			"ShowWarningNotification";
	final protected static String PREF_PREFIX_CRITICAL_TIME = "CriticalTime";
	final protected static String PREF_PREFIX_WARNING_TIME = "WarningTime";
	final protected static String PREF_PREFIX_TOTAL_TIME = "TotalRunningTime";
	final protected static String PREF_PREFIX_NEGATIVE_TIME = "ShowNegativeTime";
	final protected static String PREF_PREFIX_RATING_REQUEST_ITERATIONS = 
			"RatingRequestIterations";
	
	// Request ID for enabling the bluetooth adapter
	static final int ENABLE_BT_REQUEST_ID = 1;

	static final String TAG = "ExampleAppWidgetConfigure";


	// Click listener for each device in the list
	OnItemClickListener DeviceListClickListener = new OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View v, int position, 
				long id)
		{
			// Runs when a row is tapped. Map key "line2" holds the address and "line1" the name,
			// and saveToPrefs takes the address first. For example, tapping the third dummy row
			// saves address "02:XX:XX:XX:XX:XX" with name "Does".
			final Context context = InitalConfiguration.this;
			
			// Get the map of the selected device
			HashMap<String, String> myDeviceMap = deviceArrayList.get(position);
			
			// Handle initial configuration
			// Get device name and adress for saving in preferences
			// First, get the name/adress from the map
			// Then, save them in the shared prefs
			// Init the update function for the widgets
			saveToPrefs(context, mAppWidgetId,
					myDeviceMap.get("line2"), 
					myDeviceMap.get("line1")
					);
			
			// The prefs are already committed here, so the refresh reads the newly chosen device.
			WidgetPreferences.updateWidgets(context);
			
			// Return the configured widget id to the widget host
			Intent resultValue = new Intent();
			// The host keeps the widget only if RESULT_OK comes back with this widget id.
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
		
	};

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		// The result is set to canceled before anything else, so every early finish() leaves the
		// placement canceled.
		super.onCreate(icicle);
		
		// Set the result to CANCELED. 
		// This will cause the widget host to cancel out 
		// of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.inital_config);



		// Find the widget id from the intent. 
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// With no extras the id stays INVALID_APPWIDGET_ID, and that is handled by the check
		// below.
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		// Check if the user has an active BT adapter
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// A null adapter means the device has no bluetooth, so the dummy list and an error dialog
		// are shown.
		if (mBluetoothAdapter != null) 
		{
			// While the adapter is off, the list is filled only when onActivityResult gets
			// RESULT_OK for this request.
			if (!mBluetoothAdapter.isEnabled()) 
			{
			    Intent enableBtIntent = new Intent(
			    		BluetoothAdapter.ACTION_REQUEST_ENABLE);
			    startActivityForResult(enableBtIntent, ENABLE_BT_REQUEST_ID);
			}
			else
			{
				setDevicesToList();
			}
		}
		else
		{
			// This local list has the same entries as the deviceArrayList field, and the click
			// listener reads the field by position, so rows and saved values line up.
			ArrayList<HashMap<String, String>> deviceArrayList = getDummyDeviceList();
			// Create a simple adapter holding all the devices
			ListView deviceList = 
					(ListView)this.findViewById(R.id.deviceList);
			
	        deviceList.setOnItemClickListener(DeviceListClickListener);
	        // "line1" (name) goes to text1 and "line2" (address) goes to text2.
	        String[] from = new String[] {"line1", "line2"};
	        SimpleAdapter adapter = 
	        		new SimpleAdapter(	
	        				this, deviceArrayList,
	            			android.R.layout.simple_list_item_2, from, 
	            			new int[] {android.R.id.text1, android.R.id.text2});
	        deviceList.setAdapter(adapter);
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        // The dialog is not cancelable, so OK is the only way out, and it finishes with the
	        // canceled result.
	        builder.setTitle(getResources().getString(R.string.errorDialogTitle))
	            .setMessage(getResources().getString(R.string.errorDialogMessage)) 
	            .setCancelable(false)
	            .setPositiveButton(android.R.string.ok, 
	            		new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
            			finish();
	                }
	            });
	        builder.show();
		}
	}
	
	// Creates a dummy device list usually for 
	// no available bluetooth adapter
	protected ArrayList<HashMap<String, String>> getDummyDeviceList()
	{
		// The capacity matches the six entries added below.
		int initSize = 6;
		ArrayList<HashMap<String, String>> dummyDevices = 
				new ArrayList<HashMap<String, String>>(initSize);
	
		// Read top to bottom, the line1 values form the message shown in place of devices. The
		// distinct line2 values keep each row's saved address unique.
		HashMap<String, String> dummyDev = new HashMap<String, String>();
		dummyDev.put("line1", "Your");
		dummyDev.put("line2", "00:XX:XX:XX:XX:XX");
		dummyDevices.add(dummyDev);
		
		dummyDev = new HashMap<String, String>();
		dummyDev.put("line1", "Device");
		dummyDev.put("line2", "01:XX:XX:XX:XX:XX");
		dummyDevices.add(dummyDev);
		
		dummyDev = new HashMap<String, String>();
		dummyDev.put("line1", "Does");
		dummyDev.put("line2", "02:XX:XX:XX:XX:XX");
		dummyDevices.add(dummyDev);
		
		dummyDev = new HashMap<String, String>();
		dummyDev.put("line1", "Not");
		dummyDev.put("line2", "03:XX:XX:XX:XX:XX");
		dummyDevices.add(dummyDev);
		
		dummyDev = new HashMap<String, String>();
		dummyDev.put("line1", "Support");
		dummyDev.put("line2", "04:XX:XX:XX:XX:XX");
		dummyDevices.add(dummyDev);
		
		dummyDev = new HashMap<String, String>();
		dummyDev.put("line1", "Bluetooth");
		dummyDev.put("line2", "05:XX:XX:XX:XX:XX");
		dummyDevices.add(dummyDev);
		
		return dummyDevices;
	}
	
	
	
	// sets the bonded devices to a ListView
	private void setDevicesToList()
	{
		BluetoothAdapter bluetoothAdapter = 
				BluetoothAdapter.getDefaultAdapter();
		
		Set<BluetoothDevice> pairedDevices = 
				bluetoothAdapter.getBondedDevices();
		
		// With no bonded devices no adapter is set, so the list stays empty and nothing can be
		// picked.
		if (pairedDevices.size() > 0) {
			
			deviceArrayList = new ArrayList<HashMap<String, String>>();
			
			for (BluetoothDevice device : pairedDevices) 
		    {    	
		    	HashMap<String, String> pairedMap = 
		    								new HashMap<String, String>();
		    	pairedMap.put("line1", device.getName());
		    	pairedMap.put("line2", device.getAddress());
		    	deviceArrayList.add(pairedMap);
		    }
			
			
			// Create a simple adapter holding all the devices
	        String[] from = new String[] {"line1", "line2"};
	        SimpleAdapter adapter = 
	        		new SimpleAdapter(	
	        				this, deviceArrayList,
	            			android.R.layout.simple_list_item_2, from, 
	            			new int[] {android.R.id.text1, android.R.id.text2}
	            			);
	        
	        ListView deviceList = 
					(ListView)this.findViewById(R.id.deviceList);
	        deviceList.setOnItemClickListener(DeviceListClickListener);
	        deviceList.setAdapter(adapter);
		}
	}
	
	// Can be used to react on the Bluetooth 
	// activity request launched on starting the widget
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		String sLogTag = "InitalConfiguration";
		
		Log.d(sLogTag, String.format("onActivityResult called! requestCode: %d | resultCode: %d", requestCode, resultCode));
		
		// Any result other than RESULT_OK leaves the list unfilled.
		switch (resultCode)
		{
		case Activity.RESULT_OK:
			Log.d(sLogTag, "Activity.RESULT_OK");
			
		    if (requestCode == ENABLE_BT_REQUEST_ID)
		    {
		    	Log.d(sLogTag, "requestCode == ENABLE_BT_REQUEST_ID");
		    	setDevicesToList();
		    }
			break;
		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	// Write the tracked device to the SharedPreferences object for this widget 
	static void saveToPrefs(Context context, 
			int appWidgetId, String deviceAddress, String deviceName) {
		SharedPreferences.Editor prefs = 
				context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
		// The name and address are keyed by widget id. The times below are keyed by device
		// address, so widgets tracking the same device share them.
		prefs.putString(PREF_PREFIX_ADDRESS + appWidgetId, deviceAddress);
		prefs.putString(PREF_PREFIX_NAME + appWidgetId, deviceName);
		
		// Default critical and warning times for the device
		prefs.putLong(PREF_PREFIX_CRITICAL_TIME + deviceAddress, 10 * 3600);
		prefs.putLong(PREF_PREFIX_WARNING_TIME + deviceAddress, (10 * 3600) - 1800);
		prefs.commit();
	}
	
	// Returns the time which the remote device has run yet
	protected static long getElapsedTime(Context context, int appWidgetId)
	{
		SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String deviceAddress = 
				prefs.getString(PREF_PREFIX_ADDRESS + appWidgetId, null);
		
		// With no saved address the key ends in "null", and 0 comes back unless something is
		// stored under that key.
		return prefs.getLong(PREF_PREFIX_RUNNING_TIME + deviceAddress, 0);
	}
	
	// Returns the time at which the device will drop a warning notification
	protected static long getWarningTime(Context context, int appWidgetId)
	{
		SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String deviceAddress = 
				prefs.getString(PREF_PREFIX_ADDRESS + appWidgetId, null);
		
		// 0 is returned when no warning time is stored for the address.
		return prefs.getLong(PREF_PREFIX_WARNING_TIME + deviceAddress, 0L);
	}
	
	// Returns the time at which the device will drop a final notification
	protected static long getCriticalTime(Context context, int appWidgetId)
	{
		SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String deviceAddress = 
				prefs.getString(PREF_PREFIX_ADDRESS + appWidgetId, null);
		
		// 0 is returned when no critical time is stored for the address.
		return prefs.getLong(PREF_PREFIX_CRITICAL_TIME + deviceAddress, 0L);
	}
}
