// Plain stand-in for Millennial Media's MMAdView, not the real SDK: shows no ad; getAd() reports one loaded.
package com.millennialmedia.android;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class MMAdView extends View {
	private String mApid;
	private RequestListener mListener;

	public MMAdView(Context context) {
		super(context);
	}

	public void setApid(String apid) {
		mApid = apid;
	}

	public void setWidth(int width) {
	}

	public void setHeight(int height) {
	}

	public void setMMRequest(MMRequest request) {
	}

	public void setListener(RequestListener listener) {
		mListener = listener;
	}

	public void getAd() {
		Log.i("MMAdView", "getAd for " + mApid);
		// Completes at once, unlike the SDK's network fetch.
		if (mListener != null)
			mListener.requestCompleted(this);
	}
}
