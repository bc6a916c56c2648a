package com.lorrolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import com.lorrolor.music.MediaPlayerService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start command (see README): runs the app under Robolectric, as a user would see it, with the
 * sample owner configuration of stubs/owner.properties and the network stand-in of stubs/.
 * For each tab it prints the action bar title and the rows shown, and writes target/tab-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Properties owner = new Properties();
		try (Reader reader = new InputStreamReader(new FileInputStream("stubs/owner.properties"), StandardCharsets.UTF_8)) {
			owner.load(reader);
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (String sKey : owner.stringPropertyNames()) {
			editor.putString(sKey, owner.getProperty(sKey));
		}
		editor.commit();

		// The system's part: the service that MainActivity binds, and a pool for the AsyncTasks
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		MediaPlayerService service = Robolectric.setupService(MediaPlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.onBind(null));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(executor);
		ActionBar bar = activity.getActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			bar.setSelectedNavigationItem(i);
			settle(executor);
			System.out.println("== Tab " + (i + 1) + " \"" + bar.getTabAt(i).getText() + "\", action bar title: " + bar.getTitle());
			Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
			AbsListView list = page == null || page.getView() == null ? null : findList(page.getView());
			Adapter adapter = list == null ? null : list.getAdapter();
			for (int row = 0; adapter != null && row < adapter.getCount(); row++) {
				List<String> texts = new ArrayList<String>();
				collectTexts(adapter.getView(row, null, list), texts);
				System.out.println("   " + String.join(" | ", texts));
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("   dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
				dialog.dismiss();
			}
			screenshot(activity.getWindow().getDecorView(), new File("target/tab-" + (i + 1) + ".png"));
		}
	}

	/** Runs the queued AsyncTasks and the main looper until nothing is left to do. */
	private static void settle(PausedExecutorService executor) {
		for (int i = 0; i < 50; i++) {
			int iRan = executor.runAll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (iRan == 0 && !executor.hasQueuedTasks()) {
				return;
			}
		}
	}

	private static AbsListView findList(View v) {
		if (v instanceof AbsListView) {
			return (AbsListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			AbsListView found = findList(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void collectTexts(View v, List<String> texts) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collectTexts(((ViewGroup) v).getChildAt(i), texts);
		}
	}

	private static void screenshot(View decor, File file) throws Exception {
		int iWidth = decor.getResources().getDisplayMetrics().widthPixels;
		int iHeight = decor.getResources().getDisplayMetrics().heightPixels;
		decor.measure(View.MeasureSpec.makeMeasureSpec(iWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(iHeight, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, iWidth, iHeight);
		Bitmap bitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot: " + file);
	}
}
