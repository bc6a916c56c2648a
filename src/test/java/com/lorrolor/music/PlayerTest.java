package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorrolor.AppTestBase;
import com.lorrolor.MainActivity;
import com.lorrolor.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

public class PlayerTest extends AppTestBase {

	private MusicPlayerActivity player;

	private static String sc(int i) {
		return "http://streams.lorrolor.example/soundcloud/400" + i + ".mp3?client_id=YOUR_CLIENT_ID";
	}

	private static MediaInfo stream(String url) {
		MediaInfo info = new MediaInfo(60000, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
		return info;
	}

	private MainActivity start(String source) {
		owner("OWNER_SOUNDCLOUD", "sampleartist", "OWNER_AUDIOMACK", "samplemack", "OWNER_AUDIOSOURCE", source);
		return startApp();
	}

	/** Taps row pos of page tab and opens the player the app started. */
	private void tap(MainActivity main, int tab, int pos) {
		AdapterView<?> list = (AdapterView<?>) page(main, tab).getView()
				.findViewById(tab == 1 ? R.id.listView : R.id.gridView);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		player = Robolectric.buildActivity(MusicPlayerActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		settle();
	}

	private String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	/** The stream url playing and the button's word. */
	private void assertPlays(String url, State state, String sButton) {
		ShadowMediaPlayer mp = shadowOf(service.getMediaPlayer());
		assertEquals(DataSource.toDataSource(url), mp.getDataSource());
		assertEquals(state, mp.getState());
		assertEquals(sButton, text(R.id.btnPlayPause));
	}

	private void assertError(String sMessage) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Playback Error", shadowOf(dialog).getTitle());
		assertEquals(sMessage, shadowOf(dialog).getMessage());
	}

	@Test
	public void tappedTrackPlaysAndPlayPauseToggles() {
		MainActivity main = start("1");
		stream(sc(2));
		tap(main, 0, 1);
		assertPlays(sc(2), State.STARTED, "Pause");
		assertEquals("City Rain", text(R.id.titleTextView));

		player.findViewById(R.id.btnPlayPause).performClick();
		assertPlays(sc(2), State.PAUSED, "Play");
		player.findViewById(R.id.btnPlayPause).performClick();
		assertPlays(sc(2), State.STARTED, "Pause");
	}

	@Test
	public void audioFocusDucksPausesResumesAndStops() {
		MainActivity main = start("1");
		stream(sc(1));
		tap(main, 0, 0);
		ShadowMediaPlayer mp = shadowOf(service.getMediaPlayer());
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(
				(AudioManager) player.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.1f, mp.getLeftVolume(), 0f);
		assertEquals(0.1f, mp.getRightVolume(), 0f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertPlays(sc(1), State.PAUSED, "Play");
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertPlays(sc(1), State.STARTED, "Pause");
		assertEquals(1f, mp.getLeftVolume(), 0f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(State.IDLE, mp.getState());
		assertEquals("Play", text(R.id.btnPlayPause));
		assertFalse(service.isPrepared());
	}

	@Test
	public void loadAndPlaybackErrorsShowPlaybackError() {
		MainActivity main = start("1");
		ShadowMediaPlayer.addException(DataSource.toDataSource(sc(1)), new IOException("unreachable"));
		tap(main, 0, 0);
		assertError("Unable to load this track.");

		stream(sc(2)).scheduleErrorAtOffset(1000, 1, -1004);
		tap(main, 0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertError("Unable to play this track (1, -1004).");
		assertEquals("Play", text(R.id.btnPlayPause));
	}

	@Test
	public void tappedStationPlaysItsLiveStream() {
		MainActivity main = start("1");
		selectTab(main, 1);
		stream("http://radio.lorrolor.example/live/2.mp3");
		tap(main, 1, 1);
		assertPlays("http://radio.lorrolor.example/live/2.mp3", State.STARTED, "Pause");
		assertEquals("Lorrolor Classics", text(R.id.titleTextView));
	}

	@Test
	public void sliderCellsShiftTheTappedItem() throws Exception {
		MainActivity main = start("6");
		// R.string.bMusicSlider is "N" and onCreateView reads it, so the slider is switched on in the fragment
		Field slider = MusicGridFragment.class.getDeclaredField("bSlider");
		slider.setAccessible(true);
		slider.set(page(main, 0), true);
		String sMack = "http://streams.lorrolor.example/audiomack/samplemack/";
		stream(sMack + "gold-chains.mp3");
		stream(sMack + "block-party.mp3");

		tap(main, 0, 5);
		assertEquals(3, FeedAccount.getInstance().getSelectionIndex());
		assertPlays(sMack + "gold-chains.mp3", State.STARTED, "Pause");
		assertEquals("Gold Chains", text(R.id.titleTextView));
		tap(main, 0, 1);
		assertEquals(1, FeedAccount.getInstance().getSelectionIndex());
		assertPlays(sMack + "block-party.mp3", State.STARTED, "Pause");
	}
}
