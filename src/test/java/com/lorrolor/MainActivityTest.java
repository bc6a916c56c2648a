package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;

import com.lorrolor.music.MediaPlayerService;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

	@Test
	public void launcherShowsTheTabsThenMoreAndLoadsTheFirstPage() {
		owner("OWNER_SOUNDCLOUD", "sampleartist", "OWNER_AUDIOMACK", "samplemack", "OWNER_AUDIOSOURCE", "1");
		MainActivity activity = startApp();
		ActionBar bar = activity.getActionBar();

		String[] tabs = { "Music", "Radio", "More Music", "Mixtapes", "More" };
		assertEquals(tabs.length, bar.getTabCount());
		for (int i = 0; i < tabs.length; i++) {
			assertEquals(tabs[i], bar.getTabAt(i).getText());
		}
		assertEquals(0, bar.getSelectedNavigationIndex());
		assertEquals("Music", bar.getTitle());
		// the first page loaded the owner's SoundCloud tracks
		GridView grid = (GridView) page(activity, 0).getView().findViewById(R.id.gridView);
		assertEquals(3, grid.getAdapter().getCount());

		// selecting the radio tab shows its page and loads the stations
		selectTab(activity, 1);
		assertEquals("Radio", bar.getTitle());
		ListView list = (ListView) page(activity, 1).getView().findViewById(R.id.listView);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

		selectTab(activity, 4);
		assertEquals("More", bar.getTitle());
		assertTrue(MediaPlayerService.mBound);
	}
}
