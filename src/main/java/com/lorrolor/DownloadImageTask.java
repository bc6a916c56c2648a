/*
 * Fetches one image URL on a background thread and decodes it to a Bitmap. Back on the main thread
 * it fills the view and hides a progress bar near it. A failed download yields null: the view
 * keeps its old image, the spinner is still hidden and the delegate is still called.
 */
package com.lorrolor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

// Downloads a bitmap, shows it in the ImageView (may be null), hides the progressBar beside it, tells the delegate.
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	/**
	 * Called after every download, whether it worked or not; img is null on failure, and imgView
	 * is the view given to the constructor, which may be null.
	 */
	public interface DownloadImageDelegate {
		void imageDownloadFinished(ImageView imgView, Bitmap img);
	}

	private ImageView mImageView;
	private DownloadImageDelegate mDelegate;

	public DownloadImageTask(ImageView imageView) {
		mImageView = imageView;
	}

	public DownloadImageTask(ImageView imageView, DownloadImageDelegate delegate) {
		mImageView = imageView;
		mDelegate = delegate;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			// Only the first URL is used; any further arguments to execute are ignored.
			InputStream in = new URL(urls[0]).openStream();
			Bitmap img = BitmapFactory.decodeStream(in);
			in.close();
			return img;
		} catch (Exception e) {
			// Any exception, from a bad URL to a failed read, is logged and turned into a null
			// result rather than thrown.
			Log.e(this.getClass().getSimpleName(), "Image download failed: " + urls[0] + " " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap img) {
		if (mImageView != null) {
			if (img != null) {
				mImageView.setImageBitmap(img);
			}
			// The spinner is looked up by id below the image view's parent, so it must sit within
			// that same parent.
			if (mImageView.getParent() instanceof View) {
				View spinner = ((View) mImageView.getParent()).findViewById(R.id.progressBar);
				if (spinner != null) {
					spinner.setVisibility(View.GONE);
				}
			}
		}
		if (mDelegate != null) {
			mDelegate.imageDownloadFinished(mImageView, img);
		}
	}
}
