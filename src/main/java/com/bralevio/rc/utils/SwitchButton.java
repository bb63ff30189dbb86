/*
 * Two-option slider: a handle image covers one half of the view and is placed by its left and
 * right margins, which the code sets to add up to half the view's width. The drag detector feeds
 * onHold, onDrag and onDrop. Holding the handle starts a drag that moves it by its margins, and
 * holding anywhere else flips the option at once. After a drop or a flip, the handle slides to its
 * slot with a MarginAnimation, whose end callback clears the running slide and recolors the two
 * option labels. Nothing is placed until onPreDraw has measured the width, and subclasses supply
 * the pressed and released handle images.
 */
package com.bralevio.rc.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevio.rc.R;

public abstract class SwitchButton extends TouchyRelativeLayout implements ViewTreeObserver.OnPreDrawListener, DragDropDetector.Listener, ViewAnimation.OnEnd {

	private static final int SLIDE_DURATION = 150;
	private static final int MIN_VELOCITY_FOR_SWITCH = 50;
	private static final int MIN_DIST_FOR_SWITCH = 10;
	private static final int SELECTED_COLOR = 0xffffffff;
	private static final int NON_SELECTED_COLOR = 0xff686d70;

	private DragDropDetector _dragger;
	/**
	 * Half the view's width in pixels, set on the first pre-draw pass; while it is still 0,
	 * animateToSelected does nothing.
	 */
	private int _dragDistance;
	private int _selectedOption = 0;
	private TextView[] _options;
	private ImageView _handle;
	private boolean _dragging;
	/**
	 * Handle's right margin when the drag began; -1 after stopDrag, which onDrag reads as no drag
	 * in progress.
	 */
	private int _marginOnHold;

	/**
	 * Non-null only while a slide runs; touch input only ends drags until onAnimationEnd clears
	 * it.
	 */
	private MarginAnimation _slideAnimation;

	private boolean _enabled = true;

	public interface Listener {

		void onSwitchButtonChange(SwitchButton switchButton, int selected);
	}

	public Listener listener;

	public abstract int getHandlePressedResource();
	public abstract int getHandleReleasedResource();

	public SwitchButton(Context context) {

		super(context);
		initComponent(context);
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		initComponent(context);
	}

	public SwitchButton(Context context, AttributeSet attrs) {

		super(context, attrs);
		initComponent(context);
	}

	private void initComponent(Context context) {

		LayoutInflater.from(context).inflate(R.layout.switch_button, this);
		_options = new TextView[] { (TextView)findViewById(R.id.option0_text), (TextView)findViewById(R.id.option1_text) };
		_handle = (ImageView)findViewById(R.id.handle);
		_handle.setImageResource(getHandleReleasedResource());
		Touchy.makeTouchy(_handle);
		Touchy.makeTouchy(_options[0]);
		Touchy.makeTouchy(_options[1]);
		_dragger = new DragDropDetector(this);
		_dragger.listener = this;
		getViewTreeObserver().addOnPreDrawListener(this);
	}

	public void setTexts(String text1, String text2) {

		_options[0].setText(text1);
		_options[1].setText(text2);
	}

	@Override
	public boolean onPreDraw() {

		// Runs once: measures the width, pins the layout width to it in pixels and places the
		// handle. Returning false cancels this draw pass, so the handle is placed before anything
		// is drawn.
		getViewTreeObserver().removeOnPreDrawListener(this);
		int width = getWidth();
		_dragDistance = width / 2;
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null) {
			lp.width = width;
			requestLayout();
		}
		jumpToOption(_selectedOption);
		return false;
	}

	@Override
	public void onHold(View source, float startX, float startY) {

		// A hold while disabled or mid-slide only ends any drag; otherwise a hold on the handle
		// starts a drag, and a hold elsewhere flips the option.
		if (_enabled && _slideAnimation == null) {
			if (isHandleTouched((int)startX)) {
				startDrag();
			} else {
				switchOption();
			}
		} else stopDrag();
	}

	@Override
	public void onDrop(View source, float endX, float endY, float velX, float velY) {

		if (_dragging && _enabled && _slideAnimation == null) {
			boolean changed = false;
			if (Math.abs(endX) < MIN_DIST_FOR_SWITCH) {
				// drag too short: keep the current option
			} else if (Math.abs(velX) < MIN_VELOCITY_FOR_SWITCH) {
				// Slow drop, so snap to the nearer slot: with width 200 the drag distance is 100;
				// holding option 0 (right margin 100) and dropping at endX 60 gives margin 40,
				// under 50, so option 1 is chosen.
				int rightMargin = (_marginOnHold - (int)endX);
				rightMargin = Math.min(Math.max(0, rightMargin), _dragDistance);
				int closestOption = rightMargin >= _dragDistance / 2 ? 0 : 1;
				changed = (closestOption != _selectedOption);
				_selectedOption = closestOption;
			} else if (Math.abs(endX) >= MIN_DIST_FOR_SWITCH && isSwitchDirection(velX)) {
				// A fast drop toward the other option flips it; a fast drop the other way changes
				// nothing, and the handle slides back.
				_selectedOption = 1 - _selectedOption;
				changed = true;
			}
			// stopDrag clears _marginOnHold, so it runs once the drop is read.
			stopDrag();
			animateToSelected();
			if (changed && listener != null) listener.onSwitchButtonChange(this, _selectedOption);
		} else stopDrag();
	}

	private boolean isSwitchDirection(float velX) {

		// From option 0 (handle on the left) a rightward fling switches; from option 1, a leftward
		// one.
		return (_selectedOption == 1 && velX < 0) || (_selectedOption == 0 && velX > 0);
	}

	@Override
	public void onDrag(View source, float x, float y) {

		if (_dragging && _enabled && _slideAnimation == null) {
			if (_marginOnHold < 0) {
				stopDrag();
			} else {
				// x is the offset from the hold point: moving right shrinks the right margin,
				// clamped to 0 through the drag distance, and the left margin takes the rest.
				int rM = _marginOnHold - (int)x;
				rM = Math.min(Math.max(0, rM), _dragDistance);
				LayoutParams lp = (LayoutParams)_handle.getLayoutParams();
				lp.rightMargin = rM;
				lp.leftMargin = _dragDistance - lp.rightMargin;
				_handle.requestLayout();
			}
		} else stopDrag();
	}

	private void startDrag() {

		_handle.setImageResource(getHandlePressedResource());
		// Start margin that onDrag and onDrop offset by the finger's movement.
		_marginOnHold = ((LayoutParams)_handle.getLayoutParams()).rightMargin;
		_dragging = true;
	}

	private void stopDrag() {

		_dragging = false;
		_marginOnHold = -1;
		_handle.setImageResource(getHandleReleasedResource());
	}

	private void switchOption() {

		// A tap off the handle always reports a change to the listener.
		_selectedOption = 1 - _selectedOption;
		animateToSelected();
		if (listener != null) listener.onSwitchButtonChange(this, _selectedOption);
	}

	public boolean getEnabled() {

		return _enabled;
	}

	@Override
	public void setEnabled(boolean value) {

		// Cancels any drag in progress and returns the handle to the selected slot.
		_enabled = value;
		_dragging = false;
		animateToSelected();
	}

	public void disableAndReset() {

		// Also stops the one-time measuring, so if this runs before the first pre-draw pass, the
		// drag distance stays 0 and the handle gets both margins 0.
		getViewTreeObserver().removeOnPreDrawListener(this);
		_enabled = false;
		_dragging = false;
		if (_slideAnimation != null) {
			_slideAnimation.stop();
			_slideAnimation = null;
		}
		jumpToOption(_selectedOption);
	}

	private void animateToSelected() {

		// Not measured yet: there is no distance to animate over.
		if (_dragDistance == 0) return;
		if (_slideAnimation != null) _slideAnimation.stop();
		int currentRM = ((LayoutParams)_handle.getLayoutParams()).rightMargin;
		int targetRM = getTargetRightMargin();
		int delta = Math.abs(currentRM - targetRM);
		// Duration scales with distance: moving 40 px of a 100 px drag distance takes 0.4 × 150 =
		// 60 ms.
		float part = (float)delta / _dragDistance;
		if (delta != 0) {
			_slideAnimation = new MarginAnimation(_handle, getTargetLeftMargin(), null, getTargetRightMargin(), null);
			_slideAnimation.addOnEndListener(this);
			_slideAnimation.start((int)(part * SLIDE_DURATION));
		} else updateTextColors();
	}

	@Override
	public void onAnimationEnd(View target, ViewAnimation animation) {

		_slideAnimation = null;
		updateTextColors();
	}

	private int getTargetRightMargin() {

		return (1 - _selectedOption) * _dragDistance;
	}

	private int getTargetLeftMargin() {

		return _selectedOption * _dragDistance;
	}

	public void jumpToOption(int option) {

		// Any nonzero option counts as 1; the handle is placed at once, with no animation and no
		// listener call.
		_selectedOption = option == 0 ? 0 : 1;
		LayoutParams lp = (LayoutParams)_handle.getLayoutParams();
		lp.rightMargin = (_selectedOption == 0 ? _dragDistance : 0);
		lp.leftMargin = _dragDistance - lp.rightMargin;
		_handle.requestLayout();
		updateTextColors();
	}

	public void setSelectedOption(int option) {

		// Compares the raw argument, so 2 with option 1 selected still gets here, becomes 1 and
		// only refreshes the colors; no listener is called.
		if (option != _selectedOption) {
			_selectedOption = option == 0 ? 0 : 1;
			stopDrag();
			animateToSelected();
		}
	}

	public int getSelectedOption() {

		return _selectedOption;
	}

	private void updateTextColors() {

		_options[_selectedOption].setTextColor(SELECTED_COLOR);
		_options[1 - _selectedOption].setTextColor(NON_SELECTED_COLOR);
	}

	private boolean isHandleTouched(int x) {

		LayoutParams lp = (LayoutParams)_handle.getLayoutParams();
		// The handle spans from its left margin to the width minus its right margin; with width
		// 200 and option 0, that is 0 to 100.
		int right = getWidth() - lp.rightMargin;
		int left = lp.leftMargin;
		return x >= left && x <= right;
	}
}
