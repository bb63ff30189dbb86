package com.bralevio.rc.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/*
 * SpritesAnimator
 * ---------------
 * Represents a surface which plays sprites animation like a movie.
 * Sprites are scaled to the width and height of the view.
 */
public class SpritesAnimator extends View {
	/**
	 * Equals the default section end; advance clamps the end to the last loaded frame anyway.
	 */
	public static final int ALL_FRAMES = 0x0FFFFFFF;

	public boolean loop = true;

	// Array with resource ids of bitmap
	private int[] _frameResources;
	// Scaled bitmaps for current view's size
	private List<Bitmap> _frames = new ArrayList<Bitmap>();
	// Playing inverval defined by frame rate. Interval = 1000 / frameRate (in msecs)
	private int _interval;
	private int _sectionStart = 0;
	private int _sectionEnd = ALL_FRAMES;
	private int _currentFrame;
	private boolean _playing;
	private boolean _changed = true;
	private Runnable _runnable;

	public SpritesAnimator(Context context) {
		super(context);

		initRunnable();
	}

	public SpritesAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);

		initRunnable();
	}

	public SpritesAnimator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initRunnable();
	}

	private void initRunnable() {
		_runnable = new Runnable() {
			@Override
			public void run() {
				nextFrame();
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Every draw shows the current frame; steps that stay on the same frame do not invalidate.
		if (_frames.size() != 0) {
			canvas.drawBitmap(_frames.get(_currentFrame), 0, 0, null);
		}
		super.onDraw(canvas);
	}

	public void setBitmaps(int[] bitmapResources) throws Exception {
		// Playback is stopped while the resources change, and resumed only if it was running.
		boolean playing = _playing;
		stop();
		_frameResources = bitmapResources;
		// Frames exist only after the view has a measured size; without one, onSizeChanged builds
		// them.
		recreateFrames();
		_currentFrame = Math.min(_currentFrame, Math.min(_sectionEnd, bitmapResources.length - 1));

		if (playing) play();
	}

	private void recreateFrames() {
		_frames.clear();

		// Without a measured size the list stays empty, and playback ticks without drawing until
		// frames exist.
		if ((_frameResources != null) && (getMeasuredHeight() != 0) && (getMeasuredWidth() != 0)) {
			for (int res : _frameResources) {
				Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), res);
				bitmap = Bitmap.createScaledBitmap(bitmap, getMeasuredWidth(), getMeasuredHeight(), false);
				_frames.add(bitmap);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// recalc scaled bitmaps
		recreateFrames();
		invalidate();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void setFrameRate(int frameRate) throws Exception {
		boolean playing = isPlaying();
		stop();
		// 1000 msec / fps
		_interval = (int)(1000.0f / frameRate);
		if (playing) play();
	}

	public void setSectionStart(int value) {
		_sectionStart = value;
		fixCurrentFrame();
	}

	public void setSectionEnd(int value) {
		_sectionEnd = value;
		fixCurrentFrame();
	}

	public void setSectionBounds(int sectionStart, int sectionEnd) {
		_sectionStart = sectionStart;
		_sectionEnd = sectionEnd;
		fixCurrentFrame();
	}

	private void fixCurrentFrame() {
		_currentFrame = Math.max(_sectionStart, _currentFrame);
		_currentFrame = Math.min(_sectionEnd, _currentFrame);
	}

	public void nextFrame() {
		// Snapshot used to tell whether advance moved to a different frame.
		int currentFrame = _currentFrame;
		if (!advance()) {
			stop();
			return;
		}

		if (currentFrame != _currentFrame) {
			_changed = true;
		} else
			_changed = false;
		if (_changed) invalidate();

		// Reposts itself only while playing; stop removes the pending post.
		if (_playing) {
			postDelayed(_runnable, _interval);
		}
	}

	private boolean advance() {
		if (_frames.size() == 0) {
			_changed = false;
			return true;
		}

		// The section end is clamped to the last loaded frame.
		int end = Math.min(_sectionEnd, _frames.size() - 1);
		// Reached when the current frame lies past the section, e.g. after gotoAndStop.
		if (_currentFrame > end) {
			return false;
		}

		_currentFrame++;
		if (_currentFrame <= end) {
			return true;
		}
		// currentFrame > end here
		if (loop) {
			// wrap playing
			_currentFrame = _sectionStart;
			// e.g. five frames, section start 1: after frame 4 the index wraps to 1.
			return true;
		} else {
			// A non-looping animation rests on its last frame.
			_currentFrame = end;
			return false;
		}
	}

	public void play() throws Exception {
		if (_sectionEnd < _sectionStart) throw new Exception("SECTION END IS LARGER THAN SECTION START");
		// A non-looping animation that rests on its last frame is not restarted here; gotoAndPlay
		// moves it back first.
		if (!isPlaying() && isReady() && (loop || _currentFrame < _frameResources.length - 1)) {
			_playing = true;
			invalidate();
			postDelayed(_runnable, _interval);
		}
	}

	public void stop() {
		if (_playing) {
			removeCallbacks(_runnable);
			_playing = false;
		}
	}

	public void gotoAndPlay(int frame) throws Exception {
		stop();
		_currentFrame = Math.min(frame, _frameResources.length - 1);
		play();
	}

	public void gotoAndStop(int frame) {
		stop();
		_currentFrame = Math.min(frame, _frameResources.length - 1);
		invalidate();
	}

	public void clearResources() {
		stop();
		_frames.clear();
	}

	public boolean isReady() {
		return (_interval != 0) && (_frameResources != null) && (_frameResources.length != 0);
	}

	public boolean isPlaying() {
		return _playing;
	}
}
