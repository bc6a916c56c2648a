/*
 * Shows a screen titled with the photos row's string resource, through TitleActivity.
 */
package com.lorrolor.photo;

import com.lorrolor.R;
import com.lorrolor.TitleActivity;

public class PhotoGalleryActivity extends TitleActivity {

	@Override
	protected String getScreenTitle() {
		return getString(R.string.more_row_photos);
	}
}
