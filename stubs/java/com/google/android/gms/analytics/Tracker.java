// A plain stand-in for the Google Analytics SDK class of the same name used by this app, not the real SDK.
// Hits are written to the log; nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker
{
	private final String mTrackingId;
	private String mScreenName;

	Tracker(String trackingId)
	{
		mTrackingId = trackingId;
	}

	public void setScreenName(String screenName)
	{
		mScreenName = screenName;
	}

	public void enableAdvertisingIdCollection(boolean bEnabled)
	{
		Log.i("Tracker", "Advertising ID collection: " + bEnabled);
	}

	public void send(Map<String, String> hit)
	{
		Log.i("Tracker", "Hit for " + mTrackingId + " on screen " + mScreenName + ": " + hit);
	}
}
