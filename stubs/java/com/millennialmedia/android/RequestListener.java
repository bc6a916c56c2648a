// A plain stand-in for the Millennial Media SDK listener type used by this app, not the real SDK.
package com.millennialmedia.android;

public interface RequestListener
{
	void requestCompleted(MMAdView adView);

	void requestFailed(MMAdView adView, Exception e);
}
