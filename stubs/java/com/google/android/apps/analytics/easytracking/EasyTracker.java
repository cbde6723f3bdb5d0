// Stand-in for the analytics tracker (com.google.android.apps.analytics.easytracking.EasyTracker):
// nothing is sent anywhere; each call is only written to the log.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

	private static final EasyTracker TRACKER = new EasyTracker();

	public static EasyTracker getTracker() {
		return TRACKER;
	}

	public void setContext(Context context) {
	}

	public void trackPageView(String page) {
		Log.d("EasyTracker", "page " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d("EasyTracker", "event " + category + "/" + action + "/" + label);
	}

	public void trackActivityStart(Activity activity) {
	}

	public void trackActivityStop(Activity activity) {
	}
}
