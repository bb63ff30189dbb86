package com.bralevio.rc.core.utils.popup;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Holder for one dialog. The id is passed to showDialog, and PopupManager.onPrepareDialog fills in
 * dialog.
 */
public class Popup {

    public int id;
    public String title;
    public String message;
    //Link to be shown in the message of a popup. When dislpaying the dialog null value
    // means that the link will not be shown
    public String link;
    public PopupCommand[] commands;
    public DialogInterface.OnDismissListener onDismissListener;
    public Dialog dialog;
    public boolean showDismissButton = true;

}
