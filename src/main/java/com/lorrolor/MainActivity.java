package com.lorrolor;

import android.app.ActionBar;
import android.content.Context;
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

/**
 * The launcher: one page per tab key in tab1..tab4, then More, shown in a ViewPager with
 * tabs in the action bar. Selecting a tab shows its page and calls its onPageSelected;
 * reselecting it scrolls the page to the top.
 */
public class MainActivity extends AppCompatActivity implements ActionBar.TabListener {

	private static final int[] sTabKeys = { R.string.tab1, R.string.tab2, R.string.tab3, R.string.tab4 };
	// music3, music4, music5
	private static final int[] sOverrideTypes = { R.string.ThirdMusicTabType, R.string.FourthMusicTabType,
			R.string.FifthMusicTabType };
	private static final int[] sOverrideSources = { R.string.ThirdMusicTabSource, R.string.FourthMusicTabSource,
			R.string.FifthMusicTabSource };
	private static final int[] sOverrideTitles = { R.string.tabMusic3, R.string.tabMusic4, R.string.tabMusic5 };

	private ViewPager mPager;
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private List<String> mTitles = new ArrayList<String>();
	/**
	 * True once the first page's onPageSelected has run or will run by itself (a MusicGridFragment
	 * made with bFirstTab true calls it in onCreateView).
	 */
	private boolean bFirstPageSelected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		for (int iKey : sTabKeys) {
			addPage(getString(iKey));
		}
		mFragments.add(new MoreFragment());
		mTitles.add(getString(R.string.tabMore));

		mPager = (ViewPager) findViewById(R.id.pager);
		// Every page is created with the pager, so each fragment's view exists before it is selected.
		mPager.setOffscreenPageLimit(mFragments.size());
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				return mFragments.get(position);
			}

			@Override
			public int getCount() {
				return mFragments.size();
			}

			@Override
			public void finishUpdate(ViewGroup container) {
				super.finishUpdate(container);
				// The pager creates the pages at its first layout: the first page is selected once
				// its view exists.
				if (!bFirstPageSelected && mFragments.get(0).getView() != null) {
					bFirstPageSelected = true;
					pageSelected(mFragments.get(0));
				}
			}
		});
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				getActionBar().setSelectedNavigationItem(position);
			}
		});

		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (String sTitle : mTitles) {
			actionBar.addTab(actionBar.newTab().setText(sTitle).setTabListener(this));
		}

		bindService(MediaPlayerService.createIntent(this), MediaPlayerService.mConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(MediaPlayerService.mConnection);
		super.onDestroy();
	}

	private void addPage(String sKey) {
		if (sKey.equals("music")) {
			if (mFragments.isEmpty()) {
				bFirstPageSelected = true;
				mFragments.add(new MusicGridFragment(true));
			} else {
				mFragments.add(new MusicGridFragment());
			}
			mTitles.add(getString(R.string.tabMusic));
		} else if (sKey.equals("music2")) {
			MusicGridFragment fragment = new MusicGridFragment();
			fragment.setSecondMusicTab(true);
			fragment.setActionBarTitle(getString(R.string.SecondMusicTabName));
			mFragments.add(fragment);
			mTitles.add(getString(R.string.SecondMusicTabName));
		} else if (sKey.equals("music3") || sKey.equals("music4") || sKey.equals("music5")) {
			int iTab = sKey.charAt(5) - '0';
			MusicGridFragment fragment = new MusicGridFragment();
			fragment.setMusicTab(iTab);
			fragment.setMusicTypeOverride(getString(sOverrideTypes[iTab - 3]));
			fragment.setMusicSourceOverride(getString(sOverrideSources[iTab - 3]));
			fragment.setActionBarTitle(getString(sOverrideTitles[iTab - 3]));
			mFragments.add(fragment);
			mTitles.add(getString(sOverrideTitles[iTab - 3]));
		} else if (sKey.equals("radio")) {
			mFragments.add(new RadioListFragment());
			mTitles.add(getString(R.string.tabRadioList));
		} else if (!sKey.equals("")) {
			Log.w(this.getClass().getSimpleName(), "Unknown tab: " + sKey);
		}
	}

	private void pageSelected(Fragment fragment) {
		if (fragment instanceof MusicGridFragment) {
			((MusicGridFragment) fragment).onPageSelected();
		} else if (fragment instanceof RadioListFragment) {
			((RadioListFragment) fragment).onPageSelected();
		} else if (fragment instanceof MoreFragment) {
			((MoreFragment) fragment).onPageSelected();
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
		Log.i(this.getClass().getSimpleName(), "Tab selected: " + tab.getText());
		mPager.setCurrentItem(tab.getPosition());
		Fragment fragment = mFragments.get(tab.getPosition());
		// The first tab is selected while it is added in onCreate, before any view exists; the
		// adapter's finishUpdate then selects the first page.
		if (fragment.getView() != null) {
			pageSelected(fragment);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
		Fragment fragment = mFragments.get(tab.getPosition());
		if (fragment instanceof MusicGridFragment) {
			((MusicGridFragment) fragment).scrollToTop();
		} else if (fragment instanceof RadioListFragment) {
			((RadioListFragment) fragment).scrollToTop();
		} else if (fragment instanceof MoreFragment) {
			((MoreFragment) fragment).scrollToTop();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
	}
}
