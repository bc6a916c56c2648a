/*
 * Shows a screen titled with the About row's string resource, through TitleActivity.
 */
package com.lorrolor;

public class AboutActivity extends TitleActivity {

	@Override
	protected String getScreenTitle() {
		return getString(R.string.more_row_about);
	}
}
