/*
 * Static helpers for bitmaps, views and screen facts. Most read resources through the
 * AppletApplication singleton, so callers pass no Context. The dp/px conversions and screen size
 * come from the display metrics of the application resources. roundBitmapCorners copies a bitmap
 * and clips it with a rounded-rectangle mask. The remaining helpers toggle scrolling, the soft
 * keyboard, drawn alpha and drawer state.
 */
package com.bralevio.rc.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.bralevio.rc.core.AppletApplication;

public class NobexUtils {
	/**
	 * Same value as the platform's extra-large size bits; isTabletVersion compares it within
	 * SCREENLAYOUT_SIZE_MASK.
	 */
	public static final int SCREENLAYOUT_SIZE_XLARGE = 0x00000004;

	/**
	 * Keeps the RGB of the default text colour and replaces its alpha byte with alpha (0..255).
	 */
	public static void setTextAlpha(TextView t, int alpha) {
		int rgb = t.getTextColors().getDefaultColor();
		// For example, default 0xFF336699 with alpha 128 gives 0x80336699; alpha above 255 would
		// spill past the byte.
		rgb = (rgb & 0x00FFFFFF) | (alpha << 24);
		t.setTextColor(rgb);
	}

	public static Bitmap roundBitmapCorners(Bitmap bitmap, int roundPx) {
		final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
				.getHeight(), Bitmap.Config.ARGB_8888);
		// createBitmap allocates buffer according density
		output.setDensity(Bitmap.DENSITY_NONE);
		final Canvas canvas = new Canvas(output);

		// The source is drawn first; the DST_IN mask below then keeps these pixels only where the
		// mask is opaque, so the corners become transparent.
		canvas.drawBitmap(bitmap, 0, 0, null);

		// Create mask
		final Bitmap mask = createRoundedMask(bitmap.getWidth(), bitmap.getHeight(), roundPx);

		// Draw mask
		final Paint roundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		roundPaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
		canvas.drawBitmap(mask, 0, 0, roundPaint);

		return output;
	}

	private static Bitmap createRoundedMask(int width, int height, int roundPx) {
		final Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// createBitmap allocates buffer according density
		mask.setDensity(Bitmap.DENSITY_NONE);
		final Canvas maskCanvas = new Canvas(mask);

		final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN uses only the mask's alpha, so the red channel has no effect on the result.
		maskPaint.setColor(0xffff0000);
		final RectF maskRect = new RectF(0, 0, width, height);
		maskCanvas.drawRoundRect(maskRect, roundPx, roundPx, maskPaint);

		return mask;
	}

	public static int getResInteger(int id) {
		return AppletApplication.getInstance().getApplicationContext().getResources().getInteger(id);
	}

	public static DisplayMetrics getDisplayMetrics() {
		Resources resources = AppletApplication.getInstance().getApplicationContext().getResources();
		return resources.getDisplayMetrics();
	}

	public static float getDensity() {
		return getDisplayMetrics().density;
	}

	public static float dpToPx(float dp) {
		// For example, 16 dp at density 2.0 gives 32 px.
		return dp * getDensity();
	}

	public static float pxToDp(float px) {
		return px / getDensity();
	}

	public static int getScreenWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return getDisplayMetrics().heightPixels;
	}

	private static void disableScroller(ScrollView scroller) {
		// Consume all touches so the scroller can't be scrolled
		scroller.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	private static void enableScroller(ScrollView scroller) {
		// Removing the listener lets touches reach the scroller's normal handling again.
		scroller.setOnTouchListener(null);
	}

	/**
	 * A null scroller is ignored.
	 */
	public static void setScrollerEnabled(ScrollView scroller, boolean enabled) {
		if (scroller != null) {
			if (enabled) enableScroller(scroller);
			else disableScroller(scroller);
		}
	}

	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)view.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(View view) {
		InputMethodManager inputManager = (InputMethodManager)view.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void setAlpha(View view, float alpha) {
		// Same start and end alpha with zero duration, kept by fillAfter. This changes only how
		// the view is drawn, not its own alpha property.
		AlphaAnimation a = new AlphaAnimation(alpha, alpha);
		a.setDuration(0);
		a.setFillAfter(true);
		view.startAnimation(a);
	}

	public static void stopSlidingDrawerAnimation(SlidingDrawer drawer) {
		if (drawer != null) {
			if (drawer.isOpened()) {
				// The non-animated open or close matching the current state moves the drawer
				// straight to that state.
				drawer.open();
			} else {
				drawer.close();
			}
		}
	}

	public static boolean isScreenSize(int screenSize) {
		Configuration config = AppletApplication.getInstance().getResources().getConfiguration();

		// Only the size bits are compared, and they must match exactly.
		return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == screenSize;
	}

	public static boolean isTabletVersion() {
		return isScreenSize(Configuration.SCREENLAYOUT_SIZE_LARGE) ||
				isScreenSize(SCREENLAYOUT_SIZE_XLARGE);
	}
}
