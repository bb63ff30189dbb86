/*
 * Animates a view's margins from the values its layout params hold when this is built to the given
 * targets, updating the params and requesting layout on every frame. A null target leaves that
 * margin as it is. The view's layout params must be MarginLayoutParams.
 */
package com.bralevio.rc.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;

public class MarginAnimation extends ViewAnimation
{
	private int[] _initialValues;
	private Integer[] _targetValues;

	public boolean useDP = true;

	public MarginAnimation(View view, Integer targetLeft, Integer targetTop, Integer targetRight, Integer targetBottom)
	{
		super(view);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) _view.getLayoutParams();
		_initialValues = new int[] { lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin };
		_targetValues = new Integer[] { targetLeft, targetTop, targetRight, targetBottom };
		setAnimation(new MyMarginAnimation());
	}

	public Integer getTargetLeftMargin()
	{
		return _targetValues[0];
	}

	public Integer getTargetTopMargin()
	{
		return _targetValues[1];
	}

	public Integer getTargetRightMargin()
	{
		return _targetValues[2];
	}

	public Integer getTargetBottomMargin()
	{
		return _targetValues[3];
	}

	private class MyMarginAnimation extends InternalAnimation
	{
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) _view.getLayoutParams();

			if (_targetValues[0] != null)
				lp.leftMargin = calcValue(0, interpolatedTime);
			if (_targetValues[1] != null)
				lp.topMargin = calcValue(1, interpolatedTime);
			if (_targetValues[2] != null)
				lp.rightMargin = calcValue(2, interpolatedTime);
			if (_targetValues[3] != null)
				lp.bottomMargin = calcValue(3, interpolatedTime);

			_view.requestLayout();
		}

		private int calcValue(int i, float t)
		{
			// Steps linearly, truncated to int, and snaps exactly to the target at t = 1 so
			// truncation cannot stop short. From 10 to 50 at t = 0.5 gives 30.
			return t == 1 ? _targetValues[i] : (int) (_initialValues[i] + (_targetValues[i] - _initialValues[i]) * t);
		}

		@Override
		public boolean willChangeTransformationMatrix()
		{
			return false;
		}

		/**
		 * Reports bounds changes because moving the margins changes the view's layout.
		 */
		@Override
		public boolean willChangeBounds()
		{
			return true;
		}
	}
}
