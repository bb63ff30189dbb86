/*
 * Shows popups as activity-managed dialogs, keeping one current popup and one current activity.
 * openPopup records the popup and, if an activity is set, posts showDialog(id) to that activity's
 * UI thread; with no activity the popup waits until setCurrentActivity reopens it. onCreateDialog
 * and onPrepareDialog let the creator build and fill the dialog, and the manager registers itself
 * as its dismiss listener. A static lock guards the current popup and activity across threads.
 * openBlockingPopup waits on a latch that the dismissal releases.
 */
package com.bralevio.rc.core.utils.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PopupManager implements DialogInterface.OnDismissListener {

	public static boolean debug;
	public static final int CARRIER_ACCEPTABLE_POPUP_ID = 6;
	public static final int GET_STATUS_POPUP_ID = 1;
	public static final int ABOUT_POPUP_ID = 9;
	public static final int SPLASH_POPUP_ID = 12;

	private PopupCreator creator;
	/**
	 * Popup last opened and not yet dismissed; onPrepareDialog fills whichever dialog is being
	 * prepared with this popup, not with one matched by id.
	 */
	private Popup currentPopup;
	// The popup that each shown dialog was prepared with, so a dismissal reaches its own popup.
	private Map<DialogInterface, Popup> shownPopups = new HashMap<DialogInterface, Popup>();
	/**
	 * Static, so every manager and the static activity setters share one lock; it is reentrant,
	 * which lets setCurrentActivity call openPopup while already holding it.
	 */
	private static Lock currentPopupLock = new ReentrantLock();
	private static Activity currentActivity;
	/**
	 * Most recently constructed manager, cleared by stop; the static setCurrentActivity goes
	 * through it to reopen a pending popup.
	 */
	private static PopupManager instance;

	public PopupManager(PopupCreator creator) {
		super();
		instance = this;
		this.creator = creator;
	}

	static {
		debug = false; // change to true to get more logs
	}

	public static PopupManager getInstance() {
		return instance;
	}

	public void stop() {
		instance = null;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public static void setCurrentActivity(Activity activity) {
		currentPopupLock.lock();
		try {
			// The same activity set again returns early, so the current popup is not shown a
			// second time.
			if (currentActivity == activity) {
				return;
			}
			currentActivity = activity;
			if (debug) {
				Logger.logE("PUM: Setting activity: " + activity.getClass().getSimpleName());
			}
			// A popup opened while no activity was set, or still showing, is shown again on the
			// new activity.
			if (instance != null && instance.currentPopup != null) {
				instance.openPopup(instance.currentPopup);
			}
		} finally {
			currentPopupLock.unlock();
		}
	}

	public static void removeCurrentActivity() {
		currentPopupLock.lock();
		try {
			currentActivity = null;
			if (debug) {
				Logger.logE("PUM: Removing activity.");
			}
		} finally {
			currentPopupLock.unlock();
		}
	}

	public static final int REGISTRATION_MESSAGE_POPUP_ID = 2;
	public static final int GET_STREAMS_MESSAGE_POPUP_ID = 3;
	public static final int IN_APP_POPUP_ID = 4;
	public static final int PLAY_POPUP_ID = 5;
	public static final int GET_IT_PRE_POPUP_ID = 7;
	public static final int GET_IT_POST_POPUP_ID = 8;
	public static final int SLEEP_TIMER_POPUP_ID = 10;
	public static final int STREAMING_ERROR_POPUP_ID = 11;

	/**
	 * Blocks the caller until onDismiss counts the latch down; the dialog itself is shown by a
	 * runnable posted to the activity's UI thread, so the wait ends only after that runnable ran
	 * and the dialog was dismissed.
	 */
	public void openBlockingPopup(final Popup popup) {
		// The latch listener would replace a caller's listener, so a popup that already has one is
		// rejected.
		if (popup.onDismissListener != null) {
			throw new UnsupportedOperationException("Currently can't open blocking popup with a dismiss listener.");
		}

		final CountDownLatch latch = new CountDownLatch(1);
		popup.onDismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				latch.countDown();
			}
		};
		openPopup(popup);

		try {
			latch.await();
		} catch (InterruptedException e) {
			// An interrupted wait is only logged and the method returns, even though the popup may
			// still be open.
			Logger.logE("Interrupted?!", e);
		}
	}

	public void openPopup(final Popup popup) {

		if (debug) {
			Logger.logD("Open popup called:");
			for (StackTraceElement st : Thread.currentThread().getStackTrace()) {
				Logger.logD("-->   " + st.getClassName() + " : " + st.getLineNumber());
			}
		}

		currentPopupLock.lock();
		try {
			// Recorded before the activity check so a later setCurrentActivity can still show it.
			currentPopup = popup;
			if (currentActivity == null) {
				if (debug) {
					Logger.logE("PM: No activity is current, will be open on next activity.");
				}
				return;
			}
			if (debug) {
				Logger.logE("PM: Popup " + popup.id + ", using activity: " + currentActivity.getClass().getSimpleName());
				if (popup.commands != null && popup.commands.length > 0) {
					for (PopupCommand pc : popup.commands) {
						Logger.logE("  command: " + pc.getCaption() + " - " + pc.getActionType());
					}
				}
			}

			currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentPopupLock.lock();
					try {
						// The activity may have been removed between posting and running, so it is
						// checked again under the lock.
						if (currentActivity != null) {
							currentActivity.showDialog(popup.id);
						}
					} finally {
						currentPopupLock.unlock();
					}
				}
			});
		} finally {
			currentPopupLock.unlock();
		}
	}

	public Dialog onCreateDialog(Activity activity, int id) {
		Dialog dialog = null;
		try {
			currentPopupLock.lock();
			try {
				// The caller's activity is adopted only when none is set; an existing current
				// activity is kept and passed to the creator.
				if (currentActivity == null) {
					currentActivity = activity;
				}
			} finally {
				currentPopupLock.unlock();
			}
			dialog = creator.onCreateDialog(currentActivity, id);
		} catch (Throwable t) {
			// Any failure, including a creator error, is logged and null is returned.
			Logger.logE("PUM: Failed onCreateDialog", t);
		}

		return dialog;
	}

	public void onPrepareDialog(Activity activity, int id, Dialog dialog) {

		currentPopupLock.lock();
		try {
			if (currentActivity == null) {
				currentActivity = activity;
			}
		} finally {
			currentPopupLock.unlock();
		}

		final Popup popup = currentPopup;
		if (popup == null) {
			Logger.logE("PUM: popup is null: " + id);
		} else {
			// Kept on the popup so openCarrierAcceptablePopup can reach the dialog's checkbox
			// after the blocking wait.
			popup.dialog = dialog;
			shownPopups.put(dialog, popup);
			// Dismissal comes back to this manager, which clears currentPopup if it is this popup
			// and then calls this popup's own listener.
			dialog.setOnDismissListener(this);
			creator.onPrepareDialog(currentActivity, id, dialog, popup);
		}
	}

	public void closePopup(int id) {
		currentActivity.dismissDialog(id);
	}

	/**
	 * Returns true only when OK was pressed; the OK listener clears popup.message, which serves as
	 * the flag checked after the dialog is dismissed.
	 */
	public boolean openCarrierAcceptablePopup() {

		boolean result = false;

		final Popup popup = new Popup();
		popup.id = CARRIER_ACCEPTABLE_POPUP_ID;
		popup.message = "::LABEL_PLAY_TCP_WARNING";

		popup.commands = new PopupCommand[1];
		popup.commands[0] = new PopupCommand("::BUTTON_OK", PopupCommand.ACTION_TYPE_RUNNABLE, null,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popup.message = null;
						closePopup(PopupManager.CARRIER_ACCEPTABLE_POPUP_ID);
					}
				});
		// Blocks until the dialog is dismissed, whether by OK or otherwise.
		openBlockingPopup(popup);

		CheckBox dontShowAgainBox = creator.getCarrierAcceptableDontShowAgainCheckBox(popup.dialog);
		
        // Read before the reset, because the same checkbox is reused the next time the dialog is
        // shown.
        boolean dontShowAgain = dontShowAgainBox.isChecked();
        //Reset the checkbox for the next time the popup is shown
        dontShowAgainBox.setChecked(false);
        
		// A message still set means the dialog closed without OK, so the result stays false and
		// the checkbox choice is not saved.
		if (popup.message == null) {
			if (dontShowAgain) {
				User.getInstance().setCarrierAcceptableForStreaming(true);
			}
			
			result = true;
		}

		return result;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The dismissed dialog's popup; its listener runs outside the lock, after currentPopup has
		// been cleared if it is that popup (a newer one stays current).
		Popup p = shownPopups.remove(dialog);
		currentPopupLock.lock();
		try {
			// Compared by identity: if a newer popup became current after this dialog was shown,
			// it stays current.
			if (currentPopup == p) {
				currentPopup = null;
			}
		} finally {
			currentPopupLock.unlock();
		}
		if (p != null && p.onDismissListener != null) {
			p.onDismissListener.onDismiss(dialog);
		}
	}

}
