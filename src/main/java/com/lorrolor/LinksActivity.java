package com.lorrolor;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

/**
 * Links screen: shows its title (the owner's links label) only.
 */
public class LinksActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String sTitle = PreferenceManager.getDefaultSharedPreferences(this).getString("OWNER_LINKS_LABEL", "");
		if (sTitle.equals("")) {
			sTitle = "Links";
		}
		setTitle(sTitle);
		TextView titleView = new TextView(this);
		titleView.setText(sTitle);
		setContentView(titleView);
	}
}
