/*
 * Application subclass that gives the shared FeedAccount the application context at startup. It
 * also builds a single Google Analytics tracker from a string resource the first time one is asked
 * for.
 */
package com.lorrolor;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lorrolor.music.FeedAccount;

public class AnalyticsApplication extends Application {

	private Tracker mTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context, not an activity, is stored, since the FeedAccount singleton
		// outlives every screen.
		FeedAccount.getInstance().setContext(getApplicationContext());
	}

	/**
	 * Synchronized so that concurrent first calls still create only one tracker.
	 */
	public synchronized Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.GoogleAnalytics));
		}
		return mTracker;
	}
}
