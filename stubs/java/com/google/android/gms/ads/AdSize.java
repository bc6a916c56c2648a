// A plain stand-in for the Google Mobile Ads SDK class of the same name used by this app, not the real SDK.
package com.google.android.gms.ads;

public final class AdSize
{
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize()
	{
	}
}
