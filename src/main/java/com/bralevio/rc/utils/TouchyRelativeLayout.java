/*
 * Relative layout that forwards each touch event it sees to its Touchy listeners and never
 * consumes one. Intercepted events reach the listeners before going on to the children, and events
 * no child took reach them again through onTouchEvent, so a down event can arrive twice.
 */
package com.bralevio.rc.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.bralevio.rc.core.global.Logger;

import java.util.ArrayList;
import java.util.List;

public class TouchyRelativeLayout extends RelativeLayout implements Touchy.TouchyView {

	/**
	 * When set, each touch event's action code is logged, prefixed by a random number from 0 to
	 * 999.
	 */
	public boolean debug;
	
	private List<Touchy.Listener> _listeners = new ArrayList<Touchy.Listener>();

	public TouchyRelativeLayout(Context context) {

		super(context);
	}

	public TouchyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
	}

	public TouchyRelativeLayout(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	@Override
	public void addTouchyViewListener(Touchy.Listener listener) {

		// A listener already present, judged by equals, is not added again.
		if (_listeners.indexOf(listener) == -1) _listeners.add(listener);
	}

	@Override
	public void removeTouchyViewListener(Touchy.Listener listener) {

		_listeners.remove(listener);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		onTouchEvent(event);
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (debug) Logger.logI((int)(Math.random() * 1000) + " TOUCH! " + event.getAction());
		for (Touchy.Listener l : _listeners) {
			l.onTouchyTouch(this, event);
		}
		return false;
	}
}
