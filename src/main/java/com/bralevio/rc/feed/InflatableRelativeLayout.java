/*
 * Base RelativeLayout that inflates the subclass's getTargetLayout() into itself from every
 * constructor. Because this runs during superclass construction, getTargetLayout and setupView
 * overrides run before subclass fields are initialised, so they must not depend on instance state.
 */
package com.bralevio.rc.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class InflatableRelativeLayout extends RelativeLayout {
	public InflatableRelativeLayout(Context context) {
		super(context);

		setupView(context);
	}

	public InflatableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		setupView(context);
	}

	public InflatableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setupView(context);
	}

	protected void setupView(Context context) {
		inflate(context, getTargetLayout(), this);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	protected abstract int getTargetLayout();
}
