// Plain stand-in for Millennial Media's MMSDK, not the real SDK.
package com.millennialmedia.android;

public class MMSDK {
	public static int getDefaultAdId() {
		// A fixed view id outside the range aapt gives to resources (0x7f......)
		return 0x004d4d01;
	}
}
