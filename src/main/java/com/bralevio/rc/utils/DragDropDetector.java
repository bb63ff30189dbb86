/*
 * Turns the touch events of one view into hold, drag and drop callbacks. Drag offsets are measured
 * from the hold point in screen coordinates, and each axis gets its release speed. It listens
 * through a Touchy listener when the view supports one, and otherwise as the view's touch
 * listener.
 */
package com.bralevio.rc.utils;

import android.view.MotionEvent;
import android.view.View;

public class DragDropDetector implements View.OnTouchListener, Touchy.Listener
{
	public static interface Listener
	{
		public void onHold(View v, float x, float y);

		public void onDrop(View v, float x, float y, float vx, float vy);

		public void onDrag(View v, float x, float y);
	}

	private View _v;
	/**
	 * When true, a move past the view's edges ends the drag as a drop.
	 */
	public boolean insideOnly = false;
	public Listener listener;

	private float _lastX;
	private float _lastY;
	private float _holdX;
	private float _holdY;

	private float _motionStartX;
	private float _motionStartY;
	private long _motionStartTimeX;
	private long _motionStartTimeY;

	// State
	private boolean _holding;

	public DragDropDetector(View v)
	{
		_v = v;
		if (_v instanceof Touchy.TouchyView)
			((Touchy.TouchyView) _v).addTouchyViewListener(this);
		else
			_v.setOnTouchListener(this);
	}

	public boolean onTouchyTouch(View v, MotionEvent event)
	{
		return handleEvent(event);
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		return handleEvent(event);
	}

	private boolean handleEvent(MotionEvent event)
	{
		// Down holds, move drags, and up or cancel drops; other actions are returned unconsumed.
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			onHold(event.getRawX(), event.getRawY(), event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			onDrag(event.getRawX(), event.getRawY(), event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			onDrop(event.getRawX(), event.getRawY());
			break;
		default:
			return false;
		}
		return true;
	}

	private void onHold(float x, float y, float viewX, float viewY)
	{
		// A down during an unfinished hold first reports a drop for it, so each hold ends with one
		// drop.
		onDrop(x, y);
		updateMotion(x, y);
		_holdX = _lastX = x;
		_holdY = _lastY = y;
		if (listener != null)
			listener.onHold(_v, viewX, viewY);
	}

	private void onDrop(float x, float y)
	{
		if (_holding)
		{
			_holding = false;
			if (listener != null)
			{
				int dx = (int) (x - _holdX);
				int dy = (int) (y - _holdY);
				listener.onDrop(_v, dx, dy, calcVelocity(x, _motionStartX, _motionStartTimeX), calcVelocity(y, _motionStartY, _motionStartTimeY));
			}
		}
	}

	private void onDrag(float x, float y, float viewX, float viewY)
	{
		// A move while not holding, as after leaving the view, starts a new hold at that point.
		if (!_holding)
			onHold(x, y, viewX, viewY);

		if (isOutside(viewX, viewY))
			onDrop(x, y);
		else
		{
			updateMotion(x, y);

			if (listener != null)
				listener.onDrag(_v, x - _holdX, y - _holdY);
		}
	}

	/**
	 * Gives pixels per second since this axis last changed direction, or zero when no time has
	 * passed, which avoids dividing by zero. Example: from 25 to 125 in 0.5 s gives 200.
	 */
	private float calcVelocity(float x, float startX, long startTime)
	{
		float secs = (System.currentTimeMillis() - startTime) / 1000.0f;
		return secs != 0 ? (x - startX) / secs : 0;
	}

	private void updateMotion(float x, float y)
	{
		if (!_holding)
			initMotion(x, y);
		else
		{
			if (motionDirectionChanged(x, _lastX, _motionStartX))
			{
				_motionStartX = (int) x;
				_motionStartTimeX = System.currentTimeMillis();
			}

			if (motionDirectionChanged(y, _lastY, _motionStartY))
			{
				_motionStartY = (int) y;
				_motionStartTimeY = System.currentTimeMillis();
			}

			_lastX = x;
			_lastY = y;
		}
	}

	private void initMotion(float x, float y)
	{
		_lastX = _motionStartX = x;
		_lastY = _motionStartY = y;
		_motionStartTimeX = _motionStartTimeY = System.currentTimeMillis();
		_holding = true;
	}

	/**
	 * True when the latest step runs against the motion since the start point. Example: start 10,
	 * last 30 and now 25 give -5 * 20 = -100, so the start resets to 25.
	 */
	private boolean motionDirectionChanged(float x, float lastX, float startX)
	{
		return (x - lastX) * (lastX - startX) < 0;
	}

	private boolean isOutside(float x, float y)
	{
		return insideOnly && (x < 0 || x > _v.getWidth() || y < 0 || y > _v.getHeight());
	}
}
