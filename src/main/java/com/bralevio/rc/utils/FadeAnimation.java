/*
 * Fades a view in, alpha 0 to 1, or out, 1 to 0, and sets that final alpha on the view itself when
 * the animation ends.
 */
package com.bralevio.rc.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class FadeAnimation extends ViewAnimation
{
	private boolean _fadeIn;

	public FadeAnimation(View view, boolean fadeIn)
	{
		super(view);
		_fadeIn = fadeIn;
		if (_fadeIn)
			setAnimation(new AlphaAnimation(0, 1));
		else
			setAnimation(new AlphaAnimation(1, 0));
	}

	public boolean isFadeIn()
	{
		return _fadeIn;
	}

	@Override
	protected void applyAnimationEnd()
	{
		NobexUtils.setAlpha(_view, _fadeIn ? 1 : 0);
	}
}
