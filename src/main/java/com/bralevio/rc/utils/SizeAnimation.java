/*
 * Animates a view's layout width and/or height from its size at construction toward a target,
 * rewriting the layout params on each frame. A null target leaves that dimension unchanged.
 * Targets are taken as dp while useDP is true and as pixels otherwise.
 */
package com.bralevio.rc.utils;

import android.view.View;
import android.view.animation.Transformation;

public class SizeAnimation extends ViewAnimation {
	public boolean useDP = true;

	private float _density = -1;
	private int _initialWidth;
	private int _initialHeight;
	private Integer _targetWidth;
	private Integer _targetHeight;

	public SizeAnimation(View view, Integer targetWidth, Integer targetHeight) {
		super(view);

		_density = _view.getResources().getDisplayMetrics().density;

		// Read at construction, so a view not yet laid out starts from 0.
		_initialWidth = view.getWidth();
		_initialHeight = view.getHeight();
		_targetWidth = targetWidth;
		_targetHeight = targetHeight;

		setAnimation(new MySizeAnimation());
	}


	private class MySizeAnimation extends ViewAnimation.InternalAnimation {
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if (_targetWidth != null)
				_view.getLayoutParams().width = (int)(_initialWidth + (getTargetWidthInPixels() - _initialWidth) * interpolatedTime);

			if (_targetHeight != null)
				_view.getLayoutParams().height = (int)(_initialHeight + (getTargetHeightInPixels() - _initialHeight) * interpolatedTime);
			_view.requestLayout();
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}

		private float getTargetWidthInPixels() {
			// useDP is read on every frame, so changing it mid-run affects the remaining frames.
			return (useDP ? _density : 1) * _targetWidth.intValue();
		}

		private float getTargetHeightInPixels() {
			return (useDP ? _density : 1) * _targetHeight.intValue();
		}

		@Override
		public boolean willChangeTransformationMatrix() {
			return false;
		}
	}
}
