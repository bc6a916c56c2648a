package com.lorrolor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * About screen: shows its title only.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String sTitle = getString(R.string.more_row_about);
		setTitle(sTitle);
		TextView titleView = new TextView(this);
		titleView.setText(sTitle);
		setContentView(titleView);
	}
}
