/*
 * Base for the app's fragment screens. Each screen registers with PopupManager while it is in
 * front and hands its managed dialogs to it. It localizes its views on every resume and keeps a
 * static count of started screens. The count is shared by all subclasses and is changed only in
 * lifecycle callbacks, which all run on the main thread.
 */
package com.bralevio.rc;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.utils.popup.PopupManager;

/**
 * Same PopupManager and localization wiring as ExtendedActivity, with log output. It also tells
 * AppletApplication when the app comes to the front and leaves it: the next activity starts before
 * the last one stops, so a switch between the app's own activities is no leave.
 */
public abstract class NobexActivity extends FragmentActivity {

	/** The app's activities between onStart and onStop. */
	private static int _started;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate, so PopupManager already points at this screen while
		// the framework creates it.
		PopupManager.setCurrentActivity(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
            Logger.logD("ExtendedFragmentActivity: onResume");
            
            // Re-registers on each resume because onPause clears the current activity.
            PopupManager.setCurrentActivity(this);
            super.onResume();

            // Localization runs over the whole content root after super.onResume. It is skipped
            // and logged when no instance exists.
            if( Localization.getInstance() != null )
                Localization.localize(findViewById(android.R.id.content));
            else
                Logger.logE("ExtendedFragmentActivity: Localization shared instance is null, skipping view localization");
            
            Logger.logD("ExtendedFragmentActivity: onResume done");
	}

	@Override
	protected void onPause() {
		// Between this and the next onResume, PopupManager holds no current activity from this
		// screen.
		PopupManager.removeCurrentActivity();
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Post-increment tests the old value, so only the first start reports. Example: A starts
		// (0 to 1, appStarted), B opens over it (1 to 2), A stops (2 to 1, nothing reported).
		if (_started++ == 0) AppletApplication.getInstance().appStarted();
	}

	@Override
	protected void onStop() {
		// Pre-decrement tests the new value, so appStopped fires exactly when the last started
		// screen stops.
		if (--_started == 0) AppletApplication.getInstance().appStopped();
		super.onStop();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built and prepared by PopupManager by id, with this screen as their
		// host.
		return PopupManager.getInstance().onCreateDialog(this, id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		PopupManager.getInstance().onPrepareDialog(this, id, dialog);
	}
}
