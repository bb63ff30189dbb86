/*
 * Started by an intent that carries the duration, image URL and click URL. onCreate shows a bare
 * ImageView, loads the image on a worker thread and posts the finish. onDestroy cancels a finish
 * that is still pending.
 */
package com.bralevio.rc.core.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bralevio.rc.NobexActivity;
import com.bralevio.rc.core.global.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows the preroll image for its duration, then finishes. A tap opens the click URL. One of the
 * app's own screens (NobexActivity), so the app does not count as closed while it shows.
 */
public class AdImageActivity extends NobexActivity {

	private static final String EXTRA_DURATION = "duration";
	private static final String EXTRA_IMAGE_URL = "imageUrl";
	private static final String EXTRA_CLICK_URL = "clickUrl";

	/**
	 * Created on the main thread during field setup, so the finisher runs on the UI thread.
	 */
	private Handler _handler = new Handler();
	private Runnable _finisher = new Runnable() {
		public void run() {
			finish();
		}
	};

	// duration in seconds
	public static void startActivity(Activity activity, int duration, String imageUrl, String clickUrl) {
		Intent intent = new Intent(activity, AdImageActivity.class);
		intent.putExtra(EXTRA_DURATION, duration);
		intent.putExtra(EXTRA_IMAGE_URL, imageUrl);
		intent.putExtra(EXTRA_CLICK_URL, clickUrl);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ImageView image = new ImageView(this);
		setContentView(image);
		final String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
		final String clickUrl = getIntent().getStringExtra(EXTRA_CLICK_URL);
		// An empty or missing click URL makes the tap do nothing.
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!TextUtils.isEmpty(clickUrl))
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
			}
		});
		// The download runs off the main thread, where Android does not allow network access.
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream is = new URL(imageUrl).openStream();
					try {
						final Bitmap bitmap = BitmapFactory.decodeStream(is);
						// Handed to the UI thread because views may only be changed there; a
						// stream that does not decode gives a null bitmap.
						runOnUiThread(new Runnable() {
							public void run() {
								image.setImageBitmap(bitmap);
							}
						});
					} finally {
						is.close();
					}
				} catch (IOException e) {
					// A bad URL or a failed read is only logged, and the screen stays empty until
					// it finishes.
					Logger.logW("AdImageActivity: can't load " + imageUrl, e);
				}
			}
		}).start();
		// Example: duration 5 finishes after 5000 ms; a missing extra reads as 0 and finishes on
		// the next pass of the loop.
		_handler.postDelayed(_finisher, getIntent().getIntExtra(EXTRA_DURATION, 0) * 1000L);
	}

	@Override
	protected void onDestroy() {
		// Removes a finish still pending when the screen closes early, for example by Back.
		_handler.removeCallbacks(_finisher);
		super.onDestroy();
	}
}
