/*
 * Frame layout that passes each touch event it sees to its Touchy listeners without consuming it.
 * Intercepted events go to the listeners and then on to the children, and events no child took
 * arrive again through onTouchEvent, so a listener can see the same down event twice.
 */
package com.bralevio.rc.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class TouchyFrameLayout extends FrameLayout implements Touchy.TouchyView {

	private List<Touchy.Listener> _listeners = new ArrayList<Touchy.Listener>();

	public TouchyFrameLayout(Context context) {

		super(context);
	}

	public TouchyFrameLayout(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
	}

	public TouchyFrameLayout(Context context, AttributeSet attrs) {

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

		for (Touchy.Listener l : _listeners) {
			l.onTouchyTouch(this, event);
		}
		return false;
	}
}
