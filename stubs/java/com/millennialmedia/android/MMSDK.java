// A plain stand-in for the Millennial Media SDK class of the same name used by this app, not the real SDK.
package com.millennialmedia.android;

public final class MMSDK
{
	// A fixed view id outside the range aapt gives to resources (0x7f......).
	private static final int DEFAULT_AD_ID = 0x004d4d01;

	private MMSDK()
	{
	}

	public static int getDefaultAdId()
	{
		return DEFAULT_AD_ID;
	}
}
