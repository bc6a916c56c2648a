// Plain stand-in for Millennial Media's MMRequest, not the real SDK.
package com.millennialmedia.android;

import java.util.Map;

public class MMRequest {
	/**
	 * Ignored here; the SDK sends them.
	 */
	public void setMetaValues(Map<String, String> metaValues) {
	}
}
