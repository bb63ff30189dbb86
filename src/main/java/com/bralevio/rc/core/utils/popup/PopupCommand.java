/*
 * Describes one button of a popup: a caption, an action type from the three string constants, an
 * optional action value and an optional click listener. Fields are private with getters only, so a
 * command does not change once built. The shared DISMISS_COMMAND has no caption, value or listener
 * and is the sole entry of ONLY_DISMISS_COMMAND_ARRAY, for popups that need just a dismiss button.
 */
package com.bralevio.rc.core.utils.popup;

import android.view.View;

public class PopupCommand {

    private String _caption;
    private String _actionType;
    private String _actionValue;
    private View.OnClickListener _onClickListener;

    public static final String ACTION_TYPE_DISMISS = "dismiss";
    public static final String ACTION_TYPE_URL = "url";
    public static final String ACTION_TYPE_RUNNABLE = "runnable";

    public static final PopupCommand DISMISS_COMMAND = new PopupCommand(
            null, ACTION_TYPE_DISMISS, null, null);

    public static final PopupCommand[] ONLY_DISMISS_COMMAND_ARRAY = new PopupCommand[] {
            DISMISS_COMMAND
    };

    public PopupCommand(String caption, String actionType, String actionValue,
            View.OnClickListener onClickListener) {
        this._caption = caption;
        this._actionType = actionType;
        this._actionValue = actionValue;
        this._onClickListener = onClickListener;
    }

    public String getCaption() {
        return _caption;
    }

    public String getActionType() {
        return _actionType;
    }

    public String getActionValue() {
        return _actionValue;
    }

    public View.OnClickListener getOnClickListener() {
        return _onClickListener;
    }

}
