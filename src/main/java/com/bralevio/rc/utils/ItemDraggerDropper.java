/*
 * Drags a bitmap copy of a view across an overlay surface while the original stays in place, then
 * moves the copy to a target or removes it. The caller feeds touches to onTouchEvent and starts
 * with startDrag. It gets onItemDrag and onItemDrop, answers a drop with goToTarget, which leads
 * to onItemReachedTarget, and ends with done. Only one item is dragged at a time.
 */
package com.bralevio.rc.utils;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ItemDraggerDropper implements ViewAnimation.OnEnd {
	public static interface Listener {
		public void onItemDrag(View item, int dx, int dy);

		public void onItemDrop(View item, int dx, int dy);

		public void onItemReachedTarget(View item);
	}

	private int[] _surfacePos;
	private int[] _startPos;
	private int[] _fingerPos;
	private int[] _fingerStartPos;
	private ImageView _cloneImage;
	private Bitmap _cloneBitmap;
	private ViewGroup _dragSurface;
	private MarginAnimation _anim;

	private View _dragged;
	private boolean _dragging;
	private Listener _listener;

	/**
	 * The surface stays hidden except while a copy is on it.
	 */
	public ItemDraggerDropper(ViewGroup dragSurface) {
		_surfacePos = new int[2];
		_startPos = new int[2];
		_fingerPos = new int[2];
		_fingerStartPos = new int[2];
		_dragSurface = dragSurface;
		if (_dragSurface != null) {
			_dragSurface.setVisibility(View.GONE);
		}
	}

	public boolean startDrag(View item, Listener listener) {
		return startDrag(item, listener, 1f);
	}

	public boolean startDrag(View item, Listener listener, float alpha) {
		// Returns false while another item is dragged or when there is no surface.
		if (_dragged != null || _dragSurface == null) {
			return false;
		}

		_dragSurface.getLocationOnScreen(_surfacePos);

		_dragging = true;
		_listener = listener;
		_dragged = item;
		// Snapshots the item through its drawing cache, then restores the cache setting it had.
		boolean drawingCacheEnabled = _dragged.isDrawingCacheEnabled();
		_dragged.setDrawingCacheEnabled(true);
		_cloneBitmap = Bitmap.createBitmap(_dragged.getDrawingCache());
		_dragged.setDrawingCacheEnabled(drawingCacheEnabled);
		_dragged.getLocationOnScreen(_startPos);
		// The start is made relative to the surface: an item at screen (100, 300) on a surface at
		// (0, 200) starts at (100, 100).
		_startPos[0] -= _surfacePos[0];
		_startPos[1] -= _surfacePos[1];

		_cloneImage = new ImageView(_dragSurface.getContext());
		_cloneImage.setImageBitmap(_cloneBitmap);
		NobexUtils.setAlpha(_cloneImage, alpha);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(_cloneBitmap.getWidth(), _cloneBitmap.getHeight());
		lp.leftMargin = _startPos[0];
		lp.topMargin = _startPos[1];
		lp.gravity = Gravity.TOP;
		// The finger start is the last position given to onTouchEvent, so touches must be fed in
		// before startDrag for the offsets to be right.
		_fingerStartPos[0] = _fingerPos[0];
		_fingerStartPos[1] = _fingerPos[1];
		_cloneImage.setLayoutParams(lp);

		_dragSurface.addView(_cloneImage);

		_dragSurface.setVisibility(View.VISIBLE);

		return true;
	}

	public void onTouchEvent(MotionEvent ev) {
		_fingerPos[0] = (int) ev.getX();
		_fingerPos[1] = (int) ev.getY();
		if (_dragging) {
			if (ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_DOWN) {
				onMove();
			} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				onUp();
			}
		}
	}

	public void onMove() {
		if (!_dragging) return;
		int dx = _fingerPos[0] - _fingerStartPos[0];
		int dy = _fingerPos[1] - _fingerStartPos[1];
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) _cloneImage.getLayoutParams();
		lp.leftMargin = _startPos[0] + dx;
		// The copy moves by the finger offset but sits 40 px higher; a move of (20, 50) from a
		// start of (100, 100) puts it at (120, 110).
		lp.topMargin = _startPos[1] + dy - 40;
		_cloneImage.requestLayout();

		if (_listener != null) {
			_listener.onItemDrag(_dragged, dx, dy);
		}
	}

	public void onUp() {
		if (!_dragging) return;
		if (_listener != null) {
			onMove();
			_dragging = false;
			_listener.onItemDrop(_dragged, _fingerPos[0] - _fingerStartPos[0], _fingerPos[1] - _fingerStartPos[1]);
		}
	}

	/**
	 * Ignores any item but the dragged one. It clears all drag state and stops a running move, so
	 * a new drag can start.
	 */
	public void done(View item) {
		if (item != _dragged) return;
		_dragSurface.removeView(_cloneImage);
		_cloneImage = null;
		_cloneBitmap = null;
		_dragSurface.setVisibility(View.GONE);
		_dragged = null;
		_dragging = false;
		_listener = null;
		if (_anim != null) {
			_anim.stop();
			_anim = null;
		}
	}

	/**
	 * Targets are offsets from the start position, so (0, 0) returns the copy to where the item
	 * sits. A zero duration, or a copy already at the target, places it at once and reports
	 * onItemReachedTarget right away; otherwise the report waits for the animation's end.
	 */
	public void goToTarget(View item, int targetLeft, int targetTop, int duration) {
		if (item != _dragged) return;

		_dragging = false;

		if (_anim != null) {
			_anim.stop();
			_anim = null;
		}

		FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) _cloneImage.getLayoutParams();
		if (duration != 0 && (current.leftMargin != _startPos[0] + targetLeft || current.topMargin != _startPos[1] + targetTop)) {

			// Null right and bottom targets leave those margins untouched.
			_anim = new MarginAnimation(_cloneImage, _startPos[0] + targetLeft, _startPos[1] + targetTop, null, null);
			_anim.addOnEndListener(this);
			_anim.start(duration);
		} else {
			// without animation
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) _cloneImage.getLayoutParams();
			lp.leftMargin = _startPos[0] + targetLeft;
			lp.topMargin = _startPos[1] + targetTop;
			_cloneImage.requestLayout();

			if (_listener != null) {
				_listener.onItemReachedTarget(_dragged);
			}
		}
	}

	public void onAnimationEnd(View view, ViewAnimation animation) {
		_anim = null;
		if (_listener != null) {
			_listener.onItemReachedTarget(_dragged);
		}
	}

	public int getFingerX() {
		return _fingerPos[0];
	}

	public int getFingerY() {
		return _fingerPos[1];
	}
}
