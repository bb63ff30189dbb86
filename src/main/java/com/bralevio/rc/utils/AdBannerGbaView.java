/*
 * Shows one ad made of optional text and an optional image in a view inflated from the ad layout,
 * and opens the ad's click URL in a browser when tapped. init builds an AdBannerManager from the
 * screen size and the WebView user agent, and the manager then hands each ad to onUpdate. update
 * loads the image and posts the view changes to updateAd. Window visibility starts and stops the
 * manager, and detaching destroys it, so init must run before the view is shown for ads to arrive.
 */
package com.bralevio.rc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralevio.rc.R;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.utils.AdBannerManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class AdBannerGbaView extends RelativeLayout implements View.OnClickListener, AdBannerManager.AdBannerGbaListener
{
	private Context context;

	public static interface Listener
	{
		public void onAdUpdate(AdBannerGbaView adv);
	}

	private TextView _text;
	private ImageView _image;
	/**
	 * URL and bitmap of the last image that loaded; a repeat of the same URL reuses this bitmap
	 * instead of downloading it again.
	 */
	private String _imageUrl;
	private Bitmap _imageBitmap;
	private String _clickUrl;
	private AdBannerManager _manager;

	/**
	 * Told after each update that leaves the ad visible; not called when the ad is hidden.
	 */
	public Listener listener;

	public AdBannerGbaView(Context context)
	{
		super(context);
		this.context = context;
	}

	public AdBannerGbaView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	public AdBannerGbaView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * Must be called once after construction. The context has to be an Activity, since it is cast
	 * to read the display size. The banner stays hidden until the first ad with text or an image
	 * arrives.
	 */
	public void init()
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.ad, this);

		setVisibility(View.GONE);
		_text = (TextView) findViewById(R.id.ad_text);
		_image = (ImageView) findViewById(R.id.ad_image);

		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		_manager = new AdBannerManager(this, dm.widthPixels, dm.heightPixels, new WebView(context).getSettings().getUserAgentString());

		setOnClickListener(this);
	}

	private void update(String imgUrl, String txt, String clkUrl)
	{
		Bitmap img = null;
		boolean updateImage = !TextUtils.equals(_imageUrl, imgUrl);
		// A new, non-empty URL is downloaded. If that fails, img stays null so the image is
		// hidden, while the stored URL and bitmap are kept, so the same URL is tried again on the
		// next update.
		if (updateImage && !TextUtils.isEmpty(imgUrl))
		{
			img = bitmapFromUrl(imgUrl, "src");
			if (img == null)
				Logger.logE("ABGV: img is null: " + imgUrl);
			else
			{
				_imageUrl = imgUrl;
				_imageBitmap = img;
			}
		}
		// The same URL again shows the bitmap already loaded for it.
		else if (!updateImage)
			img = _imageBitmap;
		txt = txt == null ? "" : txt.trim();
		_clickUrl = clkUrl;

		final Bitmap finalImg = img;
		final String finalTxt = txt;

		// The download above runs on the calling thread; the view changes are posted to the view's
		// queue so they run on the UI thread.
		post(new Runnable()
		{
			public void run()
			{
				updateAd(finalTxt, finalImg);
			}
		});
	}

	private void updateAd(String txt, Bitmap img)
	{
		// Empty text and no image hide the whole banner.
		if (txt.length() == 0 && img == null)
			setVisibility(View.GONE);
		else
		{
			_text.setText(txt);
			_text.setVisibility(txt.length() == 0 ? View.GONE : View.VISIBLE);

			if (img != null)
			{
				_image.setImageBitmap(img);
				_image.setVisibility(View.VISIBLE);
			}
			else
			{
				_image.setImageDrawable(null);
				_image.setVisibility(View.GONE);
			}

			// Margins are in pixels. With both shown, the image gets 7 above and 0 below and the
			// text 3 above and 7 below, leaving a 3 px gap between them; either one alone gets 7
			// on both sides.
			if (_text.getVisibility() == View.VISIBLE)
			{
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) _text.getLayoutParams();
				lp.topMargin = _image.getVisibility() == View.VISIBLE ? 3 : 7;
				lp.bottomMargin = 7;
				_text.requestLayout();
			}

			if (_image.getVisibility() == View.VISIBLE)
			{
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) _image.getLayoutParams();
				lp.topMargin = 7;
				lp.bottomMargin = _text.getVisibility() == View.VISIBLE ? 0 : 7;
				_image.requestLayout();
			}

			setVisibility(View.VISIBLE);
			if (listener != null)
				listener.onAdUpdate(this);
		}
	}

	private Bitmap bitmapFromUrl(String url, String src_name)
	{
		InputStream is;
		try
		{
			is = (InputStream) new URL(url).getContent();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			if (bitmap == null)
			{
				Logger.logE("ABGV: Failed decoding bitmap.");
				return null;
			}
			return bitmap;
		}
		catch (IOException e)
		{
			Logger.logW("ABGV: Can't create drawable from URL: " + url, e);
			return null;
		}
	}

	public void onClick(View view)
	{
		// Taps do nothing until an ad with a click URL has arrived.
		if (!TextUtils.isEmpty(_clickUrl))
		{
			try
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_clickUrl));
				getContext().startActivity(browserIntent);
			}
			catch (Exception ex)
			{
			}
		}
	}

	public void onUpdate(String imgUrl, String txt, String clkUrl)
	{
		update(imgUrl, txt, clkUrl);
	}

	public void onResume()
	{
		if (_manager != null)
		{
			if (AdBannerManager.debug)
				Logger.logV("onResume");
			_manager.start();
		}
	}

	private void onPause()
	{
		if (_manager != null)
		{
			if (AdBannerManager.debug)
				Logger.logV("onPause");
			_manager.stop();
		}
	}

	private void onDestroy()
	{
		if (_manager != null)
		{
			if (AdBannerManager.debug)
				Logger.logV("onDestroy");
			_manager.destroy();
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		if (visibility == View.VISIBLE)
			onResume();
		else
			onPause();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		onDestroy();
	}
}
