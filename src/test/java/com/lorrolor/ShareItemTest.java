/*
 * Opens the player on the first SoundCloud track and tests the Share button's chooser. Each of its
 * five options builds an Intent with the track title, the decoded link and the artwork file, or
 * builds a web share URL, or shows a fallback dialog when the target app or the image is missing.
 */
package com.lorrolor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.*;

public class ShareItemTest extends AppTestBase {

	/**
	 * Held URL-encoded, as the web share URLs use it; Uri.decode gives the plain link that email
	 * and SMS carry.
	 */
	private static final String LINK = "http%3A%2F%2Fsoundcloud.com%2Fsampleartist%2Fmorning-light";
	private static final String TEXT = "Listen to Morning Light";

	@Before
	public void openPlayer() {
		stream(sc(1));
		startApp("1", "OWNER_SOUNDCLOUD", "sampleartist", "OWNER_TWITTER", "lorrolorfm");
		play(0, 0);
	}

	/**
	 * Picks option i in the open Share via dialog and returns what the player started, or null
	 * when it started nothing.
	 */
	private Intent via(int i) {
		assertEquals("Share via", dialog().getTitle());
		dialog().clickOnItem(i);
		settle();
		return shadowOf(player).getNextStartedActivity();
	}

	private Intent share(int i) {
		player.findViewById(R.id.btnShare).performClick();
		return via(i);
	}

	private static Intent withArtwork(Intent chooser) {
		Intent intent = sent(chooser);
		File file = new File(((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("sc-1.png", file.getName());
		assertTrue(file.length() > 0);
		return intent;
	}

	@Test
	public void eachOptionSharesOrFallsBack() {
		player.findViewById(R.id.btnShare).performClick();
		assertArrayEquals(new String[] { "Email", "Text Message", "Twitter", "Facebook", "Instagram" }, dialog().getItems());
		Intent email = withArtwork(via(0));
		assertEquals("message/rfc822", email.getType());
		assertEquals(TEXT, email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.decode(LINK), email.getStringExtra(Intent.EXTRA_TEXT));

		Intent sms = share(1);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:", sms.getDataString());
		assertEquals(TEXT + " \n" + Uri.decode(LINK), sms.getStringExtra("sms_body"));

		// Spaces in the text are form-encoded as +, while the url parameter keeps the %-escaped
		// link.
		assertEquals("http://twitter.com/share?count=horizontal&original_referer=http%3A%2F%2Fwww.sharesite.example%2Florrolor%2F"
				+ "&url=" + LINK + "&text=Listen+to+Morning+Light&via=lorrolorfm", share(2).getDataString());
		assertEquals("http://www.facebook.com/sharer.php?u=" + LINK + "&t=Listen+to+Morning+Light", share(3).getDataString());

		assertNull(share(4));
		assertEquals("Instagram Not Available", dialog().getTitle());
		// A share with an empty second argument and a null third makes the Instagram option report
		// no image instead of no app.
		new ShareItem(player).Share("Morning Light", "", null);
		assertNull(via(4));
		assertEquals("No Image To Share", dialog().getTitle());
	}

	@Test
	public void twitterAppGetsTweetWithArtwork() {
		installApp(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), "com.twitter.android",
				"com.twitter.composer.ComposerActivity");
		Intent tweet = withArtwork(share(2));
		assertEquals("com.twitter.android", tweet.getPackage());
		assertEquals(TEXT + " " + Uri.decode(LINK) + " via @lorrolorfm", tweet.getStringExtra(Intent.EXTRA_TEXT));
	}
}
