/*
 * A SwitchButton that only supplies the my stations handle drawables for its pressed and released
 * states; all three constructors pass straight to the base class.
 */
package com.bralevio.rc;

import android.content.Context;
import android.util.AttributeSet;

import com.bralevio.rc.utils.SwitchButton;

public class MyStationsSwitchButton extends SwitchButton {

	public MyStationsSwitchButton(Context context) {
		super(context);
	}

	public MyStationsSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyStationsSwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public int getHandlePressedResource() {
		return R.drawable.my_stations_switch_button_handle_pressed;
	}

	@Override
	public int getHandleReleasedResource() {
		return R.drawable.my_stations_switch_button_handle_released;
	}

}
