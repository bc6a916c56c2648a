/*
 * Builds the tab list once, in onCreate. Each configured key maps to a fragment, and each fragment
 * goes into mFragments and the action bar together, so a tab's position is also its page index.
 * Selecting a tab moves the pager, and a swipe moves the tab selection, so a change can start from
 * either side. A page is told it was selected only once its view exists; the first page is handled
 * from the adapter's finishUpdate instead. The activity stays bound to MediaPlayerService from
 * onCreate until onDestroy.
 */
package com.lorrolor;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewGroup;

import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.MusicGridFragment;
import com.lorrolor.radio.RadioListFragment;

import java.util.ArrayList;
import java.util.List;

// The launcher: a page per tab key in tab1..tab4, then More, in a ViewPager with action bar tabs.
public class MainActivity extends AppCompatActivity implements ActionBar.TabListener {

	/**
	 * Resources are read in this order, and each value is resolved by addPage, so an empty value
	 * adds no tab.
	 */
	private static final int[] sTabKeys = { R.string.tab1, R.string.tab2, R.string.tab3, R.string.tab4 };
	// type, source and title of the tabs music3, music4 and music5
	private static final int[][] sMusicTabs = {
			{ R.string.ThirdMusicTabType, R.string.ThirdMusicTabSource, R.string.tabMusic3 },
			{ R.string.FourthMusicTabType, R.string.FourthMusicTabSource, R.string.tabMusic4 },
			{ R.string.FifthMusicTabType, R.string.FifthMusicTabSource, R.string.tabMusic5 } };

	private ViewPager mPager;
	/**
	 * Shared by the adapter and the tab handlers: index i is the page behind action bar tab i.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	// true once the first page's onPageSelected ran, or will run by itself (MusicGridFragment(true))
	private boolean bFirstPageSelected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mPager = (ViewPager) findViewById(R.id.pager);
		// Tabs mode is set before any tab is added, so adding the first tab selects it and calls
		// onTabSelected (see the note there).
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (int iKey : sTabKeys) {
			addPage(getString(iKey));
		}
		// More always comes last, after the configured pages.
		addTab(new MoreFragment(), getString(R.string.tabMore));

		// all pages are made at once, so each view exists before its page is selected
		mPager.setOffscreenPageLimit(mFragments.size());
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				// The adapter never creates fragments itself; it hands out the prebuilt list, so
				// the list must be complete before setAdapter.
				return mFragments.get(position);
			}

			@Override
			public int getCount() {
				return mFragments.size();
			}

			@Override
			public void finishUpdate(ViewGroup container) {
				super.finishUpdate(container);
				// Runs after each pager update. The flag limits the first-page call to the first
				// update after page 0's view is created. When addPage marked a self-selecting
				// music first page, the flag is already true and this is skipped.
				if (!bFirstPageSelected && mFragments.get(0).getView() != null) {
					bFirstPageSelected = true;
					pageSelected(mFragments.get(0));
				}
			}
		});
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the tab bar in step with swipes. This in turn calls onTabSelected, which
				// asks for the item already shown and then notifies the page.
				getActionBar().setSelectedNavigationItem(position);
			}
		});
		// The service's shared connection object is used, and onDestroy must pass that same object
		// to unbindService.
		bindService(MediaPlayerService.createIntent(this), MediaPlayerService.mConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(MediaPlayerService.mConnection);
		super.onDestroy();
	}

	/**
	 * Maps one tab key to a fragment. An empty key adds nothing and logs nothing; any other
	 * unknown key only logs a warning.
	 */
	private void addPage(String sKey) {
		if (sKey.equals("music")) {
			// A main music tab in the first slot selects itself, so the flag is raised to keep
			// finishUpdate from selecting it a second time.
			boolean bFirstTab = mFragments.isEmpty();
			bFirstPageSelected |= bFirstTab;
			addTab(new MusicGridFragment(bFirstTab), getString(R.string.tabMusic));
		} else if (sKey.equals("music2")) {
			MusicGridFragment fragment = new MusicGridFragment();
			fragment.setSecondMusicTab(true);
			fragment.setActionBarTitle(getString(R.string.SecondMusicTabName));
			addTab(fragment, getString(R.string.SecondMusicTabName));
		} else if (sKey.matches("music[345]")) {
			// Example: "music4" gives charAt(5) = '4', so row '4'-'3' = 1 of sMusicTabs, and
			// setMusicTab receives '4'-'0' = 4.
			int[] tab = sMusicTabs[sKey.charAt(5) - '3'];
			MusicGridFragment fragment = new MusicGridFragment();
			fragment.setMusicTab(sKey.charAt(5) - '0');
			fragment.setMusicTypeOverride(getString(tab[0]));
			fragment.setMusicSourceOverride(getString(tab[1]));
			fragment.setActionBarTitle(getString(tab[2]));
			addTab(fragment, getString(tab[2]));
		} else if (sKey.equals("radio")) {
			addTab(new RadioListFragment(), getString(R.string.tabRadioList));
		} else if (!sKey.equals("")) {
			Log.w(this.getClass().getSimpleName(), "Unknown tab: " + sKey);
		}
	}

	/**
	 * Both lists grow in the same call, which keeps tab positions equal to page indexes.
	 */
	private void addTab(Fragment fragment, String sTitle) {
		mFragments.add(fragment);
		getActionBar().addTab(getActionBar().newTab().setText(sTitle).setTabListener(this));
	}

	private void pageSelected(Fragment fragment) {
		// Only these three fragment types have an onPageSelected hook; any other fragment is
		// ignored.
		if (fragment instanceof MusicGridFragment) {
			((MusicGridFragment) fragment).onPageSelected();
		} else if (fragment instanceof RadioListFragment) {
			((RadioListFragment) fragment).onPageSelected();
		} else if (fragment instanceof MoreFragment) {
			((MoreFragment) fragment).onPageSelected();
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		Log.i(this.getClass().getSimpleName(), "Tab selected: " + tab.getText());
		mPager.setCurrentItem(tab.getPosition());
		// the first tab is selected as it is added, before its view exists: finishUpdate selects it
		Fragment fragment = mFragments.get(tab.getPosition());
		if (fragment.getView() != null) {
			pageSelected(fragment);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tapping the tab that is already selected scrolls its page to the top.
		Fragment fragment = mFragments.get(tab.getPosition());
		if (fragment instanceof MusicGridFragment) {
			((MusicGridFragment) fragment).scrollToTop();
		} else if (fragment instanceof RadioListFragment) {
			((RadioListFragment) fragment).scrollToTop();
		} else if (fragment instanceof MoreFragment) {
			((MoreFragment) fragment).scrollToTop();
		}
	}

	/**
	 * Nothing is done when a tab is left; with the offscreen limit, every page stays created.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
