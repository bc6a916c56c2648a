// Plain stand-in for Millennial Media's RequestListener, not the real SDK.
package com.millennialmedia.android;

public interface RequestListener {
	void requestCompleted(MMAdView adView);

	void requestFailed(MMAdView adView, Exception e);
}
