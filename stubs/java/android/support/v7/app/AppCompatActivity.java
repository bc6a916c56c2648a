// A plain stand-in for the support-library class of the same name used by this app (support-v4 r7 has no v7),
// not the real library. getSupportActionBar() wraps the framework action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity
{
	public ActionBar getSupportActionBar()
	{
		android.app.ActionBar actionBar = getActionBar();
		return actionBar == null ? null : new ActionBar(actionBar);
	}
}
