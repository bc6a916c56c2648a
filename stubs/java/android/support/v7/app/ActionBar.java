// A plain stand-in for the support-library class of the same name used by this app (support-v4 r7 has no v7),
// not the real library. It wraps the framework action bar.
package android.support.v7.app;

public class ActionBar
{
	private final android.app.ActionBar mActionBar;

	ActionBar(android.app.ActionBar actionBar)
	{
		mActionBar = actionBar;
	}

	public void setTitle(CharSequence title)
	{
		mActionBar.setTitle(title);
	}
}
