/*
 * Defines the listener contract for views that pass every touch, including touches bound for their
 * children, to registered listeners. makeTouchy makes a child clickable, so that its Touchy parent
 * keeps getting the gesture after DOWN.
 */
package com.bralevio.rc.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touchy views hand every touch they see, including those bound for their children, to their
 * listeners.
 */
public class Touchy {

	public interface Listener {

		public boolean onTouchyTouch(View v, MotionEvent event);
	}

	public interface TouchyView {

		public void addTouchyViewListener(Listener listener);

		public void removeTouchyViewListener(Listener listener);
	}

	/**
	 * A Touchy parent only sees the rest of a gesture if a child took its DOWN. A clickable view
	 * takes it, and its click listener, if any, still fires.
	 */
	public static void makeTouchy(View v) {

		v.setClickable(true);
	}
}
