/*
 * Base for screens whose subclass only supplies a title. onCreate uses that title both as the
 * window title and as the text of a single TextView that fills the content.
 */
package com.lorrolor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

// A plain screen that shows its title only.
public abstract class TitleActivity extends Activity {

	protected abstract String getScreenTitle();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called during onCreate, before any content is set, so a subclass may use resources and
		// preferences but no views.
		String sTitle = getScreenTitle();
		setTitle(sTitle);
		TextView titleView = new TextView(this);
		titleView.setText(sTitle);
		setContentView(titleView);
	}
}
