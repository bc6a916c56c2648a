/*
 * Shared setup and helpers for Robolectric tests of the app. Before each test it clears the app's
 * static state, points FeedAccount at the test application and sends every AsyncTask to a paused
 * executor. It also creates a MediaPlayerService whose binder answers MainActivity's bindService.
 * Tests then write owner preferences, start MainActivity and call settle to drain background tasks
 * and the main looper in turn; page, list and rows reach into a tab's views, and play opens the
 * player for one row.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.*;

import com.lorrolor.music.*;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Starts the app as the system would, against the network stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public abstract class AppTestBase {

	protected Application app;
	protected PausedExecutorService executor;
	protected MediaPlayerService service;
	protected MainActivity activity;
	protected MusicPlayerActivity player;

	@Before
	public void setUpApp() throws Exception {
		// the app keeps state in statics, which outlive a test
		clearStatics(FeedAccount.class, "sInstance");
		clearStatics(MoreFragment.class, "moreTitles", "moreIcons");
		clearStatics(MediaPlayerService.class, "sharedInstance", "mService");
		app = RuntimeEnvironment.getApplication();
		FeedAccount.getInstance().setContext(app);
		// Tasks wait here until runAll, so the test decides when downloads and loads complete.
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		service = Robolectric.setupService(MediaPlayerService.class);
		// Without this, MainActivity's bindService would not connect; every bind to
		// MediaPlayerService receives this same binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
				service.onBind(null));
	}

	/**
	 * Sets each named static field to null through reflection. An unknown name throws
	 * NoSuchFieldException, and a primitive field would reject null.
	 */
	protected static void clearStatics(Class<?> c, String... fields) throws Exception {
		for (String sName : fields) {
			Field field = c.getDeclaredField(sName);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/**
	 * Arguments alternate key, value, key, value; an odd count throws on the last key. commit
	 * writes synchronously, so the values are in place before the app reads them.
	 */
	protected void owner(String... keyValues) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (int i = 0; i < keyValues.length; i += 2) {
			editor.putString(keyValues[i], keyValues[i + 1]);
		}
		editor.commit();
	}

	/**
	 * Copies every property of stubs/owner.properties into the default preferences as strings; the
	 * path is relative to the working directory.
	 */
	protected void sampleOwner() throws Exception {
		Properties props = new Properties();
		try (FileReader reader = new FileReader("stubs/owner.properties")) {
			props.load(reader);
		}
		for (String sKey : props.stringPropertyNames()) {
			owner(sKey, props.getProperty(sKey));
		}
	}

	protected void startApp(String sSource, String... keyValues) {
		owner(keyValues);
		// Written after the extra pairs, so this value replaces any OWNER_AUDIOSOURCE among them.
		owner("OWNER_AUDIOSOURCE", sSource);
		startApp();
	}

	protected void startApp() {
		// setup takes the activity through create, start and resume and makes it visible.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
	}

	protected void settle() {
		// Finished tasks post results that can start more tasks, so running tasks and advancing
		// the main looper by 100 ms alternate. It stops at the first round that ran nothing and
		// left nothing queued, or after 50 rounds (5 s of looper time) in any case.
		for (int i = 0; i < 50; i++) {
			int iRan = executor.runAll();
			idle(100);
			if (iRan == 0 && !executor.hasQueuedTasks()) {
				return;
			}
		}
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected Fragment page(int i) {
		// FragmentPagerAdapter tags each page as android:switcher:<pager id>:<position>, so this
		// finds page i only once the pager has created it, and returns null before that.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
	}

	protected <T extends View> T find(int i, int id) {
		return page(i).getView().findViewById(id);
	}

	protected AbsListView list(int i) {
		// Index 1 is looked up by R.id.listView, every other index by R.id.gridView.
		return find(i, i == 1 ? R.id.listView : R.id.gridView);
	}

	protected void selectTab(int i) {
		// Takes the same path as a user's tap: the tab listener moves the pager and notifies the
		// page.
		activity.getActionBar().setSelectedNavigationItem(i);
		settle();
	}

	/**
	 * Joins the trimmed texts of the given view ids for each row with "|". Example: ids for title
	 * and artist on a row showing "Song" and " Band " give "Song|Band". Every id must name a
	 * TextView in the row, and at least one id is needed for substring(1) to drop the leading bar.
	 */
	protected static List<String> rows(AbsListView list, int... ids) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String sRow = "";
			for (int id : ids) {
				sRow += "|" + ((TextView) row.findViewById(id)).getText().toString().trim();
			}
			rows.add(sRow.substring(1));
		}
		return rows;
	}

	protected static void click(AbsListView list, int i) {
		// The row index is passed as both the position and the id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	protected void play(int tab, int i) {
		click(list(tab), i);
		// The click only records the intent it starts; the player is built from that intent here,
		// because Robolectric does not start activities by itself.
		player = Robolectric.buildActivity(MusicPlayerActivity.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();
		settle();
	}

	protected static String sc(int i) {
		// Example: sc(2) gives the stream URL for track 4002, with the client id appended as the
		// player builds it.
		return "http://streams.lorrolor.example/soundcloud/400" + i + ".mp3?client_id=YOUR_CLIENT_ID";
	}

	/** Lets the media player load url. */
	protected static MediaInfo stream(String url) {
		// The stream lasts 60000 ms and prepares with no delay.
		MediaInfo info = new MediaInfo(60000, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
		return info;
	}

	/**
	 * Registers an activity that resolves the intent, so that share or view intents have a target.
	 */
	protected void installApp(Intent intent, String sPackage, String sActivity) {
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent,
				ShadowResolveInfo.newResolveInfo(sPackage, sPackage, sActivity));
	}

	/**
	 * Checks that the chooser wraps an ACTION_SEND intent and returns that inner intent.
	 */
	protected static Intent sent(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	protected static ShadowAlertDialog dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}
}
