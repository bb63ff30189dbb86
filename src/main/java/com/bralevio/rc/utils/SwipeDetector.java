/*
 * Turns a touch gesture on one view into swipe callbacks. A down event records the start point and
 * arms an optional no-swipe timer, which fires onNoSwipe if neither up nor cancel comes within
 * noSwipeInterval. On up, the timer is cancelled and the gesture must pass the insideOnly bounds
 * check, minimum distance and minimum average speed. A gesture that passes is classified by angle
 * for the horizontal and vertical callbacks, and onSwipe always follows.
 */
package com.bralevio.rc.utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener, Touchy.Listener {
	static final double RAD_TO_DEG = 180.0 / Math.PI;
	public int minDistance = 16;
	public float minVelocity = 200;
	public boolean useDP = true;
	public boolean insideOnly = false;
	public float angleRange = 65;
	public boolean hSwipeFirst = true;
	public long noSwipeInterval = 0;

	public OnHSwipe onHSwipe;
	public OnVSwipe onVSwipe;
	public OnSwipe onSwipe;
	public OnNoSwipe onNoSwipe;

	private View _v;
	private float _downX;
	private float _downY;
	private Handler _noSwipeHandler = new Handler();
	private Runnable _noSwipeTask;

	public SwipeDetector(View v) {
		_v = v;
		// A TouchyView is registered through addTouchyViewListener; any other view gets this
		// object as its touch listener.
		if (_v instanceof Touchy.TouchyView) ((Touchy.TouchyView) _v).addTouchyViewListener(this);
		else _v.setOnTouchListener(this);

		_noSwipeTask = new Runnable() {
			@Override
			public void run() {
				onNoSwipe();
			}
		};
	}

	@Override
	public boolean onTouchyTouch(View v, MotionEvent event) {
		return handleEvent(event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return handleEvent(event);
	}

	private boolean handleEvent(MotionEvent event) {
		boolean isHandled = false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_downX = event.getX();
				_downY = event.getY();
				startTimer();
				// Down is consumed so the view keeps delivering the rest of the gesture here.
				isHandled = true;
				break;
			case MotionEvent.ACTION_UP:
				stopTimer();
				isHandled = checkSwipe(event);
				break;
			case MotionEvent.ACTION_CANCEL:
				stopTimer();
				break;
		}
		return isHandled;
	}

	private void startTimer() {
		stopTimer();
		// The timer is armed only with a callback set and a positive interval.
		if ((onNoSwipe != null) && (noSwipeInterval > 0)) {
			_noSwipeHandler.postDelayed(_noSwipeTask, noSwipeInterval);
		}
	}

	private void stopTimer() {
		try {
			_noSwipeHandler.removeCallbacks(_noSwipeTask);
		} catch (Exception e) {
		}
	}

	private void onNoSwipe() {
		stopTimer();
		if (onNoSwipe != null) onNoSwipe.onNoSwipe(_v);
	}

	private boolean checkSwipe(MotionEvent event) {
		float upX = event.getX();
		float upY = event.getY();

		// When insideOnly is set, a release outside the view's bounds is not a swipe.
		if (insideOnly && ((upX < 0) || (upX > _v.getWidth()) || (upY < 0) || (upY > _v.getHeight())))
			return false;

		float deltaX = upX - _downX;
		float deltaY = upY - _downY;
		double distance = calcDistance(deltaX, deltaY);
		if (distance < minDistance)
			return false;

		double duration = (double) (event.getEventTime() - event.getDownTime()) / 1000;
		// Distance per second, in dp when useDP is set. For example, 48 px at density 3 is 16 dp,
		// and over 0.05 s that gives 320, which passes the default of 200. A zero duration gives
		// -1, which is rejected while minVelocity is non-negative.
		double velocity = duration == 0 ? -1 : distance / duration;
		if (velocity < minVelocity)
			return false;

		double angle = calcAngle(deltaX, deltaY);

		// With angleRange 65, a gesture counts as horizontal within 32.5° of horizontal and as
		// vertical within 32.5° of vertical. Diagonals match neither, and the order only matters
		// when both match.
		if (hSwipeFirst) {
			checkHSwipe(angle, deltaX, duration);
			checkVSwipe(angle, deltaY, duration);
		} else {
			checkVSwipe(angle, deltaY, duration);
			checkHSwipe(angle, deltaX, duration);
		}

		// onSwipe fires for every accepted gesture, even when no direction matched.
		if (onSwipe != null) onSwipe.onSwipe(_v, (int) Math.round(velocity), (float) angle);
		return true;
	}

	private void checkHSwipe(double angle, float deltaX, double duration) {
		if ((onHSwipe != null) && isHSwipe(angle))
			onHSwipe.onHSwipe(_v, (int) Math.round(deltaX / duration));
	}

	private void checkVSwipe(double angle, float deltaY, double duration) {
		if ((onVSwipe != null) && isVSwipe(angle))
			onVSwipe.onVSwipe(_v, (int) Math.round(deltaY / duration));
	}

	private double calcDistance(double deltaX, double deltaY) {
		double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
		if (useDP) distance /= _v.getResources().getDisplayMetrics().density;
		return distance;
	}

	private double calcAngle(double deltaX, double deltaY) {
		if (deltaX == 0)
			return deltaY < 0 ? 270 : 90;
		// Gives 0 to 360 measured from rightward, with 90 pointing down because screen y grows
		// downward. For example, deltaX −10 and deltaY 10 give −45 + 180 = 135.
		return (Math.atan(deltaY / deltaX) * RAD_TO_DEG + (deltaX > 0 ? 360 : 180)) % 360;
	}

	private boolean isHSwipe(double angle) {
		// Distance from the horizontal axis; for example, 170 gives 90 − |90 − 170| = 10, which is
		// within 32.5.
		return 90 - Math.abs(90 - (angle % 180)) <= angleRange / 2;
	}

	private boolean isVSwipe(double angle) {
		// Adding 90 turns vertical angles into horizontal ones, so the same test applies.
		return 90 - Math.abs(90 - ((90 + angle) % 180)) <= Math.abs(angleRange) / 2;
	}

	public interface OnNoSwipe {
		void onNoSwipe(View v);
	}

	public interface OnSwipe {
		void onSwipe(View v, int velocity, float angle);
	}

	public interface OnHSwipe {
		void onHSwipe(View v, int velocity);
	}

	public interface OnVSwipe {
		void onVSwipe(View v, int velocity);
	}
}
