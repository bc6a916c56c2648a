/*
 * Loads each audio source into the music grids and checks titles, rows and cached artwork, then
 * the paths around them: paging, pull to refresh, tab switches, the saved radio list and the error
 * dialogs. Network failures come from swapping the default ProxySelector for the length of one
 * call. A local HttpServer answers with an HTML sign-in page in place of the radio list. Helpers
 * read a page's title and rows and synthesize touch gestures or scrolls.
 */
package com.lorrolor.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.*;
import android.widget.*;

import com.lorrolor.*;

import java.io.File;
import java.net.*;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import com.sun.net.httpserver.HttpServer;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MusicTabsTest extends AppTestBase {

	private static final String[] SOUNDCLOUD = { "OWNER_SOUNDCLOUD", "sampleartist" };
	/**
	 * Each entry is the title and artist text of one row joined by |; these SoundCloud rows have
	 * an empty artist.
	 */
	private static final String[] SC_ROWS = { "Morning Light|", "City Rain|", "Last Train Home|" };
	private static final String[] MACK_ROWS = { "Opening Verse|Sample Mack", "Block Party|Sample Mack",
			"Night Drive|Sample Mack", "Gold Chains|Sample Mack", "Summer Heat|Sample Mack", "Back Home|Sample Mack",
			"Slow Motion|Sample Mack", "Final Word|Sample Mack" };

	private String feedTitle(int p) {
		return this.<TextView>find(p, R.id.feedTitleTextView).getText().toString().trim();
	}

	private void assertGrid(int p, String title, String art, String... rows) {
		assertEquals(title, feedTitle(p));
		assertEquals(Arrays.asList(rows), rows(list(p), R.id.titleTextView, R.id.artistTextView));
		// getImage must return art for that URL, for example mack-2 once the second AudioMack page
		// has loaded.
		assertNotNull(FeedAccount.getInstance().getImage("http://images.lorrolor.example/art/" + art + ".png"));
	}

	private void assertStations() {
		assertEquals(Arrays.asList("Lorrolor Live", "Lorrolor Classics", "Lorrolor Talk"), rows(list(1), R.id.titleTextView));
	}

	private SwipeRefreshLayout pull(int p) {
		SwipeRefreshLayout ptr = find(p, R.id.ptr_layout);
		// A press at y=10 dragged to y=300 moves 290 px, past the touch slop and past the 64dp (64
		// px at density 1) the layout needs before onRefresh.
		int[][] moves = { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } };
		for (int[] move : moves) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, move[0], 100, move[1], 0));
		}
		return ptr;
	}

	/**
	 * The .invalid top-level domain never resolves, so any URL connection sent through this proxy
	 * fails.
	 */
	private static final ProxySelector DOWN = ProxySelector.of(InetSocketAddress.createUnresolved("down.invalid", 80));

	/** Runs r where every connection fails. */
	private static void offline(Runnable r) {
		through(DOWN, r);
	}

	/** Runs r with its connections sent through proxy. */
	private static void through(ProxySelector proxy, Runnable r) {
		// The previous selector is restored in finally, so a failing assertion inside r does not
		// leave later code offline.
		ProxySelector proxies = ProxySelector.getDefault();
		ProxySelector.setDefault(proxy);
		try {
			r.run();
		} finally {
			ProxySelector.setDefault(proxies);
		}
	}

	private boolean scrollToEnd(int p) {
		AbsListView grid = list(p);
		grid.setSelection(grid.getAdapter().getCount() - 1);
		idle(100);
		// Read before settle(), which completes the load, so it shows whether scrolling to the
		// last item asked for another page.
		boolean bAsked = find(p, R.id.listProgressBar).getVisibility() == View.VISIBLE;
		settle();
		return bAsked;
	}

	@Test
	public void soundCloudTabShowsTracks() {
		startApp("1", SOUNDCLOUD);
		assertGrid(0, "Lorrolor", "sc-1", SC_ROWS);
	}

	@Test
	public void blogTalkRadioTabShowsEpisodes() {
		startApp("2", "OWNER_BLOGTALK", "sampleshow");
		assertGrid(0, "Sample Show", "btr-1", "Episode 3: Live From The Studio|", "Episode 2: New Music Hour|",
				"Episode 1: Welcome|");
	}

	@Test
	public void musicFeedTabShowsItems() {
		startApp("3", "OWNER_MUSICFEED", "http://feeds.lorrolor.example/music.rss");
		assertGrid(0, "Lorrolor Music", "feed-1", "Blue Hour|", "Paper Boats|", "Quiet Streets|");
	}

	@Test
	public void mixcloudTabShowsMixesWithArtist() {
		startApp("4", "OWNER_MIXCLOUD", "samplemixes");
		assertGrid(0, "Sample Mixes", "mix-1", "Sunday Session|Sample Mixes", "Late Night Set|Sample Mixes");
	}

	@Test
	public void audioMackLoadsPagesUntilEmpty() {
		startApp("6", "OWNER_AUDIOMACK", "samplemack");
		assertGrid(0, "Sample Mack", "mack-1", Arrays.copyOf(MACK_ROWS, 4));
		// a page that fails to load is asked for again
		offline(() -> assertTrue(scrollToEnd(0)));
		// The failed page leaves the first four rows and the mack-1 art as they were; the next
		// scroll then adds rows five to eight.
		assertGrid(0, "Sample Mack", "mack-1", Arrays.copyOf(MACK_ROWS, 4));
		assertTrue(scrollToEnd(0));
		assertGrid(0, "Sample Mack", "mack-2", MACK_ROWS);
		// The third request brings nothing new, and the fourth scroll asks for no page at all.
		assertTrue(scrollToEnd(0));
		assertGrid(0, "Sample Mack", "mack-2", MACK_ROWS);
		assertFalse(scrollToEnd(0));
	}

	@Test
	public void secondTabShowsOwnersAudioMack() {
		startApp("1", "OWNER_SOUNDCLOUD", "sampleartist", "OWNER_AUDIOMACK", "samplemack");
		JSONArray tracks = FeedAccount.getInstance().getScTrackArray();
		Object adapter = list(0).getAdapter();
		selectTab(2);
		assertEquals("More Music", activity.getActionBar().getTitle());
		assertGrid(2, "Sample Mack", "mack-1", Arrays.copyOf(MACK_ROWS, 4));

		selectTab(0);
		// Coming back to the first tab reuses the SoundCloud tracks already loaded but builds a
		// new adapter for them.
		assertSame(tracks, FeedAccount.getInstance().getScTrackArray());
		assertNotSame(adapter, list(0).getAdapter());
		assertGrid(0, "Lorrolor", "sc-1", SC_ROWS);
	}

	@Test
	public void overrideTabShowsItsArtist() {
		startApp("1", SOUNDCLOUD);
		selectTab(3);
		assertEquals("Mixtapes", activity.getActionBar().getTitle());
		assertGrid(3, "Other Mack", "other-1", "Tape One|Other Mack", "Tape Two|Other Mack", "Tape Three|Other Mack",
				"Tape Four|Other Mack");
	}

	@Test
	public void pullDownReloadsTheGrid() {
		startApp("1", SOUNDCLOUD);
		JSONArray tracks = FeedAccount.getInstance().getScTrackArray();
		SwipeRefreshLayout ptr = pull(0);
		// The layout reports refreshing until settle() finishes the reload, which replaces the
		// track array.
		assertTrue(ptr.isRefreshing());
		settle();
		assertFalse(ptr.isRefreshing());
		assertNotSame(tracks, FeedAccount.getInstance().getScTrackArray());
		assertGrid(0, "Lorrolor", "sc-1", SC_ROWS);
	}

	@Test
	public void secondTabWithoutSourceAsksForRefresh() {
		startApp("1", SOUNDCLOUD);
		// Page 2 is built before it is shown and keeps its title at Loading... while no source is
		// set for it.
		assertEquals("Loading...", feedTitle(2));
		selectTab(2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Refresh Needed", dialog().getTitle());
		dialog.dismiss();
		pull(2);
		settle();
		assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Refresh Needed", dialog().getTitle());
		assertNull(list(2).getAdapter());
	}

	@Test
	public void noNetworkShowsAnError() {
		// With no active network the first load stops with an Error dialog before any adapter is
		// set.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		startApp("1", SOUNDCLOUD);
		assertEquals("Error", dialog().getTitle());
		assertNull(list(0).getAdapter());
	}

	@Test
	public void failedFeedsShowAnError() {
		startApp("3", "OWNER_MUSICFEED", "http://nohost.lorrolor.example/music.rss");
		assertEquals("Network Error", dialog().getTitle());
		assertNull(list(0).getAdapter());
		// SoundCloud finds the artist but not the tracks; Mixcloud finds no one
		String[][] owners = { { "1", "OWNER_SOUNDCLOUD", "goneartist" }, { "4", "OWNER_MIXCLOUD", "nosuchmixes" } };
		for (String[] owner : owners) {
			startApp(owner[0], owner[1], owner[2]);
			assertEquals("Failed to retrieve tracks. Please try again later.", dialog().getMessage());
			// After these failures the list's progress bar must be hidden again, not left
			// spinning.
			assertEquals(View.INVISIBLE, find(0, R.id.listProgressBar).getVisibility());
		}
	}

	@Test
	public void radioListIsCachedForNextStart() throws Exception {
		startApp("1", SOUNDCLOUD);
		selectTab(1);
		assertStations();
		ImageView art = list(1).getChildAt(0).findViewById(R.id.thumbImageView);
		// The station art is decoded to a bitmap 64 px wide, and the list is saved to
		// radiolist.xml in the app's files directory.
		assertEquals(64, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());
		assertTrue(new File(app.getFilesDir(), "radiolist.xml").exists());

		String[] titles = FeedAccount.getInstance().getTitleArray();
		SwipeRefreshLayout ptr = pull(1);
		settle();
		assertFalse(ptr.isRefreshing());
		assertNotSame(titles, FeedAccount.getInstance().getTitleArray());

		// the next starts (a new FeedAccount), where the list comes back broken, then offline
		HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		portal.createContext("/", ex -> {
			// A length of 0 makes HttpServer send a chunked body of any length, here a small HTML
			// page answered with status 200.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write("<!DOCTYPE html><html><head><meta charset=utf-8></head><body>Sign in</body></html>".getBytes());
			ex.close();
		});
		portal.start();
		// The server was bound to port 0, so the system chose a free port and getAddress() gives
		// the real address for the proxy; DOWN then covers the offline start.
		for (ProxySelector answer : new ProxySelector[] { ProxySelector.of(portal.getAddress()), DOWN }) {
			// Clearing the singleton and giving the new instance the context imitates a fresh
			// process, so the stations can only come from the saved file.
			clearStatics(FeedAccount.class, "sInstance");
			FeedAccount.getInstance().setContext(app);
			startApp();
			assertStations();
			through(answer, () -> selectTab(1));
			// Both the HTML answer and the failed connection show Network Error, while the saved
			// stations stay listed.
			assertEquals("Network Error", dialog().getTitle());
			assertStations();
		}
		portal.stop(0);
	}

	@Test
	public void loadsEndingAfterTheAppClosedEndQuietly() {
		// a SoundCloud login, a music feed, and a radio list that fails: each ends after Back
		String[][] owners = { { "1", "OWNER_SOUNDCLOUD", "sampleartist" },
				{ "3", "OWNER_MUSICFEED", "http://feeds.lorrolor.example/music.rss" }, { "1", "OWNER_SOUNDCLOUD", "sampleartist" } };
		for (int i = 0; i < owners.length; i++) {
			owner("OWNER_AUDIOSOURCE", owners[i][0], owners[i][1], owners[i][2]);
			// Each round builds a new activity and runs its queued background work before the
			// activity goes away.
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			activity = main.get();
			if (i == 2) {
				settle();
				activity.getActionBar().setSelectedNavigationItem(1);
				// Only this round opens the radio tab and lets its load fail offline.
				offline(executor::runAll);
			} else {
				executor.runAll();
			}
			// Pausing, stopping and destroying models leaving with Back; settle() then runs
			// anything still posted, and no alert may appear.
			main.pause().stop().destroy();
			settle();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
	}
}
