/*
 * Process-wide singleton holding what the list screens load and the player reads back. That covers
 * metadata and item lists for two feeds, JSON track arrays per service and per Audiomack slot,
 * parallel arrays for radio stations, the current account type and selection index, an image cache
 * keyed by URL, and the SoundCloud client with its token. Screens store a source's data and set
 * the account type and selection index; MusicPlayerActivity then looks both up to pick its item.
 * setContext must run before getSaveFileDir or isNetworkConnected, and
 * AnalyticsApplication.onCreate does this at startup.
 */
package com.lorrolor.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.soundcloud.api.ApiWrapper;
import com.soundcloud.api.Http;
import com.soundcloud.api.Request;
import com.soundcloud.api.Token;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The app's shared state: feeds and their items, radio stations, the selection, images, the SoundCloud client.
public class FeedAccount {

	/**
	 * Tells which source the current selection belongs to; the player switches on it to choose a
	 * track array or a feed list.
	 */
	public enum AccountType {
		AT_SOUNDCLOUD, AT_BLOGTALK, AT_MUSICFEED, AT_MUSICFEED2, AT_MIXCLOUD, AT_AUDIOMACK,
		AT_AUDIOMACK2, AT_AUDIOMACK3, AT_AUDIOMACK4, AT_AUDIOMACK5
	}

	// SoundCloud app keys: replace with the app's registered keys.
	public static final String SC_CLIENT_ID = "YOUR_CLIENT_ID";
	public static final String SC_CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	/**
	 * Created on first use by getInstance. Tests null it by reflection so that state does not
	 * carry from one test to the next.
	 */
	private static FeedAccount sInstance;
	private static String sHeaderDate;

	/**
	 * Null until setContext is called.
	 */
	private Context mContext;
	/**
	 * Built with the app keys and with no redirect URI and no initial token.
	 */
	private ApiWrapper mWrapper = new ApiWrapper(SC_CLIENT_ID, SC_CLIENT_SECRET, null, null);
	private Token mScToken;
	/**
	 * Keyed by URL string. Only cacheImage adds entries, and no method here removes them.
	 */
	private Map<String, Bitmap> mImageCache = new HashMap<String, Bitmap>();
	private AccountType mAcctType;
	/**
	 * Row index into whichever array or list the current account type selects, or into the station
	 * arrays for live radio.
	 */
	private int mSelectionIndex;
	private boolean bFirstLoad = true;
	/**
	 * The player falls back to mFeedImageURL for a feed item that has no image of its own.
	 */
	private String mBVUserID, mBVUsername, mFeedTitle, mFeedURL, mFeedURL2, mFeedImageURL;
	/**
	 * Each item maps tag names to text; the player reads title, link, media:url and
	 * itunes:image:href from them.
	 */
	private List<Map<String, String>> mFeedItems, mFeedItems2;
	private String mScTrackListURL, mAmTrackListURL;
	private JSONArray mScTrackArray, mMcTrackArray;
	/**
	 * One array per Audiomack slot, matching AT_AUDIOMACK through AT_AUDIOMACK5.
	 */
	private JSONArray mAmTrackArray, mAmTrackArray2, mAmTrackArray3, mAmTrackArray4, mAmTrackArray5;
	private String mAudiomack, mAudiomack2, mAudiomack3, mAudiomack4, mAudiomack5;
	/**
	 * Parallel station arrays: the same index gives one station's id, title, stream URL and
	 * picture.
	 */
	private String[] mItemIDArray, mTitleArray, mStreamArray, mPicArray;

	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized FeedAccount getInstance() {
		if (sInstance == null) {
			sInstance = new FeedAccount();
		}
		return sInstance;
	}

	public static void setHeaderDate(String strHeaderDate) {
		sHeaderDate = strHeaderDate;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public File getSaveFileDir() {
		// Throws a NullPointerException if setContext was never called.
		return mContext.getFilesDir();
	}

	public boolean isNetworkConnected() {
		NetworkInfo info = mContext.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		// Only the active network counts; with no active network, the device is treated as
		// offline.
		return info != null && info.isConnected();
	}

	public Bitmap getImage(String url) {
		// Returns null for a URL that is not cached, so callers must check before use.
		return mImageCache.get(url);
	}

	public void cacheImage(String url, Bitmap img) {
		// A null URL or a null bitmap, such as DownloadImageTask passes on failure, is ignored, so
		// getImage keeps returning null for that URL.
		if (url != null && img != null) {
			mImageCache.put(url, img);
		}
	}

	/**
	 * Blocking network call, so it must run off the main thread. On an IOException, mScToken keeps
	 * its previous value.
	 */
	public void loginSoundCloud() throws IOException {
		mScToken = mWrapper.clientCredentials();
		Log.v(this.getClass().getSimpleName(), "SoundCloud token: " + mScToken);
	}

	public Token getScToken() {
		return mScToken;
	}

	/**
	 * Asks SoundCloud, through the wrapper, for the numeric id of the resource that a public page
	 * URL names; this is a blocking call.
	 */
	public long performResolve(String url) throws IOException {
		Log.v(this.getClass().getSimpleName(), "SoundCloud resolve: " + url);
		return mWrapper.resolve(url);
	}

	/**
	 * Any status other than 200 becomes an IOException carrying the status line, so a 404 reply
	 * throws instead of returning the error body. Only a 200 body is read and returned as a
	 * string.
	 */
	public String performRequest(String path) throws IOException {
		Log.v(this.getClass().getSimpleName(), "SoundCloud request: " + path);
		HttpResponse response = mWrapper.get(Request.to(path));
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new IOException("Invalid status: " + response.getStatusLine());
		}
		return Http.getString(response);
	}

	public String getAudioMackTracksURL(String slug, int page) {
		// Example: slug "band" and page 2 give a path ending in artist/band/uploads?page=2. The
		// slug is inserted as given, with no encoding.
		return "https://api.audiomack.com/v1/artist/" + slug + "/uploads?page=" + page;
	}

	public AccountType getAcctType() {
		return mAcctType;
	}

	public void setAcctType(AccountType acctType) {
		// MusicPlayerActivity.loadItem switches on this value to choose where the selected item
		// comes from.
		mAcctType = acctType;
	}

	public int getSelectionIndex() {
		return mSelectionIndex;
	}

	public void setSelectionIndex(int selectionIndex) {
		mSelectionIndex = selectionIndex;
	}

	public boolean getFirstLoad() {
		return bFirstLoad;
	}

	public void setFirstLoad(boolean firstLoad) {
		bFirstLoad = firstLoad;
	}

	public void setBVUserID(String userID) {
		mBVUserID = userID;
	}

	public void setBVUsername(String username) {
		mBVUsername = username;
	}

	public String getFeedTitle() {
		return mFeedTitle;
	}

	public void setFeedTitle(String feedTitle) {
		mFeedTitle = feedTitle;
	}

	public String getFeedURL() {
		return mFeedURL;
	}

	public void setFeedURL(String feedURL) {
		mFeedURL = feedURL;
	}

	public String getFeedURL2() {
		return mFeedURL2;
	}

	public void setFeedURL2(String feedURL2) {
		mFeedURL2 = feedURL2;
	}

	public String getFeedImageURL() {
		return mFeedImageURL;
	}

	public void setFeedImageURL(String feedImageURL) {
		mFeedImageURL = feedImageURL;
	}

	public List<Map<String, String>> getFeedItems() {
		return mFeedItems;
	}

	public void setFeedItems(List<Map<String, String>> feedItems) {
		// The list is stored as given, not copied, so later changes a caller makes to it are seen
		// by every reader.
		mFeedItems = feedItems;
	}

	public List<Map<String, String>> getFeedItems2() {
		return mFeedItems2;
	}

	public void setFeedItems2(List<Map<String, String>> feedItems) {
		mFeedItems2 = feedItems;
	}

	public String getScTrackListURL() {
		return mScTrackListURL;
	}

	public void setScTrackListURL(String url) {
		mScTrackListURL = url;
	}

	public void setAmTrackListURL(String url) {
		mAmTrackListURL = url;
	}

	public JSONArray getScTrackArray() {
		return mScTrackArray;
	}

	public void setScTrackArray(JSONArray trackArray) {
		mScTrackArray = trackArray;
	}

	public JSONArray getMcTrackArray() {
		return mMcTrackArray;
	}

	public void setMcTrackArray(JSONArray trackArray) {
		mMcTrackArray = trackArray;
	}

	public JSONArray getAmTrackArray() {
		return mAmTrackArray;
	}

	public void setAmTrackArray(JSONArray trackArray) {
		mAmTrackArray = trackArray;
	}

	public JSONArray getAmTrackArray2() {
		return mAmTrackArray2;
	}

	public void setAmTrackArray2(JSONArray trackArray) {
		mAmTrackArray2 = trackArray;
	}

	public JSONArray getAmTrackArray3() {
		return mAmTrackArray3;
	}

	public void setAmTrackArray3(JSONArray trackArray) {
		mAmTrackArray3 = trackArray;
	}

	public JSONArray getAmTrackArray4() {
		return mAmTrackArray4;
	}

	public void setAmTrackArray4(JSONArray trackArray) {
		mAmTrackArray4 = trackArray;
	}

	public JSONArray getAmTrackArray5() {
		return mAmTrackArray5;
	}

	public void setAmTrackArray5(JSONArray trackArray) {
		mAmTrackArray5 = trackArray;
	}

	public String getAudiomack() {
		return mAudiomack;
	}

	public void setAudioMack(String audiomack) {
		mAudiomack = audiomack;
	}

	public String getAudiomack2() {
		return mAudiomack2;
	}

	public void setAudioMack2(String audiomack) {
		mAudiomack2 = audiomack;
	}

	public String getAudiomack3() {
		return mAudiomack3;
	}

	public void setAudioMack3(String audiomack) {
		mAudiomack3 = audiomack;
	}

	public String getAudiomack4() {
		return mAudiomack4;
	}

	public void setAudioMack4(String audiomack) {
		mAudiomack4 = audiomack;
	}

	public String getAudiomack5() {
		return mAudiomack5;
	}

	public void setAudioMack5(String audiomack) {
		mAudiomack5 = audiomack;
	}

	public String[] getItemIDArray() {
		return mItemIDArray;
	}

	public void setItemIDArray(String[] array) {
		// The player reads a station's title, stream and picture at one shared index, so these
		// arrays are expected to have matching lengths.
		mItemIDArray = array;
	}

	public String[] getTitleArray() {
		return mTitleArray;
	}

	public void setTitleArray(String[] array) {
		mTitleArray = array;
	}

	public String[] getStreamArray() {
		return mStreamArray;
	}

	public void setStreamArray(String[] array) {
		mStreamArray = array;
	}

	public String[] getPicArray() {
		return mPicArray;
	}

	public void setPicArray(String[] array) {
		mPicArray = array;
	}
}
