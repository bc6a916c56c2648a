/*
 * Titles the links screen with the owner's OWNER_LINKS_LABEL preference, and falls back to "Links"
 * when that preference is unset or empty.
 */
package com.lorrolor;

import android.preference.PreferenceManager;

public class LinksActivity extends TitleActivity {

	@Override
	protected String getScreenTitle() {
		String sTitle = PreferenceManager.getDefaultSharedPreferences(this).getString("OWNER_LINKS_LABEL", "");
		return sTitle.equals("") ? "Links" : sTitle;
	}
}
