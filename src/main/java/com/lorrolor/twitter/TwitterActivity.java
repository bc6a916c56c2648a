package com.lorrolor.twitter;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lorrolor.R;

/**
 * Twitter screen: shows its title only.
 */
public class TwitterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String sTitle = getString(R.string.more_row_twitter);
		setTitle(sTitle);
		TextView titleView = new TextView(this);
		titleView.setText(sTitle);
		setContentView(titleView);
	}
}
