// A plain stand-in for the Millennial Media SDK class of the same name used by this app, not the real SDK.
package com.millennialmedia.android;

import java.util.Map;

public class MMRequest
{
	private Map<String, String> mMetaValues;

	public void setMetaValues(Map<String, String> metaValues)
	{
		mMetaValues = metaValues;
	}
}
