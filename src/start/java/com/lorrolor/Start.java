/*
 * Runs the app under Robolectric with the sample owner settings and then visits every tab in
 * order. For each tab it selects the tab, lets background work settle, finds the first list or
 * grid in the page's view tree and prints every adapter row. It then reports and dismisses any
 * dialog still showing and draws the whole window to a PNG. Native graphics mode is used so that
 * drawing produces real pixels.
 */
package com.lorrolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start command (see README): prints each tab's title and rows, writes target/tab-N.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		sampleOwner();
		startApp();
		ActionBar bar = activity.getActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			selectTab(i);
			System.out.println("== Tab " + (i + 1) + " \"" + bar.getTabAt(i).getText() + "\", action bar title: " + bar.getTitle());
			// The search visits views in pre-order and stops at the first AbsListView it finds, so
			// only one list per page is printed.
			for (View v : views(page(i).getView())) {
				if (v instanceof AbsListView) {
					printRows((AbsListView) v);
					break;
				}
			}
			// The latest dialog may come from an earlier tab, so it is reported only while it is
			// still showing. Dismissing it keeps it out of this screenshot and out of the next
			// tab's check.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("   dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
				dialog.dismiss();
			}
			screenshot(activity.getWindow().getDecorView(), new File("target/tab-" + (i + 1) + ".png"));
		}
	}

	/**
	 * Flattens the tree in pre-order: the view itself, then each child's subtree in order.
	 * Example: a layout holding a text and a list gives the layout, the text, the list, then the
	 * list's own children.
	 */
	private static List<View> views(View v) {
		List<View> views = new ArrayList<>();
		views.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			views.addAll(views(((ViewGroup) v).getChildAt(i)));
		}
		return views;
	}

	private static void printRows(AbsListView list) {
		// Rows are built fresh from the adapter rather than read off the screen, so rows scrolled
		// out of view are printed too; a list without an adapter prints nothing.
		for (int row = 0; list.getAdapter() != null && row < list.getAdapter().getCount(); row++) {
			List<String> texts = new ArrayList<>();
			for (View v : views(list.getAdapter().getView(row, null, list))) {
				// Hidden and empty texts are dropped, so each row lists only the text a user would
				// see.
				if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
					texts.add(((TextView) v).getText().toString());
				}
			}
			System.out.println("   " + String.join(" | ", texts));
		}
	}

	private static void screenshot(View decor, File file) throws Exception {
		DisplayMetrics metrics = decor.getResources().getDisplayMetrics();
		// The window was never laid out on a real screen, so it is measured and laid out at the
		// display size before it is drawn.
		decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
		Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Creates target/ if needed; the parent is never null here, because the path always has a
		// directory part.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot: " + file);
	}
}
