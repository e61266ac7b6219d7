/*
 * Preference dialog that shows and edits a stored duration of one tracked device as hours and
 * minutes. When the dialog is bound, it looks up the device address of currentWidgetId and reads
 * the seconds stored under settingsKey plus that address. For that reason settingsKey and
 * currentWidgetId must be set before the dialog opens. Plus, minus and reset buttons change only
 * the text fields; only the positive dialog button writes the value back, updates the summary and
 * refreshes all widgets.
 */
package de.calvetec.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class EditElapsedTimeDialog extends DialogPreference implements View.OnClickListener {

	private EditText hoursField;
	private EditText minutesField;
	private SharedPreferences settings;
	private String deviceAddress;
	public String settingsKey;
	
	/**
	 * Must be set before the dialog is bound, since onBindDialogView uses it to read the tracked
	 * address.
	 */
	protected int currentWidgetId = -1;
	
	
	public EditElapsedTimeDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setDialogLayoutResource(R.layout.edit_time_dialog);
		settings = context.getSharedPreferences(
			    "de.calvetec.widget_preferences", Context.MODE_PRIVATE);
	}

	public EditElapsedTimeDialog(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public EditElapsedTimeDialog(Context context) {
		this(context, null);
	}
	
    @Override
    protected void onBindDialogView(View view) {
    	
    	super.onBindDialogView(view);
    	
    	deviceAddress = settings.getString("TrackedDeviceAddress" + currentWidgetId, null);

    	hoursField = (EditText) view.findViewById(R.id.edit_hours);
    	minutesField =  (EditText) view.findViewById(R.id.edit_minutes);

    	long runningTime = settings.getLong(settingsKey + deviceAddress, 0);

    	// Example: 5430 s gives 1 hour, leaving 1830 s, which gives 30 minutes; the remaining 30 s
    	// are not shown and are lost if the value is saved.
    	int hours = (int)Math.floor(runningTime / 3600);
    	hoursField.setText(String.format("%d", hours));
    	runningTime -= (hours * 3600);
    	int minutes = (int)(runningTime / 60);
    	minutesField.setText(String.format("%d", minutes));
    	
    	Button plusHoursButton = (Button) view.findViewById(R.id.plus_hours);
    	plusHoursButton.setOnClickListener(this);
    	Button plusMinutesButton = (Button) view.findViewById(R.id.plus_minutes);
    	plusMinutesButton.setOnClickListener(this);
    	Button minusHoursButton = (Button) view.findViewById(R.id.minus_hours);
    	minusHoursButton.setOnClickListener(this);
    	Button minusMinutesButton = (Button) view.findViewById(R.id.minus_minutes);
    	minusMinutesButton.setOnClickListener(this);
    	
    	Button resetButton = (Button) view.findViewById(R.id.reset_button);
    	resetButton.setOnClickListener(this);
    	
    }
	

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		// Only the positive button saves; cancelling leaves the stored value as it was.
		case DialogInterface.BUTTON_POSITIVE:
			saveValue();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		default:
			break;
		}
	}


	private void saveValue() {
		SharedPreferences.Editor editor = settings.edit();
		int hours = getFieldValue(hoursField);
		int minutes = getFieldValue(minutesField);
		// Minutes are not capped at 59: 2 h and 75 min save 7200 + 4500 = 11 700 s, and the
		// summary shows "02h:75m".
		int total = (3600 * hours) + (60 * minutes);
		Log.d("ConfigDialog", String.format("Total Time is: %d", total));
		editor.putLong(settingsKey + deviceAddress, total);
		editor.commit();
		setSummary(String.format("%02dh:%02dm", hours, minutes));
		// Widgets are refreshed so they show the new time, and notifyChanged lets the preference
		// screen redraw the new summary.
		WidgetPreferences.updateWidgets(getContext());
		notifyChanged();
	}
	
	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
		case R.id.plus_hours:
			// The buttons step each field by one, within the range 0 to 100.
			changeTextFieldValue(hoursField, true, 100);
			break;
		case R.id.minus_hours:
			changeTextFieldValue(hoursField, false, 0);
			break;
		case R.id.plus_minutes:
			changeTextFieldValue(minutesField, true, 100);
			break;
		case R.id.minus_minutes:
			changeTextFieldValue(minutesField, false, 0);
			break;
		case R.id.reset_button:
			hoursField.setText("0");
			minutesField.setText("0");
			break;
		default:
			break;
		}
	}
	
	private void changeTextFieldValue(EditText currentField,
			boolean doIncrease, int borderValue) {
		
		int currentValue = getFieldValue(currentField);
		// borderValue is the upper limit when increasing and the lower limit when decreasing; a
		// field already at the limit stays unchanged, so pressing plus at 100 hours keeps 100.
		if (doIncrease && (currentValue < borderValue)) {
			currentValue++;
			currentField.setText(String.format("%d", currentValue));
		} else if (!doIncrease && (currentValue > borderValue)) {
			currentValue--;
			currentField.setText(String.format("%d", currentValue));
		}
	}

	// A cleared field counts as 0
	private int getFieldValue(EditText field) {
		String text = field.getText().toString();
		return text.isEmpty() ? 0 : Integer.parseInt(text);
	}

}
