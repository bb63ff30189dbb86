/*
 * A SwitchButton whose handle uses the same yes/no drawable whether pressed or released. Its three
 * constructors only pass their arguments on to SwitchButton, in the usual view constructor forms
 * for creation in code and from layouts.
 */
package com.bralevio.rc;

import android.content.Context;
import android.util.AttributeSet;

import com.bralevio.rc.utils.SwitchButton;

public class YesNoSwitchButton extends SwitchButton {
    public YesNoSwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YesNoSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YesNoSwitchButton(Context context) {
        super(context);
    }

    @Override
    public int getHandlePressedResource() {
        return R.drawable.yes_no_switch_button_handle;
    }

    @Override
    public int getHandleReleasedResource() {
        return R.drawable.yes_no_switch_button_handle;
    }
}
