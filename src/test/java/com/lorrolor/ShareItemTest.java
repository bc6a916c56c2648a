package com.lorrolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.GridView;

import com.lorrolor.music.MusicPlayerActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

public class ShareItemTest extends AppTestBase {

	private static final String LINK = "http%3A%2F%2Fsoundcloud.com%2Fsampleartist%2Fmorning-light";
	private static final String TEXT = "Listen to Morning Light";
	private MusicPlayerActivity player;

	/** The owner's first SoundCloud track, playing in the player the grid opened. */
	@Before
	public void openPlayer() {
		owner("OWNER_SOUNDCLOUD", "sampleartist", "OWNER_AUDIOSOURCE", "1", "OWNER_TWITTER", "lorrolorfm");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
				"http://streams.lorrolor.example/soundcloud/4001.mp3?client_id=YOUR_CLIENT_ID"), new MediaInfo(60000, 0));
		MainActivity main = startApp();
		GridView grid = (GridView) page(main, 0).getView().findViewById(R.id.gridView);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		player = Robolectric.buildActivity(MusicPlayerActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		settle();
	}

	/** Picks option i of the "Share via" dialog; returns the intent it started, if any. */
	private Intent via(int i) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share via", shadowOf(dialog).getTitle());
		shadowOf(dialog).clickOnItem(i);
		settle();
		return shadowOf(player).getNextStartedActivity();
	}

	private Intent share(int i) {
		player.findViewById(R.id.btnShare).performClick();
		return via(i);
	}

	/** The chooser's intent, with the downloaded artwork attached. */
	private Intent chosenWithArtwork(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		File file = new File(((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("sc-1.png", file.getName());
		assertTrue(file.length() > 0);
		return intent;
	}

	private static void assertDialog(String sTitle) {
		assertEquals(sTitle, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void eachOptionStartsItsShareOrFallsBack() {
		player.findViewById(R.id.btnShare).performClick();
		assertArrayEquals(new CharSequence[] { "Email", "Text Message", "Twitter", "Facebook", "Instagram" },
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		Intent email = chosenWithArtwork(via(0));
		assertEquals("message/rfc822", email.getType());
		assertEquals(TEXT, email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.decode(LINK), email.getStringExtra(Intent.EXTRA_TEXT));

		Intent sms = share(1);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:", sms.getDataString());
		assertEquals(TEXT + " \n" + Uri.decode(LINK), sms.getStringExtra("sms_body"));

		assertEquals("http://twitter.com/share?count=horizontal&original_referer=http%3A%2F%2Fwww.sharesite.example%2Florrolor%2F"
				+ "&url=" + LINK + "&text=Listen+to+Morning+Light&via=lorrolorfm", share(2).getDataString());
		assertEquals("http://www.facebook.com/sharer.php?u=" + LINK + "&t=Listen+to+Morning+Light",
				share(3).getDataString());

		assertNull(share(4));
		assertDialog("Instagram Not Available");
		new ShareItem(player).Share("Morning Light", "", null);
		assertNull(via(4));
		assertDialog("No Image To Share");
	}

	@Test
	public void installedTwitterAppGetsTheTweetWithArtwork() {
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "com.twitter.composer.ComposerActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("image/jpeg"), twitter);

		Intent tweet = chosenWithArtwork(share(2));
		assertEquals("com.twitter.android", tweet.getPackage());
		assertEquals(TEXT + " " + Uri.decode(LINK) + " via @lorrolorfm", tweet.getStringExtra(Intent.EXTRA_TEXT));
	}
}
