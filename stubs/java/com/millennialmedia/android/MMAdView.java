// A plain stand-in for the Millennial Media SDK class of the same name used by this app, not the real SDK.
// It shows no ad; getAd() reports an ad as loaded to its listener so the app's own listener code runs.
package com.millennialmedia.android;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class MMAdView extends View
{
	private String mApid;
	private int mWidth;
	private int mHeight;
	private MMRequest mRequest;
	private RequestListener mListener;

	public MMAdView(Context context)
	{
		super(context);
	}

	public void setApid(String apid)
	{
		mApid = apid;
	}

	public void setWidth(int width)
	{
		mWidth = width;
	}

	public void setHeight(int height)
	{
		mHeight = height;
	}

	public void setMMRequest(MMRequest request)
	{
		mRequest = request;
	}

	public void setListener(RequestListener listener)
	{
		mListener = listener;
	}

	public void getAd()
	{
		Log.i("MMAdView", "getAd for " + mApid + " (" + mWidth + "x" + mHeight + ")");
		if (mListener != null)
			mListener.requestCompleted(this);
	}
}
