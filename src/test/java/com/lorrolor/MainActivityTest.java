package com.lorrolor;

import static org.junit.Assert.*;

import android.app.ActionBar;
import android.support.v4.view.ViewPager;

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
}
