/*
 * Shows a grid of tracks or episodes from one configured audio source (SoundCloud, a BlogTalkRadio
 * or other RSS feed, Mixcloud, or one of five AudioMack slots) and opens the player when a cell is
 * tapped. setAcctType picks the source from preferences, resource strings or per-tab overrides.
 * reloadData then either shows the data already cached in the shared FeedAccount singleton or
 * starts an AsyncTask whose onPostExecute passes the result to setTrackItems (JSON tracks) or
 * setFeedItems (RSS item maps); both build a new MusicGridRowAdapter. refresh clears the cache for
 * the current source before reloading, and scrolling to the bottom requests further AudioMack
 * pages, which are appended to the cached array. The feed and login callbacks check isAdded first,
 * because they can arrive after the fragment has left its activity.
 */
package com.lorrolor.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soundcloud.api.Http;
import com.soundcloud.api.Token;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Also acts as the grid's item-click listener and the swipe layout's refresh listener, which route
 * into onItemClick and refresh.
 */
public class MusicGridFragment extends Fragment implements AdapterView.OnItemClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * The grid; every load replaces its adapter with a new one rather than updating the old one.
	 */
	private GridView itemsListView;	
	/**
	 * Connect and read timeout for the Mixcloud request: 20 seconds, which TimeUnit turns into
	 * 20000 ms.
	 */
	private static final int timeoutSeconds = 20;
	private ProgressBar loadingBar;
	/**
	 * Source chosen for this instance by setAcctType or onResume. While it is null, refresh and
	 * reloadData show the Refresh Needed dialog.
	 */
	private FeedAccount.AccountType mFeedType;
	/**
	 * Profile or feed URL matching mFeedType; onItemClick writes it back into FeedAccount before
	 * the player starts.
	 */
	private String mFeedURL;	
	/**
	 * Label passed to the player as the back-button text.
	 */
	private String mBackButton;
	/**
	 * MusicGridRowAdapter creates it lazily from this fragment's activity.
	 */
	private LayoutInflater inflater = null;
	private ImageView albumImage;
	/**
	 * Optional action-bar title applied by onPageSelected; null falls back to the tabMusic string.
	 */
	private String strActionBarTitle = null;
	private Tracker myTracker;
	/**
	 * Selects the second-tab branch of setAcctType, whose source comes from the SecondMusicTab
	 * resource strings instead of preferences.
	 */
	private boolean bSecondMusicTab = false;
	/**
	 * One-based AudioMack page number. refresh resets it to 1 and loadNextFeedPage increments it.
	 * Values above 1 make the loaders restore the scroll position and make DownloadAudioMackTask
	 * append to the cached array.
	 */
	private int iPage = 1;
	/**
	 * Set by DownloadAudioMackTask when a page comes back empty. It stops the scroll listener from
	 * asking for more pages until refresh clears it.
	 */
	private boolean bPageEnd = false;
	/**
	 * Only its emptiness matters: setAcctType checks that it is non-empty and logs it, while the
	 * slot type comes from iTab.
	 */
	private String strMusicTypeOverride = null;
	/**
	 * AudioMack account name for an override tab; it is appended to the AudioMack profile URL.
	 */
	private String strMusicSourceOverride = null;
	/**
	 * When true, onCreateView calls onPageSelected itself, so this instance loads as soon as its
	 * view exists. Other instances load only when onPageSelected is called on them.
	 */
	private boolean bFirstTab = false;
	/**
	 * Override slot number. 0 disables overrides; 3, 4 and 5 select AudioMack slots in
	 * setAcctType; any other non-zero value matches no case and leaves the feed type unchanged.
	 */
	private int iTab = 0;
	/**
	 * Read from the bMusicSlider resource. When true, the adapter inserts two extra cells at
	 * positions 2 and 3 and shifts later items by 2.
	 */
	private boolean bSlider = false;

	// constructors

	public MusicGridFragment() {
	}

	public MusicGridFragment(boolean bFirstTab) {
		super();
		this.bFirstTab = bFirstTab;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The Loading title stays until a loader calls setFeedTitle with the real name.
		View rootView = inflater
				.inflate(R.layout.categories, container, false);
		setFeedTitle(getResources().getString(R.string.loading), rootView);

		// Stores the account id and name from resources in the shared singleton each time the view
		// is created.
		FeedAccount.getInstance().setBVUserID(
				getResources().getString(R.string.userid));
		FeedAccount.getInstance().setBVUsername(
				getResources().getString(R.string.username));

		// Only the first view creation resolves the source here; a recreated view keeps the type
		// picked earlier.
		if (mFeedType == null) {
			setAcctType();
			mBackButton = getResources().getString(R.string.tabMusic);
		}

		// An empty musictitle resource falls back to the app name, which setTrackItems later shows
		// as the feed title.
		String sFeedTitle = getResources().getString(R.string.musictitle);
		if (sFeedTitle.equals("")) {
			sFeedTitle = getResources().getString(R.string.app_name);
		}

		FeedAccount.getInstance().setFeedTitle(sFeedTitle);
		
		String sSlider = getResources().getString(R.string.bMusicSlider);
		
		// Y in any case enables the slider layout; every other value, including empty, disables
		// it.
		bSlider = sSlider.equalsIgnoreCase("Y");	

		Log.v(this.getClass().getSimpleName(), "Feed Type: "
				+ FeedAccount.getInstance().getAcctType());

		itemsListView = (GridView) rootView.findViewById(R.id.gridView);
		loadingBar = (ProgressBar) rootView.findViewById(R.id.listProgressBar);

		// Now find the PullToRefreshLayout to setup
		SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.ptr_layout);

		mPullToRefreshLayout.setOnRefreshListener(this);

		itemsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// load the next page once the last item is fully visible
				if (itemsListView.getAdapter() != null) {

					// The last child is the bottom-most rendered cell; if its bottom is at or
					// above the grid height, it is fully on screen.
					View v = itemsListView.getChildAt(itemsListView
							.getChildCount() - 1);
					// All four must hold: the adapter's last position is visible, that cell
					// exists, it is fully shown, and no empty page has been seen. For example,
					// with 20 cells, a last visible position of 19 and a cell bottom of 950 in a
					// 1000-pixel grid trigger a load.
					if (itemsListView.getLastVisiblePosition() == itemsListView
							.getAdapter().getCount() - 1
							&& v != null
							&& v.getBottom() <= itemsListView.getHeight()
							&& !bPageEnd) {
						Log.i(this.getClass().getSimpleName(),
								"Load Next Set of Data");

						// Only AudioMack sources page; for other types loadNextFeedPage does
						// nothing.
						loadNextFeedPage();
					}
				}

			}
		});
		
		// The cast requires the application object to be an AnalyticsApplication; onPageSelected
		// uses the tracker obtained here.
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		myTracker = application.getDefaultTracker();

		// Must come after myTracker is set, because onPageSelected sends analytics hits.
		if (bFirstTab) {
			onPageSelected();
		}

		return rootView;
	}

	/**
	 * Moves to the next AudioMack page for the current slot (1 to 5) and fetches it. The response
	 * is merged into the cached array by DownloadAudioMackTask.
	 */
	private void loadNextFeedPage() {

		// The cases differ only in which account slot builds the URL. The page number is bumped
		// before the request, so getAudioMackTracksURL receives the new page.
		switch (mFeedType) {
		case AT_AUDIOMACK:
			// Starting from page 1, the first bottom scroll requests page 2. If that request
			// fails, DownloadAudioMackTask's onPostExecute steps iPage back to 1.
			iPage++;
			loadingBar.setVisibility(View.VISIBLE);
			new DownloadAudioMackTask(this)
					.execute(FeedAccount
							.getInstance()
							.getAudioMackTracksURL(
									FeedAccount.getInstance().getAudiomack(),
									iPage));
			break;
		case AT_AUDIOMACK2:
			iPage++;
			loadingBar.setVisibility(View.VISIBLE);
			new DownloadAudioMackTask(this)
					.execute(FeedAccount
							.getInstance()
							.getAudioMackTracksURL(
									FeedAccount.getInstance().getAudiomack2(),
									iPage));
			break;
		case AT_AUDIOMACK3:
			iPage++;
			loadingBar.setVisibility(View.VISIBLE);
			new DownloadAudioMackTask(this)
					.execute(FeedAccount
							.getInstance()
							.getAudioMackTracksURL(
									FeedAccount.getInstance().getAudiomack3(),
									iPage));
			break;
		case AT_AUDIOMACK4:
			iPage++;
			loadingBar.setVisibility(View.VISIBLE);
			new DownloadAudioMackTask(this)
					.execute(FeedAccount
							.getInstance()
							.getAudioMackTracksURL(
									FeedAccount.getInstance().getAudiomack4(),
									iPage));
			break;
		case AT_AUDIOMACK5:
			iPage++;
			loadingBar.setVisibility(View.VISIBLE);
			new DownloadAudioMackTask(this)
					.execute(FeedAccount
							.getInstance()
							.getAudioMackTracksURL(
									FeedAccount.getInstance().getAudiomack5(),
									iPage));
			break;
		// Other feed types have no paging.
		default:
			break;
		}
	}

	/**
	 * Sets the action-bar title, re-resolves the source, reloads the grid, and records one
	 * analytics screen view and one event.
	 */
	public void onPageSelected() {

		Log.i(this.getClass().getSimpleName(),
				"onPageSelected: " + this.getClass().getCanonicalName());		

		if (strActionBarTitle != null) {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
					strActionBarTitle);
		} else {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
					getResources().getString(R.string.tabMusic));
		}

		// Runs on every selection so that the singleton's account type points at this instance's
		// source again before reloadData reads it.
		setAcctType();
		
		// Skips loading when FeedAccount still has no account type.
		if (FeedAccount.getInstance().getAcctType() != null) {
			reloadData();
		}
		
		// Each selection sends one screen view under the app name and one event whose action is
		// Music.
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
		myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name))
				.setAction("Music").setLabel(null).build());
	}

	/**
	 * Chooses the source in three tiers. An override slot wins when iTab is non-zero and both
	 * override strings are non-empty; otherwise the primary tab uses OWNER_AUDIOSOURCE when
	 * bSecondMusicTab is false; otherwise the second tab uses resource strings. A matching branch
	 * sets mFeedType, mFeedURL and the matching FeedAccount values.
	 */
	private void setAcctType() {

		// Each account name defaults to empty when its preference is missing.
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this.getActivity());
		String sSoundCloud = preferences.getString("OWNER_SOUNDCLOUD", "");
		Log.v(this.getClass().getSimpleName(), "Soundcloud: " + sSoundCloud);
		String sBlogTalk = preferences.getString("OWNER_BLOGTALK", "");
		Log.v(this.getClass().getSimpleName(), "BlogTalkRadio: " + sBlogTalk);
		String sMusicFeed = preferences.getString("OWNER_MUSICFEED", "");
		Log.v(this.getClass().getSimpleName(), "Music Feed: " + sMusicFeed);
		String sMixcloud = preferences.getString("OWNER_MIXCLOUD", "");
		Log.v(this.getClass().getSimpleName(), "Mixcloud: " + sMixcloud);
		String sAudioMack = preferences.getString("OWNER_AUDIOMACK", "");
		Log.v(this.getClass().getSimpleName(), "Audio Mack: " + sAudioMack);
		String sAudioSource = preferences.getString("OWNER_AUDIOSOURCE", "");
		Log.v(this.getClass().getSimpleName(), "Audio Source: "
				+ sAudioSource);		

		// The override strings are read only when iTab is non-zero, so a tab using overrides must
		// set both of them before this runs.
		if (iTab != 0 && !strMusicTypeOverride.equalsIgnoreCase("") && !strMusicSourceOverride.equalsIgnoreCase("")) {
			Log.i(this.getClass().getSimpleName(), "Override Music Tab #: " + iTab);
			Log.i(this.getClass().getSimpleName(), "Override Music Tab: " + strMusicTypeOverride);
			Log.i(this.getClass().getSimpleName(), "Override Music Tab Source: " + strMusicSourceOverride);
			
			// Slots 3 to 5 each keep their own account name in FeedAccount, so the page loaders
			// can rebuild their URL.
			switch(iTab) {
			
			case 3:
				mFeedType = FeedAccount.AccountType.AT_AUDIOMACK3;
				mFeedURL = "http://audiomack.com/" + strMusicSourceOverride;
				FeedAccount.getInstance().setAcctType(
						FeedAccount.AccountType.AT_AUDIOMACK3);
				FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
				FeedAccount.getInstance().setAudioMack3(strMusicSourceOverride);
				
				mBackButton = getResources().getString(R.string.tabMusic3);				
				break;
			case 4:
				mFeedType = FeedAccount.AccountType.AT_AUDIOMACK4;
				mFeedURL = "http://audiomack.com/" + strMusicSourceOverride;
				FeedAccount.getInstance().setAcctType(
						FeedAccount.AccountType.AT_AUDIOMACK4);
				FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
				FeedAccount.getInstance().setAudioMack4(strMusicSourceOverride);
				
				mBackButton = getResources().getString(R.string.tabMusic4);				
				break;
			case 5:
				mFeedType = FeedAccount.AccountType.AT_AUDIOMACK5;
				mFeedURL = "http://audiomack.com/" + strMusicSourceOverride;
				FeedAccount.getInstance().setAcctType(
						FeedAccount.AccountType.AT_AUDIOMACK5);
				FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
				FeedAccount.getInstance().setAudioMack5(strMusicSourceOverride);
				
				mBackButton = getResources().getString(R.string.tabMusic5);				
				break;
			default:
					break;
			}			
			
		} else if (!bSecondMusicTab) {
			
			// OWNER_AUDIOSOURCE is a numeric code: 2 is BlogTalkRadio, 3 a raw RSS URL, 4
			// Mixcloud, 5 keep the current source, and 6 AudioMack. 1, empty or any other value
			// selects SoundCloud.
			switch (sAudioSource) {
			
				case "2":
					mFeedType = FeedAccount.AccountType.AT_BLOGTALK;
					mFeedURL = "http://www.blogtalkradio.com/" + sBlogTalk
							+ ".rss";
					break;
				case "3":
					mFeedType = FeedAccount.AccountType.AT_MUSICFEED;
					mFeedURL = sMusicFeed;
					break;
				case "4":
					// Mixcloud's cloudcasts endpoint for the account, fetched later by
					// DownloadMixcloudTask.
					mFeedType = FeedAccount.AccountType.AT_MIXCLOUD;
					mFeedURL = "https://api.mixcloud.com/" + sMixcloud
							+ "/cloudcasts/";
					break;
				case "5":
					// keep the current feed type and URL
					break;
				case "6":
					mFeedType = FeedAccount.AccountType.AT_AUDIOMACK;
					mFeedURL = "http://audiomack.com/" + sAudioMack;
					FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
					FeedAccount.getInstance().setAudioMack(sAudioMack);
					break;
				case "1":
				default:
						// A missing OWNER_AUDIOSOURCE preference reads as empty and lands here.
						mFeedType = FeedAccount.AccountType.AT_SOUNDCLOUD;
						mFeedURL = "http://soundcloud.com/" + sSoundCloud;
						FeedAccount.getInstance().setScTrackListURL(mFeedURL);					
						break;
			}			

			// Written for every primary choice, including code 5, so FeedAccount mirrors whatever
			// this instance now holds.
			FeedAccount.getInstance().setAcctType(mFeedType);
			FeedAccount.getInstance().setFeedURL(mFeedURL);

		} else {

			// Second-tab type and source come from resources, not preferences. Only the audiomack
			// type uses the source string; the other types reuse the owner's preference accounts.
			// If no branch matches, mFeedType keeps its previous value.
			String sExtraAcctType = getActivity().getResources().getString(
					R.string.SecondMusicTabType);
			Log.i(this.getClass().getSimpleName(), "Second Music Tab: "
					+ sExtraAcctType);
			
			String sExtraAcctSource = getActivity().getResources().getString(
					R.string.SecondMusicTabSource);
			Log.i(this.getClass().getSimpleName(), "Second Music Tab Source: "
					+ sExtraAcctSource);

			// Locally this tab loads as SoundCloud, while FeedAccount records the account type
			// AT_MUSICFEED2.
			if (sExtraAcctType.equals("soundcloud") && !sSoundCloud.equalsIgnoreCase("")) {
				mFeedType = FeedAccount.AccountType.AT_SOUNDCLOUD;
				mFeedURL = "http://soundcloud.com/" + sSoundCloud;
				
				FeedAccount.getInstance().setAcctType(
						FeedAccount.AccountType.AT_MUSICFEED2);
				FeedAccount.getInstance().setScTrackListURL(mFeedURL);
				mBackButton = getResources().getString(R.string.SecondMusicTabName);
			} else if (sExtraAcctType.equals("audiomack") && !sExtraAcctSource.equalsIgnoreCase("")) {
				mFeedType = FeedAccount.AccountType.AT_AUDIOMACK2;
				mFeedURL = "http://audiomack.com/" + sExtraAcctSource;
				FeedAccount.getInstance().setAcctType(
						FeedAccount.AccountType.AT_AUDIOMACK2);
				FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
				FeedAccount.getInstance().setAudioMack2(sExtraAcctSource);
				
				mBackButton = getResources().getString(R.string.SecondMusicTabName);
			} else if (sExtraAcctType.equals("audiomack") && !sAudioMack.equalsIgnoreCase("")) {
				mFeedType = FeedAccount.AccountType.AT_AUDIOMACK;
				mFeedURL = "http://audiomack.com/" + sAudioMack;
				FeedAccount.getInstance().setAcctType(
						FeedAccount.AccountType.AT_AUDIOMACK);
				FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
				FeedAccount.getInstance().setAudioMack(sAudioMack);
				
				mBackButton = getResources().getString(R.string.SecondMusicTabName);
			} else if (sExtraAcctType.equals("blogtalkradio") && !sBlogTalk.equalsIgnoreCase("")) {
				// BlogTalkRadio and plain-feed second tabs share AT_MUSICFEED2 and store their URL
				// as FeedURL2, kept apart from the primary feed URL.
				mFeedType = FeedAccount.AccountType.AT_MUSICFEED2;
				mFeedURL = "http://www.blogtalkradio.com/" + sBlogTalk
						+ ".rss";
				
				FeedAccount.getInstance().setAcctType(
						FeedAccount.AccountType.AT_MUSICFEED2);
				FeedAccount.getInstance().setFeedURL2(mFeedURL);
								
				mBackButton = getResources().getString(R.string.SecondMusicTabName);

				Log.v(this.getClass().getSimpleName(), "Override Feed: "
						+ mFeedURL);
			}

			else if (sExtraAcctType.equals("musicfeed") && !sMusicFeed.equalsIgnoreCase("")) {
				mFeedType = FeedAccount.AccountType.AT_MUSICFEED2;
				mFeedURL = sMusicFeed;
				FeedAccount.getInstance().setAcctType(
						FeedAccount.AccountType.AT_MUSICFEED2);
				FeedAccount.getInstance().setFeedURL2(mFeedURL);
				
				mBackButton = getResources().getString(R.string.SecondMusicTabName);
				Log.v(this.getClass().getSimpleName(), "Override Feed: "
						+ mFeedURL);
			}
		}
	}

	/**
	 * Click-handler form of refresh; the view argument is ignored.
	 */
	public void refresh(View v) {
		refresh();
	}

	/**
	 * Forces a fresh download. It resets paging, clears the cached data for the current source so
	 * reloadData cannot reuse it, shows both loading indicators and reloads.
	 */
	public void refresh() {

		iPage = 1;
		bPageEnd = false;

		// A missing type in either place means no source has been resolved yet.
		if (FeedAccount.getInstance().getAcctType() == null || mFeedType == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this
					.getActivity());
			builder.setTitle("Refresh Needed");
			builder.setMessage("Please click Refresh on the Main Tab and try again.");
			builder.setPositiveButton("OK", null);
			builder.show();
		} else {

			if (mFeedType == FeedAccount.AccountType.AT_MUSICFEED) {
				FeedAccount.getInstance().setFeedItems(null);
			}

			switch (mFeedType) {
			case AT_SOUNDCLOUD:
				FeedAccount.getInstance().setScTrackArray(null);
				break;
			case AT_BLOGTALK:
				FeedAccount.getInstance().setFeedItems(null);
				break;
			case AT_MUSICFEED:
				FeedAccount.getInstance().setFeedItems(null);
				break;
			// The second tab's cache depends on its resource type: SoundCloud tracks, or otherwise
			// the second RSS list.
			case AT_MUSICFEED2:
				
				if (getActivity().getResources().getString(R.string.SecondMusicTabType).equalsIgnoreCase("soundcloud")) {
					FeedAccount.getInstance().setScTrackArray(null);
				} else {
					FeedAccount.getInstance().setFeedItems2(null);
				}
								
				break;
			case AT_MIXCLOUD:
				FeedAccount.getInstance().setMcTrackArray(null);
				break;
			case AT_AUDIOMACK:
				FeedAccount.getInstance().setAmTrackArray(null);
				break;
			case AT_AUDIOMACK2:
				FeedAccount.getInstance().setAmTrackArray2(null);
				break;
			case AT_AUDIOMACK3:
				FeedAccount.getInstance().setAmTrackArray3(null);
				break;
			case AT_AUDIOMACK4:
				FeedAccount.getInstance().setAmTrackArray4(null);
				break;
			case AT_AUDIOMACK5:
				FeedAccount.getInstance().setAmTrackArray5(null);
				break;
			default:
				break;			
			}			

			// The try keeps a missing view or loading bar from stopping the reload.
			try {

				if (this.getView() != null) {
					SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) this
							.getView().findViewById(R.id.ptr_layout);
					mPullToRefreshLayout.setRefreshing(true);
				}

				loadingBar.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}

			reloadData();
			
			// Runs after reloadData, which only starts asynchronous work, so the header date is
			// cleared before any new data arrives.
			FeedAccount.setHeaderDate("");			
		}
	}

	/**
	 * When the shared FeedAccount has no type, picks the first account that is neither empty nor
	 * undefined, checking SoundCloud, BlogTalkRadio, the music feed and AudioMack in that order,
	 * and reloads.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (FeedAccount.getInstance().getAcctType() == null) {

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this.getActivity());
			String sSoundCloud = preferences.getString("OWNER_SOUNDCLOUD", "");
			Log.v(this.getClass().getSimpleName(), "Soundcloud: " + sSoundCloud);
			String sBlogTalk = preferences.getString("OWNER_BLOGTALK", "");
			Log.v(this.getClass().getSimpleName(), "BlogTalkRadio: " + sBlogTalk);
			String sMusicFeed = preferences.getString("OWNER_MUSICFEED", "");
			Log.v(this.getClass().getSimpleName(), "Music Feed: " + sMusicFeed);
			String sMixcloud = preferences.getString("OWNER_MIXCLOUD", "");
			Log.v(this.getClass().getSimpleName(), "Mixcloud: " + sMixcloud);
			String sAudioMack = preferences.getString("OWNER_AUDIOMACK", "");
			Log.v(this.getClass().getSimpleName(), "Audio Mack: " + sAudioMack);
			String sAudioSource = preferences.getString("OWNER_AUDIOSOURCE", "");
			Log.v(this.getClass().getSimpleName(), "Audio Source: "
					+ sAudioSource);

			// For example, an empty SoundCloud account with BlogTalk set to a show name selects
			// that show's RSS feed. The literal string undefined counts as unset.
			if (sSoundCloud != null && !sSoundCloud.equals("") && !sSoundCloud.equals("undefined")) {
				mFeedType = FeedAccount.AccountType.AT_SOUNDCLOUD;
				mFeedURL = "http://soundcloud.com/" + sSoundCloud;
				
				FeedAccount.getInstance().setAcctType(mFeedType);
				FeedAccount.getInstance().setScTrackListURL(mFeedURL);
				
				reloadData();
			} else if (sBlogTalk != null && !sBlogTalk.equals("") && !sBlogTalk.equals("undefined")) {
				mFeedType = FeedAccount.AccountType.AT_BLOGTALK;
				mFeedURL = "http://www.blogtalkradio.com/" + sBlogTalk
						+ ".rss";

				FeedAccount.getInstance().setAcctType(mFeedType);
				FeedAccount.getInstance().setFeedURL(mFeedURL);
				
				reloadData();

			} else if (sMusicFeed != null && !sMusicFeed.equals("") && !sMusicFeed.equals("undefined")) {
				mFeedType = FeedAccount.AccountType.AT_MUSICFEED;
				mFeedURL = sMusicFeed;

				FeedAccount.getInstance().setAcctType(mFeedType);
				FeedAccount.getInstance().setFeedURL(mFeedURL);
				
				reloadData();

			} else if (sAudioMack != null && !sAudioMack.equals("") && !sAudioMack.equals("undefined")) {
				// reloadData switches on mFeedType, so setting the type and the slot-1 AudioMack
				// account here is enough for it to load.
				mFeedType = FeedAccount.AccountType.AT_AUDIOMACK;				
				mFeedURL = "http://audiomack.com/" + sAudioMack;

				FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
				FeedAccount.getInstance().setAudioMack(sAudioMack);
				
				reloadData();
			}
		}
	}

	/**
	 * Hides only the bottom progress bar and leaves the swipe indicator as it is. It is used when
	 * an AudioMack page returns nothing.
	 */
	private void hideLoadingInd() {

		if (loadingBar != null) {
			try {
				loadingBar.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The swipe-down gesture runs the same full refresh.
	 */
	@Override
	public void onRefresh() {
		refresh();

	}

	/**
	 * Shows the data FeedAccount holds for the current source. If there is none, it starts the
	 * matching download task and shows the progress bar, and that task's onPostExecute later
	 * passes the result to setTrackItems or setFeedItems. No connection or a missing type shows a
	 * dialog instead.
	 */
	public void reloadData() {

		Log.v(this.getClass().getSimpleName(), "reloadData()");

		// Checked first, so when offline no task starts and the grid is left as it was.
		if (!FeedAccount.getInstance().isNetworkConnected()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this
					.getActivity());
			builder.setTitle("Error");
			builder.setMessage("There was a network error loading the content. Please try again later.");
			builder.setPositiveButton("OK", null);
			builder.show();
		} else if (mFeedType == null) {
			// A tab whose source is empty has no feed type: ask for a refresh, as the default
			// branch below does.
			new AlertDialog.Builder(this.getActivity()).setTitle("Refresh Needed")
					.setMessage("Please click Refresh on the Main Tab and try again.")
					.setPositiveButton("OK", null).show();
		} else {

			switch (mFeedType) {
			case AT_SOUNDCLOUD:

				// SoundCloud needs a token; an existing token skips login and goes straight to the
				// profile lookup in loginFinished.
				if (FeedAccount.getInstance().getScTrackArray() == null) {

					if (FeedAccount.getInstance().getScToken() != null) {
						loginFinished(FeedAccount.getInstance().getScToken());
						loadingBar.setVisibility(View.VISIBLE);
					} else {
						new LoginSoundCloudTask(this).execute();

						loadingBar.setVisibility(View.VISIBLE);
					}

				} else {
					setTrackItems(FeedAccount.getInstance().getScTrackArray());
				}
				break;
			case AT_BLOGTALK:

				// BlogTalkRadio and plain RSS feeds share one cache and one URL in FeedAccount,
				// both filled through DownloadRSSTask.
				if (FeedAccount.getInstance().getFeedItems() == null) {

					Log.v(this.getClass().getSimpleName(),
							"BlogTalkRadio Feed URL: "
									+ FeedAccount.getInstance().getFeedURL());
					new DownloadRSSTask(this).execute(FeedAccount
							.getInstance().getFeedURL());

					loadingBar.setVisibility(View.VISIBLE);
				} else {
					setFeedItems(FeedAccount.getInstance().getFeedItems(), FeedAccount.getInstance().getFeedImageURL(), mFeedType);
				}
				break;
			case AT_MUSICFEED:

				if (FeedAccount.getInstance().getFeedItems() == null) {

					Log.v(this.getClass().getSimpleName(), "Music Feed URL: "
							+ FeedAccount.getInstance().getFeedURL());
					new DownloadRSSTask(this).execute(FeedAccount
							.getInstance().getFeedURL());

					loadingBar.setVisibility(View.VISIBLE);
				} else {
					setFeedItems(FeedAccount.getInstance().getFeedItems(), FeedAccount.getInstance().getFeedImageURL(), mFeedType);
				}
				break;
			case AT_MUSICFEED2:
				
				// For the second tab, the resource type decides between the SoundCloud track path
				// and the second RSS list.
				if (getActivity().getResources().getString(R.string.SecondMusicTabType).equalsIgnoreCase("soundcloud")) {
					
					if (FeedAccount.getInstance().getScTrackArray() == null) {

						if (FeedAccount.getInstance().getScToken() != null) {
							loginFinished(FeedAccount.getInstance().getScToken());
							loadingBar.setVisibility(View.VISIBLE);
						} else {
							new LoginSoundCloudTask(this).execute();

							loadingBar.setVisibility(View.VISIBLE);
						}

					} else {
						setTrackItems(FeedAccount.getInstance().getScTrackArray());
					}
					
				} else {
				
					if (FeedAccount.getInstance().getFeedItems2() == null) {
	
						Log.v(this.getClass().getSimpleName(), "Music Feed URL: "
								+ FeedAccount.getInstance().getFeedURL2());
						new DownloadRSSTask(this).execute(FeedAccount
								.getInstance().getFeedURL2());
	
						loadingBar.setVisibility(View.VISIBLE);
					} else {
						setFeedItems(FeedAccount.getInstance().getFeedItems2(), FeedAccount.getInstance().getFeedImageURL(), mFeedType);
					}
				}
				break;
			case AT_MIXCLOUD:

				// Mixcloud reads the general FeedURL, which setAcctType set to the cloudcasts
				// endpoint.
				if (FeedAccount.getInstance().getMcTrackArray() == null) {
					new DownloadMixcloudTask(this).execute(FeedAccount
							.getInstance().getFeedURL());

					loadingBar.setVisibility(View.VISIBLE);
				} else {
					setTrackItems(FeedAccount.getInstance().getMcTrackArray());
				}
				break;
			case AT_AUDIOMACK:

				// Requests the current iPage. After refresh that is page 1, so the first download
				// replaces the cache instead of appending to it.
				if (FeedAccount.getInstance().getAmTrackArray() == null) {
					new DownloadAudioMackTask(this)
							.execute(FeedAccount
									.getInstance()
									.getAudioMackTracksURL(
											FeedAccount.getInstance()
													.getAudiomack(), iPage));

					loadingBar.setVisibility(View.VISIBLE);
				} else {
					setTrackItems(FeedAccount.getInstance().getAmTrackArray());
				}
				break;
			case AT_AUDIOMACK2:

				if (FeedAccount.getInstance().getAmTrackArray2() == null) {
					new DownloadAudioMackTask(this)
							.execute(FeedAccount
									.getInstance()
									.getAudioMackTracksURL(
											FeedAccount.getInstance()
													.getAudiomack2(), iPage));

					loadingBar.setVisibility(View.VISIBLE);
				} else {
					setTrackItems(FeedAccount.getInstance().getAmTrackArray2());
				}
				break;
			case AT_AUDIOMACK3:

				if (FeedAccount.getInstance().getAmTrackArray3() == null) {
					new DownloadAudioMackTask(this)
							.execute(FeedAccount
									.getInstance()
									.getAudioMackTracksURL(
											FeedAccount.getInstance()
													.getAudiomack3(), iPage));

					loadingBar.setVisibility(View.VISIBLE);
				} else {
					setTrackItems(FeedAccount.getInstance().getAmTrackArray3());
				}
				break;
			case AT_AUDIOMACK4:

				if (FeedAccount.getInstance().getAmTrackArray4() == null) {
					new DownloadAudioMackTask(this)
							.execute(FeedAccount
									.getInstance()
									.getAudioMackTracksURL(
											FeedAccount.getInstance()
													.getAudiomack4(), iPage));

					loadingBar.setVisibility(View.VISIBLE);
				} else {
					setTrackItems(FeedAccount.getInstance().getAmTrackArray4());
				}
				break;
			case AT_AUDIOMACK5:

				if (FeedAccount.getInstance().getAmTrackArray5() == null) {
					new DownloadAudioMackTask(this)
							.execute(FeedAccount
									.getInstance()
									.getAudioMackTracksURL(
											FeedAccount.getInstance()
													.getAudiomack5(), iPage));

					loadingBar.setVisibility(View.VISIBLE);
				} else {
					setTrackItems(FeedAccount.getInstance().getAmTrackArray5());
				}
				break;				
			// Reached for a type with no loader.
			default:
				AlertDialog.Builder builder = new AlertDialog.Builder(this
						.getActivity());
				builder.setTitle("Refresh Needed");
				builder.setMessage("Please click Refresh on the Main Tab and try again.");
				builder.setPositiveButton("OK", null);
				builder.show();
				break;
			}
		}
	}

	public void scrollToTop() {
		// Does nothing before the view is created.
		if (itemsListView != null) {
			itemsListView.smoothScrollToPosition(0);
		}
	}

	public void setFeedTitle(String t, View tView) {
		// A null view is ignored, so callers may pass getView() without checking it.
		if (tView != null) {
			((TextView) tView.findViewById(R.id.feedTitleTextView)).setText(t);
		}
	}

	/**
	 * Continues a SoundCloud load after login. A null token shows an empty grid and stops both
	 * indicators. Otherwise it resolves the profile URL to a numeric user id and then requests
	 * that user's tracks, each step in its own AsyncTask, ending in setTrackItems.
	 */
	public void loginFinished(Token scToken) {
		
		if (scToken == null) {
			// An empty title array still yields one cell, because getCount reports at least 1.
			MusicGridRowAdapter adapter = new MusicGridRowAdapter(this,
					new String[0], null, null);
			itemsListView.setAdapter(adapter);
			itemsListView.setOnItemClickListener(this);

			loadingBar.setVisibility(View.INVISIBLE);
			
			SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) this
					.getView().findViewById(R.id.ptr_layout);
			mPullToRefreshLayout.setRefreshing(false);
			
		} else {

			// users/id/tracks

			SoundCloudAPIResolveTask.SoundCloudAPIResolveDelegate delegate = new SoundCloudAPIResolveTask.SoundCloudAPIResolveDelegate() {

				@Override
				public void resolveResult(long idNum) {
					// the user may have left while this loaded
					if (!isAdded()) {
						return;
					}

					// A non-positive id means the profile could not be resolved to a user.
					if (idNum <= 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MusicGridFragment.this.getActivity());
						builder.setTitle("Error");
						builder.setMessage("Failed to retrieve user ID. Please try again later.");
						builder.setPositiveButton("OK", null);
						builder.show();

						loadingBar.setVisibility(View.INVISIBLE);

						SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) MusicGridFragment.this
								.getView().findViewById(R.id.ptr_layout);
						mPullToRefreshLayout.setRefreshing(false);
					} else {

						SoundCloudAPITask.SoundCloudAPIDelegate requestDelegate = new SoundCloudAPITask.SoundCloudAPIDelegate() {

							@Override
							public void requestResult(String json) {
								if (!isAdded()) {
									return;
								}
								try {
									// The tracks endpoint must answer with a bare JSON array;
									// anything else raises JSONException and goes to the error
									// path.
									JSONArray trackArray = new JSONArray(json);
									setTrackItems(trackArray);
								} catch (JSONException e) {
									requestError(e);
								}
							}

							@Override
							public void requestError(Exception e) {
								if (!isAdded()) {
									return;
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(
										MusicGridFragment.this.getActivity());
								builder.setTitle("Error");
								builder.setMessage("Failed to retrieve tracks. Please try again later.");
								builder.setPositiveButton("OK", null);
								builder.show();

								loadingBar.setVisibility(View.INVISIBLE);

								SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) MusicGridFragment.this
										.getView().findViewById(
												R.id.ptr_layout);
								mPullToRefreshLayout.setRefreshing(false);
							}
						};

						// The limit comes from the soundcloud_limit resource; for id 123 and a
						// limit of 50 the path is /users/123/tracks?limit=50.
						SoundCloudAPITask soundCloudTask = new SoundCloudAPITask(
								"/users/"
										+ idNum
										+ "/tracks?limit="
										+ getResources()
												.getString(
														R.string.soundcloud_limit),
								requestDelegate);
						soundCloudTask.execute();
					}
				}

				@Override
				public void resolveError(Exception e) {

					// resolveError is called from the resolve task's background thread, so the
					// dialog and the progress-bar update are posted to the main looper.
					Handler mainHandler = new Handler(Looper.getMainLooper());

					Runnable myRunnable = new Runnable() {
						@Override
						public void run() {
							if (!isAdded()) {
								return;
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(
									MusicGridFragment.this.getActivity());
							builder.setTitle("Error");
							builder.setMessage("Failed to retrieve tracks. Please try again later.");
							builder.setPositiveButton("OK", null);
							builder.show();

							loadingBar.setVisibility(View.INVISIBLE);
						}
					};
					mainHandler.post(myRunnable);
				}
			};

			SoundCloudAPIResolveTask soundCloudResolveTask = new SoundCloudAPIResolveTask(
					delegate);
			// Resolves the profile URL that setAcctType or onResume stored, on a background
			// thread.
			soundCloudResolveTask.execute(FeedAccount.getInstance()
					.getScTrackListURL());
			loadingBar.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Shows a JSON track array in the grid and then caches it under the current feed type. A null
	 * array shows an error. Any entry missing "title" aborts the whole list and shows the error
	 * dialog; an entry without "artist_name" shows no artist.
	 */
	public void setTrackItems(JSONArray trackArray) {

		if (trackArray == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this
					.getActivity());
			builder.setTitle("Error");
			builder.setMessage("Failed to retrieve tracks. Please try again later.");
			builder.setPositiveButton("OK", null);

			builder.show();

			if (loadingBar != null) {
				loadingBar.setVisibility(View.INVISIBLE);
			}

			if (this.getView() != null) {
				SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) this
						.getView().findViewById(R.id.ptr_layout);
				mPullToRefreshLayout.setRefreshing(false);
			}
		} else {

			setFeedTitle
				(FeedAccount.getInstance().getFeedTitle(), getView());

			// Parallel arrays with one slot per track, handed to MusicGridRowAdapter by index.
			int numItems = trackArray.length();
			String[] titleArray = new String[numItems];
			String[] imageURLArray = new String[numItems];
			String[] timeTextArray = new String[numItems];			
			String[] artistTextArray = new String[numItems];
			

			for (int i = 0; i < numItems; i++) {

				try {

					JSONObject track = trackArray.getJSONObject(i);
					titleArray[i] = track.getString("title");					
					artistTextArray[i] = track.optString("artist_name");	
					
					// Without artwork the slot stays null and the cell starts no image download.
					if(track.has("artwork_url")) {
						imageURLArray[i] = track.getString("artwork_url");					
					}

					try {

						// duration is in milliseconds: 245000 gives 245 seconds, that is 4 minutes
						// and 5 seconds, shown as 4:05. A missing duration loses only the time
						// text.
						int duration = track.getInt("duration");
						long seconds = (duration / 1000) % 60;
						long minutes = ((duration / 1000) / 60);

						timeTextArray[i] = minutes
								+ ":"
								+ ((seconds < 10) ? "0" + seconds
										: seconds);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} catch (JSONException e) {

					e.printStackTrace();

					AlertDialog.Builder builder = new AlertDialog.Builder(this
							.getActivity());
					builder.setTitle("Error");
					builder.setMessage("Failed to retrieve tracks. Please try again later.");
					builder.setPositiveButton("OK", null);

					builder.show();

					loadingBar.setVisibility(View.INVISIBLE);
					SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) this
							.getView().findViewById(R.id.ptr_layout);
					mPullToRefreshLayout.setRefreshing(false);

					return;
				}				
			}

			// The scroll state is captured before the adapter is swapped, so that an appended page
			// can restore it.
			Parcelable state = itemsListView.onSaveInstanceState();
			MusicGridRowAdapter adapter = new MusicGridRowAdapter(this,
					titleArray, imageURLArray, artistTextArray);
			itemsListView.setAdapter(adapter);
			itemsListView.setOnItemClickListener(this);

			if (iPage > 1) {
				// keep the previous scroll position
				itemsListView.onRestoreInstanceState(state);
			}

			if (loadingBar != null) {
				loadingBar.setVisibility(View.INVISIBLE);
			}

			if (this.getView() != null) {
				SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) this
						.getView().findViewById(R.id.ptr_layout);
				mPullToRefreshLayout.setRefreshing(false);
			}
			
			// Cached only after display, so a list aborted by a bad entry leaves the previous
			// cache untouched. Feed types not listed here are not cached by this method.
			switch (mFeedType) {
			case AT_SOUNDCLOUD:
				FeedAccount.getInstance().setScTrackArray(trackArray);
				break;
			case AT_MIXCLOUD:
				FeedAccount.getInstance().setMcTrackArray(trackArray);
				break;
			case AT_AUDIOMACK:
				FeedAccount.getInstance().setAmTrackArray(trackArray);
				break;
			case AT_AUDIOMACK2:
				FeedAccount.getInstance().setAmTrackArray2(trackArray);
				break;
			case AT_AUDIOMACK3:
				FeedAccount.getInstance().setAmTrackArray3(trackArray);
				break;
			case AT_AUDIOMACK4:
				FeedAccount.getInstance().setAmTrackArray4(trackArray);
				break;
			case AT_AUDIOMACK5:
				FeedAccount.getInstance().setAmTrackArray5(trackArray);
				break;				
			default:
				break;			
			}			
		}
	}

	/**
	 * Shows RSS items and caches them with the feed image URL: under the second list for
	 * AT_MUSICFEED2, under the primary list otherwise. A null list, which DownloadRSSTask returns
	 * on any failure, shows a network error dialog.
	 */
	public void setFeedItems(List<Map<String, String>> items, String feedImageURL, FeedAccount.AccountType feedType) {

		if (items != null) {
			if (feedType == FeedAccount.AccountType.AT_MUSICFEED2) {
				FeedAccount.getInstance().setFeedItems2(items);
				FeedAccount.getInstance().setFeedImageURL(feedImageURL);
			} else {
				FeedAccount.getInstance().setFeedItems(items);
				FeedAccount.getInstance().setFeedImageURL(feedImageURL);
			}

			int numItems = items.size();
			String[] titleArray = new String[numItems];
			String[] imageURLArray = new String[numItems];
			String[] timeTextArray = new String[numItems];
			

			Map<String, String> item;
			SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");

			for (int i = 0; i < numItems; i++) {
				item = items.get(i);
				titleArray[i] = item.get("title");

				// Item attributes are stored as tag:attribute, so this is the href attribute of
				// the item's itunes:image tag.
				String sImageTemp = item.get("itunes:image:href");

				// can be missing
				if (sImageTemp == null) {
					sImageTemp = feedImageURL;
				}

				if (sImageTemp != null) {
					
					// Rewrites a 1400x1400 size token in the URL to 320x240; URLs without that
					// token are unchanged.
					sImageTemp = sImageTemp.replace("1400x1400", "320x240");
					imageURLArray[i] = sImageTemp;
				}
				
				try {
					String duration = item.get("itunes:duration");

					if (duration != null) {

						// Feed URLs containing podomatic or spreaker read the duration as plain
						// seconds: 185 gives 3 minutes and 5 seconds, shown as 3:05. A non-integer
						// such as 185.5 fails parseInt, and the catch leaves the time empty.
						if (FeedAccount.getInstance().getFeedURL().contains("podomatic") || FeedAccount.getInstance().getFeedURL().contains("spreaker")) {

							int iMins = Integer.parseInt(duration);
							iMins = iMins / 60;

							float fSec = Float.parseFloat(duration);
							fSec = fSec - (iMins * 60);
							fSec = Math.round(fSec);

							timeTextArray[i] = iMins
									+ ":"
									+ ((fSec < 10) ? "0" + (int) fSec
											: (int) fSec);
						} else {

							// Other feeds are parsed as HH:mm:ss: 01:02:03 gives 62 minutes and 3
							// seconds, shown as 62:03. A value like 45:30 fails to parse and the
							// time stays empty.
							Date date = format.parse(duration);
							Calendar cal = Calendar.getInstance();
							cal.setTime(date);
							int seconds = cal.get(Calendar.SECOND) % 60;
							int minutes = cal.get(Calendar.MINUTE)
									+ (cal.get(Calendar.HOUR) * 60);

							timeTextArray[i] = minutes
									+ ":"
									+ ((seconds < 10) ? "0" + seconds : seconds);
						}
					}
				} catch (Exception e) {
					timeTextArray[i] = "";
				}
			}

			Parcelable state = itemsListView.onSaveInstanceState();
			// No artist array is passed, so RSS cells leave the artist label unset.
			MusicGridRowAdapter adapter = new MusicGridRowAdapter(this,
					titleArray, imageURLArray, null);
			itemsListView.setAdapter(adapter);
			itemsListView.setOnItemClickListener(this);

			if (iPage > 1) {
				// keep the previous scroll position
				itemsListView.onRestoreInstanceState(state);
			}

			loadingBar.setVisibility(View.INVISIBLE);
			if (this.getView() != null) {
				SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) this
						.getView().findViewById(R.id.ptr_layout);
				mPullToRefreshLayout.setRefreshing(false);
			}

		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this
					.getActivity());
			builder.setTitle("Network Error");
			builder.setMessage("Failed to connect to network. Please try again later.");
			builder.setPositiveButton("OK", null);

			builder.show();
			loadingBar.setVisibility(View.INVISIBLE);
			SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) this
					.getView().findViewById(R.id.ptr_layout);
			mPullToRefreshLayout.setRefreshing(false);

		}
	}

	/**
	 * Runs a SoundCloud API request path through FeedAccount. On an IOException, onPostExecute
	 * calls requestError instead of requestResult, on the UI thread.
	 */
	public static class SoundCloudAPITask extends
			AsyncTask<String, Void, String> {

		public interface SoundCloudAPIDelegate {

			void requestResult(String json);

			void requestError(Exception e);
		}

		/**
		 * Request path sent to FeedAccount.performRequest; the execute arguments are ignored.
		 */
		private String request;
		private SoundCloudAPIDelegate delegate;
		/**
		 * Carries the IOException from the background thread to onPostExecute, which reports it.
		 */
		private IOException error;

		public SoundCloudAPITask(String request, SoundCloudAPIDelegate delegate) {
			this.request = request;
			this.delegate = delegate;
		}

		@Override
		protected String doInBackground(String... urls) {

			String json;
			try {
				json = FeedAccount.getInstance().performRequest(this.request);
			} catch (IOException e) {
				error = e;
				return null;
			}

			return json;
		}

		@Override
		protected void onPostExecute(String json) {

			// A null result with no exception reaches neither callback.
			if (json != null) {
				delegate.requestResult(json);
			} else if (error != null) {
				delegate.requestError(error);
			}
		}
	}

	/**
	 * Resolves a SoundCloud profile URL to a user id. A failure is reported from the background
	 * thread and the null result is not delivered.
	 */
	public static class SoundCloudAPIResolveTask extends
			AsyncTask<String, Void, Long> {

		public interface SoundCloudAPIResolveDelegate {

			void resolveResult(long idNum);

			void resolveError(Exception e);
		}

		private SoundCloudAPIResolveDelegate delegate;

		public SoundCloudAPIResolveTask(SoundCloudAPIResolveDelegate delegate) {
			this.delegate = delegate;

		}

		@Override
		protected Long doInBackground(String... urls) {

			long idNum;
			try {
				// performResolve maps the profile URL to a numeric user id; a non-positive id
				// still reaches resolveResult, which treats it as a failure.
				idNum = FeedAccount.getInstance().performResolve(urls[0]);
			} catch (IOException e) {
				delegate.resolveError(e);

				return null;
			}

			return idNum;
		}

		@Override
		protected void onPostExecute(Long idNum) {
			if (idNum != null) {
				delegate.resolveResult(idNum);
			}
		}
	}

	/**
	 * Before opening the player, writes this instance's type and URL back into the shared
	 * FeedAccount, which other instances of this fragment also write, and stores the tapped item's
	 * data index.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, final View v,
			int position, long id) {

		// SoundCloud stores its profile URL as the track-list URL; every other type stores it as
		// the feed URL.
		if (mFeedType == FeedAccount.AccountType.AT_SOUNDCLOUD) {
			Log.i(this.getClass().getSimpleName(), "Feed Account Reset (if): " + mFeedType);
			FeedAccount.getInstance().setAcctType(mFeedType);
			FeedAccount.getInstance().setScTrackListURL(mFeedURL);
		} else if (mFeedType == FeedAccount.AccountType.AT_MUSICFEED2) {
			Log.i(this.getClass().getSimpleName(), "Feed Account Reset (else): " + mFeedType);
			FeedAccount.getInstance().setAcctType(mFeedType);
			FeedAccount.getInstance().setFeedURL(mFeedURL);
		}else {
			Log.i(this.getClass().getSimpleName(), "Feed Account Reset (else): " + mFeedType);
			FeedAccount.getInstance().setAcctType(mFeedType);
			FeedAccount.getInstance().setFeedURL(mFeedURL);
		}

		// Undoes the slider offset: with the slider on, grid position 5 is data index 3. Positions
		// 0 to 3 pass through unchanged.
		FeedAccount.getInstance().setSelectionIndex(bSlider && position > 3 ? position - 2 : position);

		// accttype is sent empty; the back-button label is mBackButton.
		startActivity(new Intent(getActivity(), MusicPlayerActivity.class)
				.putExtra("accttype", "")
				.putExtra("btnBack", mBackButton));
	}

	/**
	 * Builds grid cells from parallel arrays of titles, image URLs and optional artists, indexed
	 * by data position. getView inflates a new cell on each call, and thumbnails come from
	 * FeedAccount's image cache or from a DownloadImageTask whose delegate fills that cache.
	 */
	public class MusicGridRowAdapter extends BaseAdapter {

		private Fragment fragment;
		private String[] titleArray;
		private String[] artistArray;
		private String[] imageURLArray;

		public MusicGridRowAdapter(Fragment fragment, String[] titles,
				String[] imageURLs, String[] artistTitles) {

			setFragment(fragment);
			this.titleArray = titles;
			this.artistArray = artistTitles;
			this.imageURLArray = imageURLs;

			// The inflater lives on the outer fragment, so every adapter after the first reuses
			// it.
			if (inflater == null)
				inflater = (LayoutInflater) MusicGridFragment.this.getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			
			// At least one cell even for an empty list, and the slider adds two more; for example,
			// 5 titles with the slider give 7 cells.
			int iCount = Math.max(titleArray.length, 1);
			
			if (bSlider == true) {
				iCount += 2;
			}
			
			return iCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			if (parent != null) {

				try {
					
					// With the slider on, position 2 shows a large image of data item 2, and
					// position 3 is inflated and then hidden.
					if(bSlider == true && (position >= 2 && position <= 3 )) {
						
						if (position == 2) {

							v = inflater.inflate(R.layout.categories_item_slider, parent,
									false);
							
							ViewGroup.LayoutParams params = v.getLayoutParams();
							// Sizes the slider cell as a square whose side is the grid's width.
							params.height = MusicGridFragment.this.itemsListView.getWidth();
							params.width = MusicGridFragment.this.itemsListView.getWidth();							
						
							ImageView thumbImageView = (ImageView) v
									.findViewById(R.id.thumbImageView);							
							
							if (itemsListView != null) {
								ViewGroup.LayoutParams thumbParams = thumbImageView.getLayoutParams();
								// Fixed thumbnail height of 500 pixels for the slider image.
								thumbParams.height = 500;
							}
	
							final String strImage = imageURLArray[position];
	
							// Cached bitmap keyed by URL. On a miss, the cell's spinner is shown
							// and a download task gets the image view, with a delegate that caches
							// the bitmap under the same URL.
							Bitmap img = FeedAccount.getInstance().getImage(strImage);
	
							if (img != null) {
								thumbImageView.setImageBitmap(img);
							} else if (strImage != null
									&& !strImage.equalsIgnoreCase("")) {
								View parentView = (View) v
										.findViewById(R.id.thumbImageView).getParent();
		
								if (parentView != null) {
									ProgressBar spinner = (ProgressBar) parentView
											.findViewById(R.id.progressBar);
		
									if (spinner != null)
										spinner.setVisibility(View.VISIBLE);
								}
								
								DownloadImageTask.DownloadImageDelegate imageDelegate = 
										new DownloadImageTask.DownloadImageDelegate() {

									@Override
									public void imageDownloadFinished(
											ImageView imgView, Bitmap img) {
										FeedAccount.getInstance().cacheImage(
												strImage, img);
									}
								};
	
								DownloadImageTask imgTask = new DownloadImageTask(
										thumbImageView, imageDelegate);
								imgTask.execute(strImage);
							}							
						}
						else {
							v = inflater.inflate(R.layout.categories_item, parent,
									false);
							
							ViewGroup.LayoutParams params = v.getLayoutParams();
							params.height = MusicGridFragment.this.itemsListView.getWidth();
							
							v.setVisibility(View.GONE);
						}
					} else {
						
						if(bSlider == true && position > 3) {
							// Maps grid position to data index past the slider: position 4 becomes
							// index 2.
							position = position - 2;
						}
						
						v = inflater.inflate(R.layout.categories_item, parent,
								false);

						TextView title = (TextView) v.findViewById(R.id.titleTextView);
						title.setText(titleArray[position]);

						TextView artist = (TextView) v.findViewById(R.id.artistTextView);
						// feeds without artists pass no artist array
						if (artistArray != null) {
							artist.setText(artistArray[position]);
						}

						ImageView thumbImageView = (ImageView) v
								.findViewById(R.id.thumbImageView);							
						
						if (itemsListView != null) {
							ViewGroup.LayoutParams params = thumbImageView.getLayoutParams();							
							// Thumbnails are half the grid's width tall.
							params.height = MusicGridFragment.this.itemsListView.getWidth() / 2;
						}

						final String strImage = imageURLArray[position];

						Bitmap img = FeedAccount.getInstance().getImage(strImage);

						if (img != null) {
							thumbImageView.setImageBitmap(img);
						} else if (strImage != null
								&& !strImage.equalsIgnoreCase("")) {
							View parentView = (View) v
									.findViewById(R.id.thumbImageView).getParent();

							if (parentView != null) {
								ProgressBar spinner = (ProgressBar) parentView
										.findViewById(R.id.progressBar);

								if (spinner != null)
									spinner.setVisibility(View.VISIBLE);
							}
							
							DownloadImageTask.DownloadImageDelegate imageDelegate = 
									new DownloadImageTask.DownloadImageDelegate() {

								@Override
								public void imageDownloadFinished(ImageView imgView, Bitmap img) {
									FeedAccount.getInstance().cacheImage(strImage, img);
								}
							};

							DownloadImageTask imgTask = new DownloadImageTask(
									thumbImageView, imageDelegate);
							imgTask.execute(strImage);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return v;
		}

		public Fragment getFragment() {
			return fragment;
		}

		public void setFragment(Fragment fragment) {
			this.fragment = fragment;
		}
	}

	/**
	 * Downloads an RSS feed and turns each item that has a media URL into a map from tag name, or
	 * tag:attribute, to text or attribute value. It also picks up the channel title (when the
	 * musictitle resource is empty) and the channel itunes:image, both read before the first item.
	 * Any exception makes it return null.
	 */
	public class DownloadRSSTask extends
			AsyncTask<String, Void, List<Map<String, String>>> {

		private MusicGridFragment fragment;
		private String title;
		private String feedImageURL;

		public DownloadRSSTask(MusicGridFragment fragment) {
			this.fragment = fragment;
			this.title = null;
			this.feedImageURL = null;
		}

		@Override
		protected List<Map<String, String>> doInBackground(String... urls) {

			List<Map<String, String>> items;

			String rssURL = urls[0];
			String feedStr = "";

			BufferedReader in = null;
			items = null;
			String str;

			// A non-empty musictitle resource overrides the feed's own title.
			title = getResources().getString(R.string.musictitle);

			if (title == null) {
				title = "";
			}

			try {
				in = new BufferedReader(new InputStreamReader(
						new URL(rssURL).openStream()));

				// Lines are joined without separators, so text split across lines runs together.
				while ((str = in.readLine()) != null)
					feedStr += str;

				in.close();

				String sExtraAcctType = getActivity().getResources().getString(
						R.string.SecondMusicTabType);

				// BlogTalkRadio feeds are parsed without their first character
				String xml;
				if (mFeedType == FeedAccount.AccountType.AT_BLOGTALK
						|| (mFeedType == FeedAccount.AccountType.AT_MUSICFEED2 && sExtraAcctType
								.equalsIgnoreCase("blogtalkradio"))) {

					xml = feedStr.substring(1);
				} else {
					xml = feedStr;
				}

				Map<String, String> currentItem = null;
				XmlPullParser parser = XmlPullParserFactory.newInstance()
						.newPullParser();
				// Namespace processing is off, so prefixed names such as itunes:image and
				// media:content arrive as literal tag names.
				parser.setFeature(
						XmlPullParser.FEATURE_PROCESS_NAMESPACES,
						false);
				parser.setInput(new StringReader(xml));
				int eventType = parser.getEventType();
				String lastName = "";
				while (eventType != XmlPullParser.END_DOCUMENT) {

					String name = parser.getName();
					String value;

					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						// The result list is created only when START_DOCUMENT is seen; items are
						// added to it later.
						items = new ArrayList<Map<String, String>>();
						break;
					case XmlPullParser.START_TAG:
						if (currentItem != null) {
							// add all attributes to hashmap
							for (int i = 0; i < parser.getAttributeCount(); i++) {

								// For example, an enclosure's url attribute is stored under the
								// key enclosure:url.
								String attrib = parser.getAttributeName(i);								
								value = parser.getAttributeValue(null, attrib);
								currentItem.put(name + ":" + attrib, value);
							}
						}

						// Only a title seen outside any item counts; nextText consumes the text
						// and moves onto the end tag.
						if (title.equals("") && name.equalsIgnoreCase("title")
								&& currentItem == null) {

							title = parser.nextText();
						}

						if (name.equalsIgnoreCase("itunes:image")
								&& currentItem == null) {

							String sImageTemp = parser.getAttributeValue(null,
									"href");

							if (sImageTemp != null) {
								
								sImageTemp = sImageTemp.replace("1400x1400", "320x240");
								feedImageURL = sImageTemp;
							}
						}

						// An item tag seen while another item is open is treated as an ordinary
						// tag inside it.
						if (name.equalsIgnoreCase("item") && currentItem == null) {
							currentItem = new HashMap<String, String>();
						}

						if (currentItem != null) {
							// The first media:content or enclosure url becomes media:url; later
							// ones are kept only under their tag:attribute keys.
							if (name.equalsIgnoreCase("media:content")
									&& !currentItem.containsKey("media:url")) {

								currentItem.put("media:url",
										parser.getAttributeValue(null, "url"));

								Log.v(this.getClass().getSimpleName(),
										"Media URL: "
												+ parser.getAttributeValue(null,
														"url"));
							}

							if (name.equalsIgnoreCase("enclosure")
									&& !currentItem.containsKey("media:url")) {

								currentItem.put("media:url",
										parser.getAttributeValue(null, "url"));

								Log.v(this.getClass().getSimpleName(),
										"Media URL: "
												+ parser.getAttributeValue(null,
														"url"));
							}
						}
						break;
					case XmlPullParser.TEXT:
						// Text is stored under the previous event's tag name, so <title>Ep</title>
						// inside an item sets the key title. A text event has no name, so after
						// one lastName is null and the next text run is not stored.
						if (lastName != null && currentItem != null
								&& !parser.isWhitespace()) {

							currentItem.put(lastName, parser.getText());
						}
						break;
					case XmlPullParser.END_TAG:
						if (currentItem != null) {
							// add all attributes to hashmap
							for (int i = 0; i < parser.getAttributeCount(); i++) {

								String attrib = parser.getAttributeName(i);
								value = parser.getAttributeValue(null, attrib);
								currentItem.put(lastName + ":" + attrib, value);
							}
						}

						if (name.equalsIgnoreCase("item")
								&& currentItem != null) {

							// Items without a playable media URL are dropped.
							if (currentItem.containsKey("media:url")) {
								if (items != null) {
									items.add(currentItem);
								}
							}

							currentItem = null;
						}
						break;
					}
					lastName = name;
					eventType = parser.next();
				}

			} catch (Exception e1) {
				e1.printStackTrace();
				items = null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}

			return items;
		}

		@Override
		protected void onPostExecute(List<Map<String, String>> items) {
			// the user may have left while this loaded
			if (!isAdded()) {
				return;
			}

			// Passes the fragment's current mFeedType, so setFeedItems caches into the matching
			// list.
			fragment.setFeedItems(items, feedImageURL, mFeedType);

			if (title == null || title.equals("")) {
				title = getResources().getString(R.string.app_name);

			}

			// strip feed provider suffixes from the title
			title = title.replace("| Blog Talk Radio Feed", "");
			title = title.replace("| Spreaker", "");

			fragment.setFeedTitle(title, MusicGridFragment.this.getView());
		}
	}

	/**
	 * Fetches Mixcloud cloudcasts and renames their fields to the SoundCloud-style keys that
	 * setTrackItems and the player read. Any failure, including an empty "data" array, returns
	 * null, which onPostExecute shows as an error.
	 */
	public class DownloadMixcloudTask extends
			AsyncTask<String, Void, JSONArray> {

		private MusicGridFragment fragment;
		private String title;

		public DownloadMixcloudTask(MusicGridFragment fragment) {
			this.fragment = fragment;
			title = null;
		}

		@Override
		protected JSONArray doInBackground(String... urls) {
			// Read here rather than in the constructor; a non-empty resource beats the uploader's
			// name.
			title = getResources().getString(R.string.musictitle);

			if (title == null) {
				title = "";
			}

			JSONArray trackArray = null;
			String feedStr = "";
			String sURL = urls[0];
			InputStream inStream = null;

			try {
				final URLConnection con = new URL(sURL).openConnection();

				con.setConnectTimeout((int) TimeUnit.SECONDS
						.toMillis(timeoutSeconds));
				con.setReadTimeout((int) TimeUnit.SECONDS
						.toMillis(timeoutSeconds));

				inStream = con.getInputStream();

				BufferedReader in = new BufferedReader(new InputStreamReader(
						inStream));

				String str;
				while ((str = in.readLine()) != null)
					feedStr += str;

				in.close();

				feedStr = Http.formatJSON(feedStr);
				Log.i(this.getClass().getSimpleName(), "json=" + feedStr);

				JSONObject trackDict = new JSONObject(feedStr);
				
				trackArray = trackDict.getJSONArray("data");
				
				// Only the first cloudcast's user gets avatar_url, taken from its 320wx320h
				// picture.
				trackArray.getJSONObject(0).getJSONObject("user").put("avatar_url", trackArray.getJSONObject(0).getJSONObject("user").getJSONObject("pictures").getString("320wx320h"));				

				if (title.equals("")) {
					title = trackArray.getJSONObject(0).getJSONObject("user").getString("name");
				}
				
				double iLength = 0;
				String strLink;
				
				// Each cloudcast is rewritten in place with the keys setTrackItems reads: id from
				// slug, title from name, duration in milliseconds, a page link built from key, the
				// artist from the user's name, and two artwork sizes.
				for (int i = 0; i < trackArray.length(); i++) {
					strLink = "https://www.mixcloud.com" + trackArray.getJSONObject(i).getString("key");
					
					if(trackArray.getJSONObject(i).has("audio_length")) {
						// audio_length is in seconds: 3600 becomes 3600000 ms, which setTrackItems
						// shows as 60:00.
						iLength = Double.parseDouble(trackArray.getJSONObject(i).getString("audio_length"));
						iLength = iLength * 1000;
					}
					
					trackArray.getJSONObject(i).put("id", trackArray.getJSONObject(i).getString("slug"));
					trackArray.getJSONObject(i).put("title", trackArray.getJSONObject(i).getString("name"));
					trackArray.getJSONObject(i).put("duration", iLength);
					trackArray.getJSONObject(i).put("permalink_url", strLink);							
					trackArray.getJSONObject(i).put("artist_name", trackArray.getJSONObject(i).getJSONObject("user").getString("name"));
					trackArray.getJSONObject(i).put("artwork_url", trackArray.getJSONObject(i).getJSONObject("pictures").getString("thumbnail"));
					trackArray.getJSONObject(i).put("artwork_url_large", trackArray.getJSONObject(i).getJSONObject("pictures").getString("640wx640h"));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (final Exception e) {
				e.printStackTrace();
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}

			return trackArray;
		}

		@Override
		protected void onPostExecute(JSONArray trackArray) {
			if (!isAdded()) {
				return;
			}

			// On success the title is applied after setTrackItems, which sets FeedAccount's feed
			// title first.
			if (trackArray != null) {
				fragment.setTrackItems(trackArray);
				fragment.setFeedTitle(title, MusicGridFragment.this.getView());
			} else {
				fragment.setTrackItems(null);
			}
		}
	}

	/**
	 * Fetches one page of AudioMack results through an OAuthRequest and renames each track's
	 * fields to the keys setTrackItems reads. For pages after the first, the tracks are appended
	 * to the array already cached for the current slot. An empty page sets bPageEnd and returns
	 * null; other failures also return null, and onPostExecute then rolls back iPage.
	 */
	public class DownloadAudioMackTask extends
			AsyncTask<String, Void, JSONArray> {

		private MusicGridFragment fragment;
		private String title;

		public DownloadAudioMackTask(MusicGridFragment fragment) {
			this.fragment = fragment;
			title = null;
		}

		@Override
		protected JSONArray doInBackground(String... urls) {
			title = getResources().getString(R.string.musictitle);

			if (title == null) {
				title = "";
			}

			JSONArray trackArray = null;
			String sURL = urls[0];

			Log.i(this.getClass().getSimpleName(), "Load AudioMack URL: "
					+ sURL);

			try {
				final OAuthRequest oAuthRequest = new OAuthRequest(sURL,
						"YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", "");
				String feedStr;
				feedStr = oAuthRequest.sendRequest();
				feedStr = Http.formatJSON(feedStr);
				Log.i(this.getClass().getSimpleName(), "json=" + feedStr);
				JSONObject trackDict = new JSONObject(feedStr);
				trackArray = trackDict.getJSONArray("results");

				if (trackArray.length() > 0) {

					String strImage = trackArray.getJSONObject(0)
							.getJSONObject("uploader").getString("image");
					// Unescapes JSON-escaped slashes in the image URL.
					strImage = strImage.replace("\\/", "/");

					// Only the first track gets a user object, holding the uploader image as
					// avatar_url.
					trackArray.getJSONObject(0).put("user",
							new JSONObject().put("avatar_url", strImage));

					if (title.equals("")) {
						title = trackArray.getJSONObject(0)
								.getJSONObject("uploader").getString("name");
					}

					JSONArray array = new JSONArray();
					
					// later pages are appended to the cached tracks
					if (iPage > 1) {
						
						// The cached slot array becomes the target, so the new tracks follow the
						// ones already shown.
						if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK) {
							array = FeedAccount.getInstance().getAmTrackArray();
						} else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK2) {
							array = FeedAccount.getInstance().getAmTrackArray2();
						} else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK3) {
							array = FeedAccount.getInstance().getAmTrackArray3();
						} else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK4) {
							array = FeedAccount.getInstance().getAmTrackArray4();
						} else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK5) {
							array = FeedAccount.getInstance().getAmTrackArray5();
						}
					}
					
					JSONObject track;
					double iLength;
					String streamingURL;
					String downloadURL;
					String strDuration;
					
					for (int i = 0; i < trackArray.length(); i++) {
						
						track = trackArray.getJSONObject(i);										
						
						// skip SoundCloud-hosted tracks without a download URL
						if(track.has("streaming_url")) {
							streamingURL = track.getString("streaming_url");
							
							// For example, a track streaming from soundcloud with an empty
							// download_url is left out, while one with a download_url stays.
							if(streamingURL.contains("soundcloud")) {
								downloadURL = track.getString("download_url");
								
								if(downloadURL.equalsIgnoreCase("")) {
									continue;
								}
							}
						}						
						
						iLength = 0;
						// Page link built from the uploader's url_slug and the track's url_slug.
						String strLink = "https://www.audiomack.com/song/" + track.getJSONObject("uploader").getString("url_slug") + "/" + track.getString("url_slug");																			

						String strTrackImage = track.getString("image");
						strTrackImage = strTrackImage.replace("\\/", "/");
						
						if(track.has("duration")) {
							strDuration = track.getString("duration");
							
							if(strDuration != null && !strDuration.equalsIgnoreCase("")) {
								// duration is seconds as text: 210 becomes 210000 ms, shown as
								// 3:30. A missing or empty value stays 0 and shows 0:00.
								iLength = Double.parseDouble(strDuration);
								iLength = iLength * 1000;
							}
						}						
						
						// id and title are written back as strings, duration is stored in
						// milliseconds, and the same image serves both artwork sizes.
						track.put("id", track.getString("id"));
						track.put("title", track.getString("title"));
						track.put("duration", iLength);
						track.put("permalink_url", strLink);							
						track.put("artist_name", track.getString("artist"));
						track.put("artwork_url", strTrackImage);
						track.put("artwork_url_large", strTrackImage);				
						
						array.put(track);
					}

					trackArray = array;
				}
				else {
					// An empty results array marks the last page.
					bPageEnd = true;
					trackArray = null;
				}
				
			} catch (final JSONException e) {
				e.printStackTrace();
			} catch (final Exception e) {
				e.printStackTrace();
			}

			return trackArray;
		}

		@Override
		protected void onPostExecute(JSONArray trackArray) {
			if (!isAdded()) {
				return;
			}

			if (trackArray != null) {

				fragment.setTrackItems(trackArray);
				fragment.setFeedTitle(title, MusicGridFragment.this.getView());
			} else { // no more pages or the request failed

				// a failed page is asked for again on the next scroll
				if (!bPageEnd && iPage > 1) {
					iPage--;
				}
				fragment.hideLoadingInd();
			}
		}
	}

	public ImageView getAlbumImage() {
		return albumImage;
	}

	public void setAlbumImage(ImageView albumImage) {
		this.albumImage = albumImage;
	}	

	/**
	 * Logs in to SoundCloud on a background thread and passes the resulting token to
	 * loginFinished. An IOException hides the progress bar on the UI thread and passes null, which
	 * shows an empty grid.
	 */
	public class LoginSoundCloudTask extends AsyncTask<String, Void, Token> {

		private MusicGridFragment fragment;

		public LoginSoundCloudTask(MusicGridFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected Token doInBackground(String... urls) {

			Token scToken;
			try {

				FeedAccount.getInstance().loginSoundCloud();

			} catch (IOException e) {
				
				// getActivity is null once the fragment is detached, and the UI update is skipped
				// in that case.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							loadingBar.setVisibility(View.INVISIBLE);
						}
					});
				}
				
				return null;
			}

			scToken = FeedAccount.getInstance().getScToken();

			return scToken;
		}

		@Override
		protected void onPostExecute(Token scToken) {
			if (!isAdded()) {
				return;
			}

			fragment.loginFinished(scToken);
		}
	}

	/**
	 * Applied on the next onPageSelected.
	 */
	public void setActionBarTitle(String strActionBarTitle) {
		this.strActionBarTitle = strActionBarTitle;
	}

	public String getActionBarTitle() {
		return strActionBarTitle;
	}
	
	/**
	 * Takes effect only if set before setAcctType runs in onCreateView or onPageSelected.
	 */
	public void setSecondMusicTab(boolean bSecondMusicTab) {
		this.bSecondMusicTab = bSecondMusicTab;
	}
	
	/**
	 * 0 disables overrides; 3 to 5 pick AudioMack slots, and setAcctType then also requires both
	 * override strings to be non-empty.
	 */
	public void setMusicTab(int iTab) {
		this.iTab = iTab;
	}
	
	public void setMusicTypeOverride(String strMusicTypeOverride) {
		this.strMusicTypeOverride = strMusicTypeOverride;
	}

	public void setMusicSourceOverride(String strMusicSourceOverride) {
		this.strMusicSourceOverride = strMusicSourceOverride;
	}

}
