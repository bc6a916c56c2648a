/*
 * Works out what to play from FeedAccount in onCreate. A live-radio intent reads the station
 * arrays; otherwise the account type picks a JSON track array or a feed item list, and the
 * selection index picks the row. The activity then shows title, artist and artwork and attaches
 * itself to the shared MediaPlayerService as its activity and delegate. If the service already
 * holds this same stream, playing or paused, it only updates the button; otherwise it asks the
 * service to load the stream. The service reports progress through the delegate callbacks, which
 * set the button text and the status line.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.ShareItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

// The player: shows the selected station, track or feed item and plays it through MediaPlayerService.
public class MusicPlayerActivity extends Activity
		implements MediaPlayerService.MediaPlayerServiceDelegate, View.OnClickListener {

	// the player that last made itself the service's delegate
	private static MusicPlayerActivity sActive;
	/**
	 * Stays null when the item has no stream, because onCreate returns first and the play button
	 * is disabled.
	 */
	private MediaPlayerService mService;
	private Button mPlayPauseButton;
	private TextView mStatusTextView;
	private String mTitle = "", mArtist = "", mLink = "", mDuration = "";
	private String mPic, mStream;
	/**
	 * The last buffered percentage is kept so that updateStatus can redraw it when the duration
	 * arrives.
	 */
	private int mPercent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_player);
		// Must run first, because everything below reads the fields it fills.
		loadItem();
		Log.i(this.getClass().getSimpleName(), "Title: " + mTitle + " Stream: " + mStream);

		Button backButton = (Button) findViewById(R.id.btnBack);
		// The label comes from the launching screen through the btnBack extra.
		backButton.setText(getIntent().getStringExtra("btnBack"));
		backButton.setOnClickListener(this);
		((TextView) findViewById(R.id.titleTextView)).setText(mTitle);
		((TextView) findViewById(R.id.artistTextView)).setText(mArtist);
		// Without artwork nothing is downloaded, and the layout's own image stays.
		if (mPic != null && !mPic.equals("")) {
			new DownloadImageTask((ImageView) findViewById(R.id.albumImageView)).execute(mPic);
		}
		findViewById(R.id.btnShare).setOnClickListener(this);
		mStatusTextView = (TextView) findViewById(R.id.statusTextView);
		mPlayPauseButton = (Button) findViewById(R.id.btnPlayPause);
		mPlayPauseButton.setOnClickListener(this);

		// An item without a stream still shows its details and can be shared, but play is disabled
		// and the service is never touched.
		if (mStream == null || mStream.equals("")) {
			mStatusTextView.setText("This track can't be played.");
			mPlayPauseButton.setEnabled(false);
			return;
		}
		// Uses the instance the service set on itself if there is one, and otherwise the shared
		// instance from getInstance.
		mService = MediaPlayerService.mService != null ? MediaPlayerService.mService : MediaPlayerService.getInstance();
		mService.setActivity(this);
		mService.setDelegate(this);
		sActive = this;
		// the index alone can't tell a station from the track at the same position
		if (mStream.equals(mService.getCurrentURL())
				&& (mService.isCurrentSelectionPlaying() || mService.isCurrentSelectionPaused())) {
			// Reopening the player for the current stream leaves playback as it is; the button
			// just reflects that state.
			mPlayPauseButton.setText(mService.isCurrentSelectionPlaying() ? "Pause" : "Play");
		} else {
			try {
				// Every other case, including this same stream once stopped, loads afresh;
				// progress then comes back through the delegate callbacks.
				mService.loadTrackURL(mStream);
			} catch (IOException e) {
				e.printStackTrace();
				showError("Unable to load this track.");
			}
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			finish();
		} else if (v.getId() == R.id.btnShare) {
			// For live radio, the shared link is the stream URL itself.
			new ShareItem(this).Share(mTitle, mLink, mPic);
		} else if (mService.isPrepared()) {
			// while the track loads there is nothing to play or pause yet
			mService.togglePlayPause();
		}
	}

	private void loadItem() {
		FeedAccount account = FeedAccount.getInstance();
		int index = account.getSelectionIndex();
		try {
			// The live-radio extra takes priority over any account type left from earlier
			// browsing.
			if ("listenlive".equals(getIntent().getStringExtra("accttype"))) {
				mTitle = account.getTitleArray()[index];
				mStream = account.getStreamArray()[index];
				mLink = mStream;
				mPic = account.getPicArray()[index];
				return;
			}
			JSONArray tracks = null;
			List<Map<String, String>> items = null;
			// A null account type makes this switch throw, and the catch below handles it, so the
			// player opens with no stream.
			switch (account.getAcctType()) {
			case AT_SOUNDCLOUD:
				tracks = account.getScTrackArray();
				break;
			case AT_MIXCLOUD:
				tracks = account.getMcTrackArray();
				break;
			case AT_AUDIOMACK:
				tracks = account.getAmTrackArray();
				break;
			case AT_AUDIOMACK2:
				tracks = account.getAmTrackArray2();
				break;
			case AT_AUDIOMACK3:
				tracks = account.getAmTrackArray3();
				break;
			case AT_AUDIOMACK4:
				tracks = account.getAmTrackArray4();
				break;
			case AT_AUDIOMACK5:
				tracks = account.getAmTrackArray5();
				break;
			case AT_MUSICFEED2:
				// a second tab of type soundcloud keeps its tracks in the SoundCloud array
				items = account.getFeedItems2();
				if (items == null) {
					tracks = account.getScTrackArray();
				}
				break;
			// AT_BLOGTALK and AT_MUSICFEED land here and read the main feed list.
			default:
				items = account.getFeedItems();
			}

			if (tracks != null) {
				// An index past the end throws a JSONException, which is caught below, so the
				// track then counts as unplayable.
				JSONObject track = tracks.getJSONObject(index);
				mTitle = track.optString("title");
				// isNull is true for a missing key and for JSON null alike, so either one gives an
				// empty artist rather than the text "null" that optString returns for JSON null.
				mArtist = track.isNull("artist_name") ? "" : track.optString("artist_name");
				// The larger artwork is preferred; when neither key is set, mPic stays null and no
				// image is fetched.
				if (!track.isNull("artwork_url_large")) {
					mPic = track.optString("artwork_url_large");
				} else if (!track.isNull("artwork_url")) {
					mPic = track.optString("artwork_url");
				}
				mLink = track.optString("permalink_url");
				if (!track.isNull("stream_url")) {
					// The client id is appended straight after "?", so the stored URL must not
					// already have a query string.
					mStream = track.getString("stream_url") + "?client_id=" + FeedAccount.SC_CLIENT_ID;
				} else if (!track.isNull("streaming_url")) {
					// streaming_url is used as given, with nothing appended.
					mStream = track.getString("streaming_url");
				}
			} else if (items != null) {
				Map<String, String> item = items.get(index);
				mTitle = item.get("title");
				// An item without its own image uses the feed's image.
				mPic = item.get("itunes:image:href") != null ? item.get("itunes:image:href") : account.getFeedImageURL();
				mLink = item.get("link") != null ? item.get("link") : "";
				// May be null, which onCreate treats as unplayable.
				mStream = item.get("media:url");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showError(String sMessage) {
		new AlertDialog.Builder(this).setTitle("Playback Error").setMessage(sMessage).setPositiveButton("OK", null).show();
	}

	private void updateStatus() {
		// Example: 42 percent with duration 3:05 shows "Buffered: 42%   Duration: 3:05"; until a
		// duration arrives, only the buffer part is shown.
		mStatusTextView.setText("Buffered: " + mPercent + "%" + (mDuration.equals("") ? "" : "   Duration: " + mDuration));
	}

	@Override
	protected void onDestroy() {
		// A newer player may have taken the service over since then. Only the current player
		// clears the delegate, so closing an older screen does not cut off the newer one.
		if (sActive == this) {
			mService.setDelegate(null);
			sActive = null;
		}
		super.onDestroy();
	}

	public void trackError(int what, int extra) {
		// The two codes are passed through as given and also shown in the dialog.
		Log.e(this.getClass().getSimpleName(), "Track error: " + what + " / " + extra);
		mPlayPauseButton.setText("Play");
		showError("Unable to play this track (" + what + ", " + extra + ").");
	}

	public void trackUpdated(int percentLoaded) {
		// Called again and again while the stream buffers; each value replaces the previous one.
		mPercent = percentLoaded;
		updateStatus();
	}

	public void trackStopped() {
		mPlayPauseButton.setText("Play");
	}

	public void trackPaused() {
		mPlayPauseButton.setText("Play");
	}

	public void trackStartedLoading() {
		mPlayPauseButton.setText("Loading...");
	}

	public void trackStartedPlaying() {
		mPlayPauseButton.setText("Pause");
	}

	public void trackEndedPlaying() {
		mPlayPauseButton.setText("Play");
	}

	public void updateDuration(int duration) {
		// Example: 185000 ms is 185 s, shown as 3:05. Seconds are zero-padded but minutes are not,
		// so 3725000 ms shows as 62:05.
		int iSeconds = duration / 1000;
		mDuration = (iSeconds / 60) + ":" + String.format("%02d", iSeconds % 60);
		updateStatus();
	}
}
