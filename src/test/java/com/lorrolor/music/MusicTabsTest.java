package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.AppTestBase;
import com.lorrolor.MainActivity;
import com.lorrolor.R;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The music tabs and the radio tab, as MainActivity joins them, against the network stand-in. */
public class MusicTabsTest extends AppTestBase {

	private static final String[] SOUNDCLOUD = { "OWNER_AUDIOSOURCE", "1", "OWNER_SOUNDCLOUD", "sampleartist" };
	private static final String[] SC_ROWS = { "Morning Light|", "City Rain|", "Last Train Home|" };
	private static final String[] MACK_ROWS = { "Opening Verse|Sample Mack", "Block Party|Sample Mack",
			"Night Drive|Sample Mack", "Gold Chains|Sample Mack", "Summer Heat|Sample Mack", "Back Home|Sample Mack",
			"Slow Motion|Sample Mack", "Final Word|Sample Mack" };
	private static final String[] STATIONS = { "Lorrolor Live", "Lorrolor Classics", "Lorrolor Talk" };

	private MainActivity activity;

	private void start(String... keyValues) {
		owner(keyValues);
		activity = startApp();
	}

	private View view(int p) {
		return page(activity, p).getView();
	}

	private AbsListView list(int p, int id) {
		return (AbsListView) view(p).findViewById(id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString().trim();
	}

	/** Each row as "title|artist" (or the title alone with artistId 0). */
	private static List<String> rows(AbsListView list, int artistId) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.titleTextView) + (artistId == 0 ? "" : "|" + text(row, artistId)));
		}
		return rows;
	}

	/** Page p shows the feed title, the rows "title|artist", and the artwork art has been downloaded. */
	private void assertGrid(int p, String title, String art, String... rows) {
		assertEquals(title, text(view(p), R.id.feedTitleTextView));
		assertEquals(Arrays.asList(rows), rows(list(p, R.id.gridView), R.id.artistTextView));
		assertNotNull(FeedAccount.getInstance().getImage("http://images.lorrolor.example/art/" + art + ".png"));
	}

	private static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** Pulls page p's list down from its top and lets go; returns the layout. */
	private SwipeRefreshLayout pull(int p) {
		SwipeRefreshLayout ptr = (SwipeRefreshLayout) view(p).findViewById(R.id.ptr_layout);
		long t = SystemClock.uptimeMillis();
		int[][] moves = { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } };
		for (int[] move : moves) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], 100, move[1], 0));
		}
		return ptr;
	}

	/** Scrolls page p's grid to its last item; returns whether that asked for another page. */
	private boolean scrollToEnd(int p) {
		AbsListView grid = list(p, R.id.gridView);
		grid.setSelection(grid.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		boolean bAsked = view(p).findViewById(R.id.listProgressBar).getVisibility() == View.VISIBLE;
		settle();
		return bAsked;
	}

	@Test
	public void soundCloudTabShowsTheOwnersTracksWithoutArtist() {
		start(SOUNDCLOUD);
		assertGrid(0, "Lorrolor", "sc-1", SC_ROWS);
	}

	@Test
	public void blogTalkRadioTabShowsTheEpisodesUnderTheShowTitle() {
		start("OWNER_AUDIOSOURCE", "2", "OWNER_BLOGTALK", "sampleshow");
		assertGrid(0, "Sample Show", "btr-1", "Episode 3: Live From The Studio|", "Episode 2: New Music Hour|",
				"Episode 1: Welcome|");
	}

	@Test
	public void musicFeedTabShowsTheFeedItems() {
		start("OWNER_AUDIOSOURCE", "3", "OWNER_MUSICFEED", "http://feeds.lorrolor.example/music.rss");
		assertGrid(0, "Lorrolor Music", "feed-1", "Blue Hour|", "Paper Boats|", "Quiet Streets|");
	}

	@Test
	public void mixcloudTabShowsTheMixesWithTheirArtist() {
		start("OWNER_AUDIOSOURCE", "4", "OWNER_MIXCLOUD", "samplemixes");
		assertGrid(0, "Sample Mixes", "mix-1", "Sunday Session|Sample Mixes", "Late Night Set|Sample Mixes");
	}

	@Test
	public void audioMackTabLoadsTheNextPageAtTheEndUntilAPageIsEmpty() {
		start("OWNER_AUDIOSOURCE", "6", "OWNER_AUDIOMACK", "samplemack");
		assertGrid(0, "Sample Mack", "mack-1", Arrays.copyOf(MACK_ROWS, 4));
		assertTrue(scrollToEnd(0));
		assertGrid(0, "Sample Mack", "mack-2", MACK_ROWS);
		assertTrue(scrollToEnd(0));
		assertGrid(0, "Sample Mack", "mack-2", MACK_ROWS);
		assertFalse(scrollToEnd(0));
	}

	@Test
	public void secondMusicTabShowsTheOwnersAudioMackAndTheMusicTabComesBackFromTheCache() {
		start("OWNER_AUDIOSOURCE", "1", "OWNER_SOUNDCLOUD", "sampleartist", "OWNER_AUDIOMACK", "samplemack");
		JSONArray tracks = FeedAccount.getInstance().getScTrackArray();
		Object adapter = list(0, R.id.gridView).getAdapter();
		selectTab(activity, 2);
		assertEquals("More Music", activity.getActionBar().getTitle());
		assertGrid(2, "Sample Mack", "mack-1", Arrays.copyOf(MACK_ROWS, 4));

		selectTab(activity, 0);
		assertSame(tracks, FeedAccount.getInstance().getScTrackArray());
		assertNotSame(adapter, list(0, R.id.gridView).getAdapter());
		assertGrid(0, "Lorrolor", "sc-1", SC_ROWS);
	}

	@Test
	public void audioMackOverrideTabShowsItsOwnArtist() {
		start(SOUNDCLOUD);
		selectTab(activity, 3);
		assertEquals("Mixtapes", activity.getActionBar().getTitle());
		assertGrid(3, "Other Mack", "other-1", "Tape One|Other Mack", "Tape Two|Other Mack", "Tape Three|Other Mack",
				"Tape Four|Other Mack");
	}

	@Test
	public void pullingTheGridDownDownloadsTheListAgain() {
		start(SOUNDCLOUD);
		JSONArray tracks = FeedAccount.getInstance().getScTrackArray();
		SwipeRefreshLayout ptr = pull(0);
		assertTrue(ptr.isRefreshing());
		settle();
		assertFalse(ptr.isRefreshing());
		assertNotSame(tracks, FeedAccount.getInstance().getScTrackArray());
		assertGrid(0, "Lorrolor", "sc-1", SC_ROWS);
	}

	@Test
	public void secondMusicTabWithoutAnAudioMackSourceAsksForARefresh() {
		start(SOUNDCLOUD);
		assertEquals("Loading...", text(view(2), R.id.feedTitleTextView));
		selectTab(activity, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Refresh Needed", dialogTitle());
		dialog.dismiss();
		pull(2);
		settle();
		assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Refresh Needed", dialogTitle());
		assertNull(list(2, R.id.gridView).getAdapter());
	}

	@Test
	public void musicTabWithoutNetworkShowsAnError() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start(SOUNDCLOUD);
		assertEquals("Error", dialogTitle());
		assertNull(list(0, R.id.gridView).getAdapter());
	}

	@Test
	public void musicFeedThatCannotBeReachedShowsANetworkError() {
		start("OWNER_AUDIOSOURCE", "3", "OWNER_MUSICFEED", "http://nohost.lorrolor.example/music.rss");
		assertEquals("Network Error", dialogTitle());
		assertNull(list(0, R.id.gridView).getAdapter());
	}

	@Test
	public void radioTabListsTheStationsAndTheNextStartShowsTheCachedOnes() throws Exception {
		start(SOUNDCLOUD);
		selectTab(activity, 1);
		ListView list = (ListView) list(1, R.id.listView);
		assertEquals(Arrays.asList(STATIONS), rows(list, 0));
		ImageView art = (ImageView) list.getChildAt(0).findViewById(R.id.thumbImageView);
		assertEquals(64, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());
		assertTrue(new File(app.getFilesDir(), "radiolist.xml").exists());

		String[] titles = FeedAccount.getInstance().getTitleArray();
		SwipeRefreshLayout ptr = pull(1);
		settle();
		assertFalse(ptr.isRefreshing());
		assertNotSame(titles, FeedAccount.getInstance().getTitleArray());

		// the next start (a new process: a new FeedAccount), where every connection fails
		Field instance = FeedAccount.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		FeedAccount.getInstance().setContext(app);
		activity = startApp();
		assertEquals(Arrays.asList(STATIONS), rows(list(1, R.id.listView), 0));
		ProxySelector proxies = ProxySelector.getDefault();
		ProxySelector.setDefault(ProxySelector.of(InetSocketAddress.createUnresolved("down.invalid", 80)));
		try {
			selectTab(activity, 1);
		} finally {
			ProxySelector.setDefault(proxies);
		}
		assertEquals("Network Error", dialogTitle());
		assertEquals(Arrays.asList(STATIONS), rows(list(1, R.id.listView), 0));
	}
}
