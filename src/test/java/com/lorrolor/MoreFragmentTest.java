package com.lorrolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.lorrolor.photo.PhotoGalleryActivity;
import com.lorrolor.twitter.TwitterActivity;
import com.lorrolor.video.YoutubeListActivity;
import com.millennialmedia.android.MMAdView;

import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MoreFragmentTest extends AppTestBase {

	private MainActivity activity;

	private void fullOwner() throws Exception {
		Properties props = new Properties();
		try (FileReader reader = new FileReader("stubs/owner.properties")) {
			props.load(reader);
		}
		for (String sKey : props.stringPropertyNames()) {
			owner(sKey, props.getProperty(sKey));
		}
	}

	/** Starts the app and shows the More tab; returns its list. */
	private ListView more() {
		activity = startApp();
		selectTab(activity, 4);
		return (ListView) page(activity, 4).getView().findViewById(R.id.moreListView);
	}

	private List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.rowTextView)).getText().toString());
		}
		return titles;
	}

	/** Taps the row titled so; returns the activity it started, or null. */
	private Intent tap(ListView list, String title) {
		int i = titles(list).indexOf(title);
		assertTrue(title, i >= 0);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		return shadowOf(activity).getNextStartedActivity();
	}

	private void assertOpens(ListView list, String title, Class<?> screen) {
		assertEquals(title, screen.getName(), tap(list, title).getComponent().getClassName());
	}

	private void assertViews(ListView list, String title, String action, String url) {
		Intent intent = tap(list, title);
		assertNotNull(title, intent);
		assertEquals(title, action, intent.getAction());
		assertEquals(title, url, intent.getDataString());
	}

	private Intent email(ListView list, String title) {
		Intent chooser = tap(list, title);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(">>> Lorrolor", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Model: " + Build.MANUFACTURER + " " + Build.MODEL + "\nOS: " + Build.VERSION.RELEASE
				+ "\nVersion: 1.0\n-----\n\n", send.getStringExtra(Intent.EXTRA_TEXT));
		return send;
	}

	private RelativeLayout banner() {
		return (RelativeLayout) page(activity, 4).getView().findViewById(R.id.admob);
	}

	@Test
	public void fullOwnerListsEveryRowAndShowsAnAdMobBanner() throws Exception {
		fullOwner();
		assertEquals(Arrays.asList("About", "Call 5550100", "@lorrolor", "Buy Music", "Home Menu", "Live Video",
				"Email Us", "Website", "Periscope (@lorrolorlive)", "Shop", "Photos", "Links", "Text 5550101", "Videos"),
				titles(more()));
		assertEquals(1, banner().getChildCount());
		assertTrue(banner().getChildAt(0) instanceof AdView);
	}

	@Test
	public void emptyOwnerListsTheDefaultRowsWithDefaultActionsAndNoBanner() {
		ListView list = more();
		assertEquals(Arrays.asList("About", "Twitter", "Buy Music", "Email", "Website", "Shop", "Photos", "Videos"),
				titles(list));
		assertOpens(list, "Twitter", TwitterActivity.class);
		assertViews(list, "Website", Intent.ACTION_VIEW, "http://www.lorrolor.example");
		// no owner address: no recipient array
		assertNull(email(list, "Email").getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(0, banner().getChildCount());
	}

	@Test
	public void eachRowOpensItsScreenOrAddress() throws Exception {
		fullOwner();
		ListView list = more();
		assertOpens(list, "About", AboutActivity.class);
		assertOpens(list, "Videos", YoutubeListActivity.class);
		assertOpens(list, "Photos", PhotoGalleryActivity.class);
		assertOpens(list, "@lorrolor", TwitterActivity.class);
		assertOpens(list, "Links", LinksActivity.class);
		assertViews(list, "Buy Music", Intent.ACTION_VIEW, "http://www.lorrolor.example/buy");
		assertViews(list, "Shop", Intent.ACTION_VIEW, "http://shop.lorrolor.example");
		assertViews(list, "Home Menu", Intent.ACTION_VIEW, "http://www.lorrolor.example/menu");
		assertViews(list, "Website", Intent.ACTION_VIEW, "http://www.lorrolor.example");
		assertViews(list, "Periscope (@lorrolorlive)", Intent.ACTION_VIEW, "http://www.periscope.tv/lorrolorlive");
		assertViews(list, "Live Video", Intent.ACTION_VIEW, "http://www.lorrolor.example/live");
		assertArrayEquals(new String[] { "owner@lorrolor.example" },
				email(list, "Email Us").getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void callAndTextStartWhenAnAppTakesThemElseSayNotSupported() throws Exception {
		fullOwner();
		ListView list = more();
		shadowOf(app).checkActivities(true);
		String[][] rows = {
				{ "Call 5550100", Intent.ACTION_DIAL, "tel:5550100", "Unable to call this number from this device." },
				{ "Text 5550101", Intent.ACTION_SENDTO, "sms:5550101", "Unable to send text messages from this device." } };
		for (String[] row : rows) {
			assertNull(tap(list, row[0]));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Not supported on this Device", shadowOf(dialog).getTitle());
			assertEquals(row[3], shadowOf(dialog).getMessage());

			// an app that takes it
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "com.example.phone";
			info.activityInfo.name = "com.example.phone.Main";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(row[1], Uri.parse(row[2])), info);
			assertViews(list, row[0], row[1], row[2]);
		}
	}

	@Test
	public void rowsOfAMoreTabCreatedAfterTheListWasBuiltStillAct() throws Exception {
		fullOwner();
		more();
		// a second app in the same process: its More tab reuses the list the first one built
		ListView list = more();
		assertViews(list, "Call 5550100", Intent.ACTION_DIAL, "tel:5550100");
		assertViews(list, "Text 5550101", Intent.ACTION_SENDTO, "sms:5550101");
		assertViews(list, "Periscope (@lorrolorlive)", Intent.ACTION_VIEW, "http://www.periscope.tv/lorrolorlive");
		assertOpens(list, "Links", LinksActivity.class);
	}

	@Test
	public void millennialBannerIsSizedAndRefreshedUntilRemoved() {
		owner("AdPublisherID", "mm12345");
		more();
		assertEquals(1, banner().getChildCount());
		assertTrue(banner().getChildAt(0) instanceof MMAdView);
		int iHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
				activity.getResources().getDisplayMetrics());
		assertEquals(iHeight, banner().getLayoutParams().height);

		// each refresh loads an ad, which sizes the layout again
		for (int i = 0; i < 2; i++) {
			banner().getLayoutParams().height = 0;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
			assertEquals(iHeight, banner().getLayoutParams().height);
		}

		owner("AdPublisherID", "0");
		MoreFragment fragment = page(activity, 4);
		fragment.new LoadBannerTask().execute();
		settle();
		assertEquals(0, banner().getChildCount());
		banner().getLayoutParams().height = 0;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		assertEquals(0, banner().getLayoutParams().height);
	}
}
