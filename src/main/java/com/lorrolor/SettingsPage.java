package com.lorrolor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Settings screen: shows its title only.
 */
public class SettingsPage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String sTitle = getString(R.string.more_row_settings);
		setTitle(sTitle);
		TextView titleView = new TextView(this);
		titleView.setText(sTitle);
		setContentView(titleView);
	}
}
