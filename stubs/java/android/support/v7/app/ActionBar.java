// Plain stand-in for the support library's ActionBar, not the real one: wraps the framework action bar.
package android.support.v7.app;

public class ActionBar {
	private final android.app.ActionBar mActionBar;

	ActionBar(android.app.ActionBar actionBar) {
		mActionBar = actionBar;
	}

	public void setTitle(CharSequence title) {
		mActionBar.setTitle(title);
	}
}
