/*
 * Checks the More tab's list: which rows appear with and without owner settings, what each row
 * starts when tapped, how Call and Text behave when no app can take them, and which banner ad is
 * placed. Helpers open tab 4 and keep its ListView, tap a row found by its text, and return the
 * next started Intent, which the tests then check by its component, action, data or email extras.
 */
package com.lorrolor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.widget.*;

import com.google.android.gms.ads.AdView;
import com.lorrolor.photo.PhotoGalleryActivity;
import com.lorrolor.twitter.TwitterActivity;
import com.lorrolor.video.YoutubeListActivity;
import com.millennialmedia.android.MMAdView;

import java.util.Arrays;

import org.junit.Test;

public class MoreFragmentTest extends AppTestBase {

	private ListView list;

	/**
	 * Each call starts the app again, so list always points at the newest More tab's ListView.
	 */
	private void more() {
		startApp();
		selectTab(4);
		list = find(4, R.id.moreListView);
	}

	/**
	 * Returns null when the tap started no activity, which the Call and Text test expects before a
	 * handler is installed.
	 */
	private Intent tap(String title) {
		click(list, rows(list, R.id.rowTextView).indexOf(title));
		return shadowOf(activity).getNextStartedActivity();
	}

	private void assertOpens(String title, Class<?> screen) {
		assertEquals(title, screen.getName(), tap(title).getComponent().getClassName());
	}

	private void assertViews(String title, String url) {
		assertViews(title, Intent.ACTION_VIEW, url);
	}

	private void assertViews(String title, String action, String url) {
		Intent intent = tap(title);
		assertEquals(title, action, intent.getAction());
		assertEquals(title, url, intent.getDataString());
	}

	/**
	 * The subject and body are fixed apart from the device's manufacturer, model and OS release,
	 * which come from Build.
	 */
	private Intent email(String title) {
		Intent send = sent(tap(title));
		assertEquals(">>> Lorrolor", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Model: " + Build.MANUFACTURER + " " + Build.MODEL + "\nOS: " + Build.VERSION.RELEASE
				+ "\nVersion: 1.0\n-----\n\n", send.getStringExtra(Intent.EXTRA_TEXT));
		return send;
	}

	private RelativeLayout banner() {
		return find(4, R.id.admob);
	}

	@Test
	public void fullOwnerListsAllRowsAndAdMob() throws Exception {
		sampleOwner();
		more();
		// With sampleOwner's settings fourteen rows appear in this fixed order, the phone and SMS
		// numbers shown in the row text.
		assertEquals(Arrays.asList("About", "Call 5550100", "@lorrolor", "Buy Music", "Home Menu", "Live Video",
				"Email Us", "Website", "Periscope (@lorrolorlive)", "Shop", "Photos", "Links", "Text 5550101", "Videos"),
				rows(list, R.id.rowTextView));
		assertEquals(1, banner().getChildCount());
		assertTrue(banner().getChildAt(0) instanceof AdView);
	}

	@Test
	public void emptyOwnerShowsDefaultRows() {
		more();
		assertEquals(Arrays.asList("About", "Twitter", "Buy Music", "Email", "Website", "Shop", "Photos", "Videos"),
				rows(list, R.id.rowTextView));
		assertOpens("Twitter", TwitterActivity.class);
		assertViews("Website", "http://www.lorrolor.example");
		// Without an owner address the email intent carries no recipient extra at all, and no
		// banner view is added.
		assertNull(email("Email").getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(0, banner().getChildCount());
	}

	@Test
	public void eachRowOpensItsScreenOrAddress() throws Exception {
		sampleOwner();
		more();
		assertOpens("About", AboutActivity.class);
		assertOpens("Videos", YoutubeListActivity.class);
		assertOpens("Photos", PhotoGalleryActivity.class);
		assertOpens("@lorrolor", TwitterActivity.class);
		assertOpens("Links", LinksActivity.class);
		assertViews("Buy Music", "http://www.lorrolor.example/buy");
		assertViews("Shop", "http://shop.lorrolor.example");
		assertViews("Home Menu", "http://www.lorrolor.example/menu");
		assertViews("Website", "http://www.lorrolor.example");
		assertViews("Periscope (@lorrolorlive)", "http://www.periscope.tv/lorrolorlive");
		assertViews("Live Video", "http://www.lorrolor.example/live");
		assertArrayEquals(new String[] { "owner@lorrolor.example" }, email("Email Us").getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void callAndTextNeedAnApp() throws Exception {
		sampleOwner();
		more();
		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
		// no installed activity resolves, so the first tap starts nothing and a dialog is shown
		// instead.
		shadowOf(app).checkActivities(true);
		String[][] rows = {
				{ "Call 5550100", Intent.ACTION_DIAL, "tel:5550100", "Unable to call this number from this device." },
				{ "Text 5550101", Intent.ACTION_SENDTO, "sms:5550101", "Unable to send text messages from this device." } };
		for (String[] row : rows) {
			assertNull(tap(row[0]));
			assertEquals("Not supported on this Device", dialog().getTitle());
			assertEquals(row[3], dialog().getMessage());
			// Registering a handler for that exact action and URI lets the same tap go through on
			// the second try.
			installApp(new Intent(row[1], Uri.parse(row[2])), "com.example.phone", "com.example.phone.Main");
			assertViews(row[0], row[1], row[2]);
		}
	}

	@Test
	public void rowsOfASecondMoreTabStillAct() throws Exception {
		sampleOwner();
		// a second app in the same process reuses the list the first one built
		more();
		more();
		// Taps go to the newest list, so each check proves the reused rows still act for the
		// second activity.
		assertViews("Call 5550100", Intent.ACTION_DIAL, "tel:5550100");
		assertViews("Text 5550101", Intent.ACTION_SENDTO, "sms:5550101");
		assertViews("Periscope (@lorrolorlive)", "http://www.periscope.tv/lorrolorlive");
		assertOpens("Links", LinksActivity.class);
	}

	@Test
	public void millennialAdRefreshesUntilRemoved() {
		owner("AdPublisherID", "mm12345");
		more();
		assertEquals(1, banner().getChildCount());
		assertTrue(banner().getChildAt(0) instanceof MMAdView);
		// 50dp in pixels, for example 50 at density 1.0 and 75 at 1.5, the height the Millennial
		// banner layout gets.
		int iHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
				activity.getResources().getDisplayMetrics());
		assertEquals(iHeight, banner().getLayoutParams().height);
		// each refresh sizes the layout again
		for (int i = 0; i < 2; i++) {
			// Zeroing the height first means only a refresh within the 60-second idle can restore
			// it.
			banner().getLayoutParams().height = 0;
			idle(60000);
			assertEquals(iHeight, banner().getLayoutParams().height);
		}

		// An id of "0" turns the Millennial banner off, and running LoadBannerTask by hand applies
		// the change to the page already shown.
		owner("AdPublisherID", "0");
		((MoreFragment) page(4)).new LoadBannerTask().execute();
		settle();
		assertEquals(0, banner().getChildCount());
		banner().getLayoutParams().height = 0;
		// After the ad is removed, two minutes of idle time must bring no further refresh that
		// resizes the layout.
		idle(120000);
		assertEquals(0, banner().getLayoutParams().height);
	}
}
