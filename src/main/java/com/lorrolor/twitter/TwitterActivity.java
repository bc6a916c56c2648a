/*
 * Shows a screen titled with the Twitter row's string resource, through TitleActivity.
 */
package com.lorrolor.twitter;

import com.lorrolor.R;
import com.lorrolor.TitleActivity;

public class TwitterActivity extends TitleActivity {

	@Override
	protected String getScreenTitle() {
		return getString(R.string.more_row_twitter);
	}
}
