/*
 * Base for view animations built on an Android Animation that a subclass supplies through
 * setAnimation before start is called. start sets the duration and the interpolator, schedules a
 * fallback that forces jumpToEnd if the end callback never comes, and starts the animation on the
 * view. OnEnd listeners hear of the end at most once per start: the animation's own end posts the
 * notice to the view's queue, while jumpToEnd applies the final state and notifies at once. stop
 * drops both pending posts and rearms the notice.
 */
package com.bralevio.rc.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public abstract class ViewAnimation implements Animation.AnimationListener {

	/**
	 * Marker type for the stored listeners; only OnEnd listeners are added, so the cast when
	 * notifying holds.
	 */
	private interface Listener {
	}

	public interface OnEnd extends Listener {

		void onAnimationEnd(View source, ViewAnimation animation);
	}

	protected Animation _animation;
	public int timeout = 1000;
	private List<Listener> _onEnd = new ArrayList<Listener>();
	/**
	 * Used by the start overloads that take no duration; 0 until set.
	 */
	private Long _duration = 0L;

	private Runnable _timer = new Runnable() {

		@Override
		public void run() {

			jumpToEnd();
		}
	};

	private Runnable _notify = new Runnable() {

		@Override
		public void run() {

			notifyAnimationEnd();
		}
	};

	private boolean _notified;
	protected View _view;

	protected abstract class InternalAnimation extends Animation {

		public void jumpToEnd() {

			// Applies the end state, interpolated time 1, with no Transformation object, so a
			// subclass's applyTransformation must not rely on one.
			applyTransformation(1, null);
		}
	}

	protected ViewAnimation(View source) {

		_view = source;
	}

	public long getDuration() {

		return _duration;
	}

	public void setDuration(long value) {

		_duration = value;
	}

	public void start() {

		start(new DecelerateInterpolator());
	}

	public void start(long duration) {

		_duration = duration;
		start(new DecelerateInterpolator());
	}

	public void start(long duration, Interpolator speed) {

		_duration = duration;
		start(speed);
	}

	public void start(Interpolator speed) {

		_notified = false;
		startInternalAnimation(_animation, _duration, speed);
	}

	public void stop() {

		_animation.cancel();
		_view.removeCallbacks(_timer);
		_view.removeCallbacks(_notify);
		// Rearms the notice so that a later end or jumpToEnd reports again.
		_notified = false;
	}

	public void reset() {

		_animation.reset();
	}

	public void addOnEndListener(OnEnd listener) {

		addListener(_onEnd, listener);
	}

	public void removeOnEndListener(OnEnd listener) {

		removeListener(_onEnd, listener);
	}

	private void addListener(List<Listener> listeners, Listener listener) {

		if (listeners.indexOf(listener) == -1) listeners.add(listener);
	}

	private void removeListener(List<Listener> listeners, Listener listener) {

		listeners.remove(listener);
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {

		// Posting defers the listeners until after the framework's end callback, and any pending
		// fallback or earlier notice is dropped first.
		_view.removeCallbacks(_timer);
		_view.removeCallbacks(_notify);
		_view.post(_notify);
	}

	private synchronized void notifyAnimationEnd() {

		// Ensures one notice per start, whichever of the posted end or jumpToEnd gets here first.
		if (!_notified) {
			_notified = true;
			// A copy, so a listener may remove itself while they are notified.
			for (Listener l : new ArrayList<Listener>(_onEnd)) {
				((OnEnd)l).onAnimationEnd(_view, this);
			}
		}
	}

	public View getView() {

		return _view;
	}

	protected void setAnimation(Animation animation) {

		_animation = animation;
		_animation.setAnimationListener(this);
	}

	protected void startInternalAnimation(Animation animation, long duration, Interpolator speed) {

		_animation.setDuration(duration);
		if (speed != null) _animation.setInterpolator(speed);
		// A negative timeout disables the fallback. With the default 1000 ms, a 150 ms animation
		// is forced to end at 1150 ms. A fallback still pending from an earlier start is dropped.
		_view.removeCallbacks(_timer);
		if (timeout >= 0) _view.postDelayed(_timer, timeout + duration);
		_view.startAnimation(_animation);
	}

	public void jumpToEnd() {

		_animation.cancel();
		_view.removeCallbacks(_timer);
		_view.removeCallbacks(_notify);
		applyAnimationEnd();
		notifyAnimationEnd();
	}

	/**
	 * Needs the animation given to setAnimation to be an InternalAnimation; a subclass can
	 * override this to set the end state another way.
	 */
	protected void applyAnimationEnd() {

		((InternalAnimation)_animation).jumpToEnd();
	}
}
