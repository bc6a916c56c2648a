/*
 * Drives the main activity through its action-bar tabs: five fixed labels, a title and a pager
 * page that follow the selected tab, and a bound player service. A second start in the same
 * process must give each list rows inflated with the new activity.
 */
package com.lorrolor;

import static org.junit.Assert.*;

import android.app.ActionBar;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;

import com.lorrolor.music.MediaPlayerService;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

	@Test
	public void launcherShowsTabsAndSwitchesPages() {
		startApp("1", "OWNER_SOUNDCLOUD", "sampleartist", "OWNER_AUDIOMACK", "samplemack");
		ActionBar bar = activity.getActionBar();
		String[] tabs = { "Music", "Radio", "More Music", "Mixtapes", "More" };
		assertEquals(tabs.length, bar.getTabCount());
		for (int i = 0; i < tabs.length; i++) {
			assertEquals(tabs[i], bar.getTabAt(i).getText());
		}
		assertEquals(0, bar.getSelectedNavigationIndex());
		assertEquals("Music", bar.getTitle());
		selectTab(1);
		assertEquals("Radio", bar.getTitle());
		assertEquals(1, activity.<ViewPager>findViewById(R.id.pager).getCurrentItem());
		selectTab(4);
		assertEquals("More", bar.getTitle());
		assertTrue(MediaPlayerService.mBound);
	}

	@Test
	public void aNewActivityInflatesItsOwnRows() {
		startApp("1", "OWNER_SOUNDCLOUD", "sampleartist");
		selectTab(1);
		selectTab(4);
		// as after a rotation: the same process, a new activity
		startApp();
		int[] tabs = { 0, 1, 4 };
		for (int tab : tabs) {
			selectTab(tab);
			AbsListView list = tab == 4 ? find(4, R.id.moreListView) : list(tab);
			// A null convertView makes the adapter inflate a new row, and that row's context must
			// be the current activity, not the one started first.
			assertSame(activity, list.getAdapter().getView(0, null, list).getContext());
		}
	}
}
