/*
 * Activity shadow that reruns onPrepareDialog on every showDialog for a dialog that already
 * exists, as Android does, before handing over to Robolectric's own showDialog.
 */
package com.bralevio.rc;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Android prepares a managed dialog on every showDialog; Robolectric only when it first creates it. */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
	@RealObject private Activity _activity;

	@Override
	protected boolean showDialog(int id, Bundle args) {
		// null on the first show; Robolectric then creates and prepares the dialog itself in
		// super.
		Dialog dialog = getDialogById(id);
		// Called by reflection because onPrepareDialog is a protected method of Activity.
		if (dialog != null) ReflectionHelpers.callInstanceMethod(Activity.class, _activity, "onPrepareDialog",
				ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
		return super.showDialog(id, args);
	}
}
