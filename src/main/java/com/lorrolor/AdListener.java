/*
 * Handles the outcome of a Millennial Media ad request for one banner container. A completed
 * request resizes the container to the stored height and asks for a new layout pass. A failed one
 * only logs, so the container keeps its current height.
 */
package com.lorrolor;

import android.util.Log;
import android.widget.RelativeLayout;

import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.RequestListener;

// Millennial Media banner listener: once an ad loads, the banner's layout takes the given height.
public class AdListener implements RequestListener
{
	private RelativeLayout mLayout;
	private int mHeight;

	public AdListener(RelativeLayout layout, int height)
	{
		mLayout = layout;
		mHeight = height;
	}

	@Override
	public void requestCompleted(MMAdView adView)
	{
		Log.i(getClass().getSimpleName(), "Millennial Media ad loaded, height = " + mHeight);
		// Changing the height on the existing params does not apply it by itself, so requestLayout
		// is called to make the views measure again.
		mLayout.getLayoutParams().height = mHeight;
		mLayout.requestLayout();
	}

	@Override
	public void requestFailed(MMAdView adView, Exception e)
	{
		Log.e(getClass().getSimpleName(), "Millennial Media ad failed: " + e);
	}
}
