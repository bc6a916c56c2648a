package com.lorrolor.video;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lorrolor.R;

/**
 * Videos screen: shows its title only.
 */
public class YoutubeListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String sTitle = getString(R.string.more_row_videos);
		setTitle(sTitle);
		TextView titleView = new TextView(this);
		titleView.setText(sTitle);
		setContentView(titleView);
	}
}
