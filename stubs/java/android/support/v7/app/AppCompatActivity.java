// Plain stand-in for the support library's AppCompatActivity, not the real one.
package android.support.v7.app;

public class AppCompatActivity extends android.support.v4.app.FragmentActivity {
	public ActionBar getSupportActionBar() {
		return new ActionBar(getActionBar());
	}
}
