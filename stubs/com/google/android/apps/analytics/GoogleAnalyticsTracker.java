// Stand-in for the Google Analytics tracker, which no registry serves and whose server can't be
// had. It sends nothing and writes what it would have sent to the log.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker instance;

	public static GoogleAnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	/**
	 * The context is ignored; the real tracker uses it to store hits until dispatch.
	 */
	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		Log.i(TAG, String.format("session %s, dispatch every %d s", accountId, dispatchPeriod));
	}

	public boolean setCustomVar(int index, String name, String value) {
		Log.i(TAG, String.format("custom variable %d %s=%s", index, name, value));
		return true;
	}

	public void trackPageView(String page) {
		Log.i(TAG, "page view " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, String.format("event %s/%s/%s/%d", category, action, label, value));
	}
}
