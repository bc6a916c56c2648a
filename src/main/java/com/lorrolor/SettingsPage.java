/*
 * Shows a screen titled with the Settings row's string resource, through TitleActivity.
 */
package com.lorrolor;

public class SettingsPage extends TitleActivity {

	@Override
	protected String getScreenTitle() {
		return getString(R.string.more_row_settings);
	}
}
