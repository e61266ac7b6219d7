/*
 * Activity that only shows the bt_launcher layout when it is created; it keeps no state and
 * handles no input.
 */
package de.calvetec.widget;

import android.app.Activity;
import android.os.Bundle;

public class BTLauncher extends Activity{

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.bt_launcher);
    }

}
