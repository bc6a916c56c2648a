// Plain stand-in for Google Analytics' Tracker, not the real SDK: hits are logged, not sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String mTrackingId;
	private String mScreenName;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void enableAdvertisingIdCollection(boolean bEnabled) {
		Log.i("Tracker", "Advertising ID collection: " + bEnabled);
	}

	public void send(Map<String, String> hit) {
		Log.i("Tracker", "Hit for " + mTrackingId + " on screen " + mScreenName + ": " + hit);
	}
}
