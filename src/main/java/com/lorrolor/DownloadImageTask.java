package com.lorrolor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a bitmap from a URL, shows it in the ImageView (which may be null), hides the
 * progressBar beside it, then tells the delegate (the bitmap is null when the download failed).
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	public interface DownloadImageDelegate {
		void imageDownloadFinished(ImageView imgView, Bitmap img);
	}

	private ImageView mImageView;
	private DownloadImageDelegate mDelegate;

	public DownloadImageTask(ImageView imageView) {
		this(imageView, null);
	}

	public DownloadImageTask(ImageView imageView, DownloadImageDelegate delegate) {
		mImageView = imageView;
		mDelegate = delegate;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		Bitmap img = null;
		try {
			InputStream in = new URL(urls[0]).openStream();
			img = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), "Image download failed: " + urls[0] + " " + e);
		}
		return img;
	}

	@Override
	protected void onPostExecute(Bitmap img) {
		if (mImageView != null) {
			if (img != null) {
				mImageView.setImageBitmap(img);
			}
			if (mImageView.getParent() instanceof View) {
				ProgressBar spinner = (ProgressBar) ((View) mImageView.getParent())
						.findViewById(R.id.progressBar);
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
