/*
 * Handler on the main looper that starts a 60-second timer when it is built. Each tick reloads the
 * banner's ad and sets the timer again. The first tick that finds the banner detached ends the
 * cycle for good.
 */
package com.lorrolor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.millennialmedia.android.MMAdView;

// Refreshes a Millennial Media banner every minute while it is attached to a window.
public class RefreshHandler extends Handler
{
	private MMAdView mAdView;

	public RefreshHandler(MMAdView adView)
	{
		// The main looper makes handleMessage, which touches the view, run on the UI thread,
		// whichever thread builds the handler.
		super(Looper.getMainLooper());
		mAdView = adView;
		sendEmptyMessageDelayed(0, 60000);
	}

	@Override
	public void handleMessage(Message msg)
	{
		if (mAdView.isAttachedToWindow())
		{
			Log.i(getClass().getSimpleName(), "Refresh Millennial Media ad");
			mAdView.getAd();
			sendEmptyMessageDelayed(0, 60000);
		}
		else
			Log.i(getClass().getSimpleName(), "Banner removed, stop refreshing");
	}
}
