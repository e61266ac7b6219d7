/*
 * Base class for the widget tests: places one WidgetProvider widget on the Robolectric host and
 * sets it to track the headset. It adds helpers that idle the main looper and read texts from
 * views.
 */
package de.calvetec.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Places one widget on the host, tracking the headset as the configuration screen leaves it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlacedWidget {
	static final String HEADSET = "00:11:22:33:44:55";
	static final String SPEAKER = "66:77:88:99:AA:BB";
	Application context;
	int widgetId;
	SharedPreferences settings;

	@Before
	public void placeWidgetTrackingHeadset() {
		context = RuntimeEnvironment.getApplication();
		widgetId = shadowOf(AppWidgetManager.getInstance(context))
				.createWidget(WidgetProvider.class, R.layout.widget_layout);
		settings = context.getSharedPreferences("de.calvetec.widget_preferences", Context.MODE_PRIVATE);
		// Stores the headset as this widget's tracked device without running the configuration
		// screen.
		InitalConfiguration.saveToPrefs(context, widgetId, HEADSET, "Headset");
	}

	void idle() {
		shadowOf(context.getMainLooper()).idle();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The text that the widget shows now in the view with this id. */
	String widgetText(int id) {
		// Idling first lets pending broadcasts redraw the widget before its text is read.
		idle();
		return text(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId), id);
	}
}
