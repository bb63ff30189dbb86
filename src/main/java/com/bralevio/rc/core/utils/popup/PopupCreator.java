/*
 * Callbacks through which PopupManager has dialogs built and filled for a popup id, and reaches
 * the carrier popup's checkbox.
 */
package com.bralevio.rc.core.utils.popup;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;

public interface PopupCreator {

	public Dialog onCreateDialog(Activity activity, int popupId);

	public void onPrepareDialog(Activity activity, int popupId, Dialog dialog, Popup popup);

	CheckBox getCarrierAcceptableDontShowAgainCheckBox(Dialog dialog);
	
}
