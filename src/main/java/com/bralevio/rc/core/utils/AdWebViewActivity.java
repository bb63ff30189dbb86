/*
 * Same intent and timing pattern as AdImageActivity, with a WebView instead of the image:
 * startActivity packs the duration and URL, onCreate loads the page and posts the finish, and
 * onDestroy cancels it.
 */
package com.bralevio.rc.core.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.bralevio.rc.NobexActivity;

/**
 * Shows the preroll's iframe page for its duration, then finishes.
 */
public class AdWebViewActivity extends NobexActivity {

	private static final String EXTRA_DURATION = "duration";
	private static final String EXTRA_URL = "url";

	private Handler _handler = new Handler();
	private Runnable _finisher = new Runnable() {
		public void run() {
			finish();
		}
	};

	// duration in seconds
	public static void startActivity(Activity activity, int duration, String iFrameUrl) {
		Intent intent = new Intent(activity, AdWebViewActivity.class);
		intent.putExtra(EXTRA_DURATION, duration);
		intent.putExtra(EXTRA_URL, iFrameUrl);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// Ad pages are scripted.
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
		// Seconds become milliseconds: 15 gives 15000. A missing extra gives 0 and finishes almost
		// at once.
		_handler.postDelayed(_finisher, getIntent().getIntExtra(EXTRA_DURATION, 0) * 1000L);
	}

	@Override
	protected void onDestroy() {
		// Drops the pending finish if the screen closed first.
		_handler.removeCallbacks(_finisher);
		super.onDestroy();
	}
}
