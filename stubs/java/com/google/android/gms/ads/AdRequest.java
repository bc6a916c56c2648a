// A plain stand-in for the Google Mobile Ads SDK class of the same name used by this app, not the real SDK.
package com.google.android.gms.ads;

public final class AdRequest
{
	private AdRequest()
	{
	}

	public static final class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
