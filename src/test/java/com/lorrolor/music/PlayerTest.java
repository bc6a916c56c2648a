/*
 * Plays tracks and stations through the app's media service and checks the player screen against
 * Robolectric's ShadowMediaPlayer: data source, state, button label, title and status text. Tests
 * drive the service by tapping grid items, changing audio focus by hand, calling the buffering
 * listener through reflection and scheduling load or playback errors on the shadow.
 */
package com.lorrolor.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.lorrolor.*;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

public class PlayerTest extends AppTestBase {

	private void start(String source) {
		startApp(source, "OWNER_SOUNDCLOUD", "sampleartist", "OWNER_AUDIOMACK", "samplemack");
	}

	private String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	/**
	 * Paused playback must show the shadow's PAUSED state with a Play label, and active playback
	 * must show STARTED with Pause.
	 */
	private void assertPlays(String url, boolean bPlaying) {
		ShadowMediaPlayer mp = shadowOf(service.getMediaPlayer());
		assertEquals(DataSource.toDataSource(url), mp.getDataSource());
		assertEquals(bPlaying ? State.STARTED : State.PAUSED, mp.getState());
		assertEquals(bPlaying ? "Pause" : "Play", text(R.id.btnPlayPause));
	}

	private static void assertError(String sMessage) {
		assertEquals("Playback Error", dialog().getTitle());
		assertEquals(sMessage, dialog().getMessage());
	}

	@Test
	public void tappedTrackPlaysAndToggles() {
		start("1");
		// a tap while the track loads changes nothing
		stream(sc(2)).setPreparationDelay(1000);
		play(0, 1);
		// EMULATE makes calls made in the wrong player state act as on a device rather than throw,
		// so the tap during loading meets what the app would meet.
		shadowOf(service.getMediaPlayer()).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		assertEquals("Loading...", text(R.id.btnPlayPause));
		player.findViewById(R.id.btnPlayPause).performClick();
		// Waiting out the 1000 ms preparation delay lets playback start; the earlier tap changed
		// nothing.
		idle(1000);
		assertPlays(sc(2), true);
		assertEquals("City Rain", text(R.id.titleTextView));
		player.findViewById(R.id.btnPlayPause).performClick();
		assertPlays(sc(2), false);
		// after the user's pause, the end of a phone call does not resume it
		ShadowAudioManager am = shadowOf(player.getSystemService(AudioManager.class));
		// Pausing gives up audio focus with the same listener that requested it.
		assertSame(am.getLastAudioFocusRequest().listener, am.getLastAbandonedAudioFocusListener());
		player.findViewById(R.id.btnPlayPause).performClick();
		assertPlays(sc(2), true);
	}

	@Test
	public void audioFocusDucksPausesAndStops() {
		start("1");
		stream(sc(1));
		play(0, 0);
		ShadowMediaPlayer mp = shadowOf(service.getMediaPlayer());
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(player.getSystemService(AudioManager.class))
				.getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// Ducking lowers both channels to 0.1 and keeps playing; a transient loss pauses, and
		// regaining focus resumes at full volume.
		assertEquals(0.1f, mp.getLeftVolume(), 0f);
		assertEquals(0.1f, mp.getRightVolume(), 0f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertPlays(sc(1), false);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertPlays(sc(1), true);
		assertEquals(1f, mp.getLeftVolume(), 0f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		// A permanent loss resets the player to IDLE and releases focus, leaving the service
		// unprepared.
		assertEquals(State.IDLE, mp.getState());
		assertSame(focus, shadowOf(player.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
		assertEquals("Play", text(R.id.btnPlayPause));
		assertFalse(service.isPrepared());
	}

	/** What the system does as the stream downloads. */
	private void buffered(int percent) throws Exception {
		// MediaPlayer keeps this listener in a private field; calling it directly feeds in a
		// buffering percentage the way the framework's callback would.
		Field listener = MediaPlayer.class.getDeclaredField("mOnBufferingUpdateListener");
		listener.setAccessible(true);
		MediaPlayer mp = service.getMediaPlayer();
		((MediaPlayer.OnBufferingUpdateListener) listener.get(mp)).onBufferingUpdate(mp, percent);
	}

	@Test
	public void eachTrackShowsItsDuration() throws Exception {
		start("1");
		stream(sc(1));
		// MediaInfo(90000, 0) gives 90000 ms, shown as 1:30, with no preparation delay; the first
		// track shows 1:00 from what stream() registered.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sc(2)), new MediaInfo(90000, 0));
		play(0, 0);
		buffered(100);
		assertEquals("Buffered: 100%   Duration: 1:00", text(R.id.statusTextView));
		play(0, 1);
		buffered(40);
		assertEquals("Buffered: 40%   Duration: 1:30", text(R.id.statusTextView));
	}

	@Test
	public void loadAndPlayErrorsShowDialog() {
		start("1");
		// setDataSource then throws this IOException, which the app reports as a load error.
		ShadowMediaPlayer.addException(DataSource.toDataSource(sc(1)), new IOException("unreachable"));
		play(0, 0);
		assertError("Unable to load this track.");
		// At 1000 ms into playback the shadow raises error what=1, extra=-1004, and the dialog
		// quotes both numbers; idling 2000 ms passes that point.
		stream(sc(2)).scheduleErrorAtOffset(1000, 1, -1004);
		play(0, 1);
		idle(2000);
		assertError("Unable to play this track (1, -1004).");
		assertEquals("Play", text(R.id.btnPlayPause));
	}

	@Test
	public void tappedStationPlays() {
		start("1");
		// a track plays, then the station at the same position is tapped
		stream(sc(2));
		play(0, 1);
		selectTab(1);
		stream("http://radio.lorrolor.example/live/2.mp3");
		// Tapping index 1 again, now in the radio list, must switch to the station stream rather
		// than treat it as the same item.
		play(1, 1);
		assertPlays("http://radio.lorrolor.example/live/2.mp3", true);
		assertEquals("Lorrolor Classics", text(R.id.titleTextView));
	}

	@Test
	public void sliderShiftsTheTappedItem() throws Exception {
		start("6");
		// the resources switch the slider off (bMusicSlider "N")
		Field slider = MusicGridFragment.class.getDeclaredField("bSlider");
		slider.setAccessible(true);
		// The slider is switched on for page 0 by reflection; with it on, a tap on position 5
		// selects item 3 (Gold Chains), while position 1 stays item 1.
		slider.set(page(0), true);
		String sMack = "http://streams.lorrolor.example/audiomack/samplemack/";
		stream(sMack + "gold-chains.mp3");
		stream(sMack + "block-party.mp3");
		play(0, 5);
		assertEquals(3, FeedAccount.getInstance().getSelectionIndex());
		assertPlays(sMack + "gold-chains.mp3", true);
		assertEquals("Gold Chains", text(R.id.titleTextView));
		play(0, 1);
		assertEquals(1, FeedAccount.getInstance().getSelectionIndex());
		assertPlays(sMack + "block-party.mp3", true);
	}
}
