/*
 * A list preference whose constructors pass the context and attributes on to ListPreference, which
 * also binds the dialog view. A private helper builds a map from device address to name, taken
 * from the adapter's bonded devices, or from three fixed entries when the platform reports no
 * bluetooth adapter.
 */
package de.calvetec.widget;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.Set;

public class MonitoredDeviceDialog extends ListPreference{

	public MonitoredDeviceDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// defStyle is not passed on to the superclass
	public MonitoredDeviceDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}
	
	public MonitoredDeviceDialog(Context context) {
		super(context);
	}
	
	@Override
	protected void onBindDialogView(View view) {
	    super.onBindDialogView(view);
	  }

	// returns the paired devices mapped by address,
	// or a dummy list if there is no bluetooth adapter
	private HashMap<String, String> getDeviceList()
	{
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		HashMap<String, String> mappedDevices;
		
		if (bluetoothAdapter == null) 
		{
			// The fixed entries use short numeric strings as keys instead of real addresses.
			mappedDevices = new HashMap<String, String>();
			mappedDevices.put("1234", "Sennheiser Headset");
			mappedDevices.put("5678", "Dynaudio Loudspeaker");
			mappedDevices.put("9012", "Logitec Headset");
		}
		else
		{
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

			// With an adapter but no bonded devices, the map stays empty rather than falling back
			// to the fixed entries.
			mappedDevices = new HashMap<String, String>();
			
			if (pairedDevices.size() > 0) {

			    for (BluetoothDevice device : pairedDevices) 
			    {    	
			    	// Keys are addresses, so each device appears once, and HashMap keeps no
			    	// particular order.
			    	mappedDevices.put(device.getAddress(), device.getName());
			    }
			}
		}
		
		return mappedDevices;
	}
	
}
