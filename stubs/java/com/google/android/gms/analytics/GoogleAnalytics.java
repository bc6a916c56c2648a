// Plain stand-in for Google Analytics' GoogleAnalytics, not the real SDK.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	/**
	 * A new object comes back on each call here, unlike Google Analytics, where getInstance
	 * returns one shared instance.
	 */
	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics();
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
