/*
 * Shows a screen titled with the videos row's string resource, through TitleActivity.
 */
package com.lorrolor.video;

import com.lorrolor.R;
import com.lorrolor.TitleActivity;

public class YoutubeListActivity extends TitleActivity {

	@Override
	protected String getScreenTitle() {
		return getString(R.string.more_row_videos);
	}
}
