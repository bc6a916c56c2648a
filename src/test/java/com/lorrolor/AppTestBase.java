package com.lorrolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.MusicGridFragment;
import com.lorrolor.radio.RadioListFragment;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as the system would (owner preferences, the bound MediaPlayerService, AsyncTasks on
 * a pool the test runs), against the network stand-in of stubs/ (stubs/standin.sh).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public abstract class AppTestBase {

	protected Application app;
	protected PausedExecutorService executor;
	protected MediaPlayerService service;

	@Before
	public void setUpApp() throws Exception {
		// The app keeps state in statics, which live as long as the test JVM: start each test afresh
		clearStatics(FeedAccount.class, "sInstance");
		clearStatics(MoreFragment.class, "moreTitles", "moreIcons", "inflater");
		clearStatics(MusicGridFragment.class, "inflater");
		clearStatics(RadioListFragment.class, "inflater");
		clearStatics(MediaPlayerService.class, "sharedInstance", "mService");
		app = RuntimeEnvironment.getApplication();
		FeedAccount.getInstance().setContext(app);
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		service = Robolectric.setupService(MediaPlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
				service.onBind(null));
	}

	private static void clearStatics(Class<?> c, String... fields) throws Exception {
		for (String sName : fields) {
			Field field = c.getDeclaredField(sName);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Writes owner preferences: key, value, key, value... */
	protected void owner(String... keyValues) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (int i = 0; i < keyValues.length; i += 2) {
			editor.putString(keyValues[i], keyValues[i + 1]);
		}
		editor.commit();
	}

	protected MainActivity startApp() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	/** Runs the queued AsyncTasks and the main looper until nothing is left to do. */
	protected void settle() {
		for (int i = 0; i < 50; i++) {
			int iRan = executor.runAll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (iRan == 0 && !executor.hasQueuedTasks()) {
				return;
			}
		}
	}

	/** The fragment of page i, as the pager's adapter tags it. */
	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T page(MainActivity activity, int i) {
		return (T) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
	}

	protected void selectTab(MainActivity activity, int i) {
		activity.getActionBar().setSelectedNavigationItem(i);
		settle();
	}
}
