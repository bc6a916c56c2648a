package com.lorrolor.photo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lorrolor.R;

/**
 * Photo gallery screen: shows its title only.
 */
public class PhotoGalleryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String sTitle = getString(R.string.more_row_photos);
		setTitle(sTitle);
		TextView titleView = new TextView(this);
		titleView.setText(sTitle);
		setContentView(titleView);
	}
}
