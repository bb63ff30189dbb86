/*
 * Base activity that registers itself with PopupManager on create and resume, before the
 * superclass runs, and removes itself on pause. Dialog creation and preparation are handed to
 * PopupManager.
 */
package com.bralevio.rc.core.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.utils.popup.PopupManager;

public class ExtendedActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PopupManager.setCurrentActivity(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		PopupManager.setCurrentActivity(this);
		super.onResume();
		
		// Each resume re-localizes the whole content view, but only once a Localization instance
		// exists.
		if( Localization.getInstance() != null )
			Localization.localize(findViewById(android.R.id.content));
	}

	@Override
	protected void onPause() {
		PopupManager.removeCurrentActivity();
		super.onPause();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return PopupManager.getInstance().onCreateDialog(this, id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		PopupManager.getInstance().onPrepareDialog(this, id, dialog);
	}
}
