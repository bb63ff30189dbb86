/*
 * Sends UI-action events to Google Analytics through a tracker created lazily from the user's
 * analytics settings. Each public method fixes the action name and passes an optional label to
 * logEvent. logEvent builds and sends the hit only when getTracker returns a tracker; otherwise
 * the event is dropped without any error.
 */
package com.bralevio.rc.core.global;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bralevio.rc.core.AppletApplication;

public class Analytics {

	private static final String CAT_UIACTION = "UIAction";
	private static Tracker _tracker = null;

	private static Tracker getTracker() {
		
		// The tracker is cached only once it has been created. While analytics is disabled, the ID
		// is empty, or User.getInstance returns null, every call checks the settings again, so
		// enabling them later takes effect on the next event.
		if (_tracker == null) {
			
			final User user = User.getInstance();
			if (user != null) {
				
				final boolean enabled = user.getGAEnabled();
				final String id = user.getGAID();
				if (enabled && id != null && id.length() > 0) {
					
			        final Context ctx = AppletApplication.getInstance();
			        GoogleAnalytics analytics = GoogleAnalytics.getInstance(ctx);
			        // Once set, the tracker is kept for the life of the process, so later changes
			        // to the enabled flag or the ID are not picked up.
			        _tracker = analytics.newTracker(id);
				}
			}
		}
		
		return _tracker;
	}

	private static void logEvent(String category, String action) {
		
		logEvent(category, action, null);
	}

	private static void logEvent(String category, String action, String label) {

		final Tracker tracker = getTracker();
		if (tracker != null) {
			
			Log.d("GA", "category=" + category + " action=" + action + " label=" + label);
			final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
			// A null label is left off the hit rather than sent as text.
			if (label != null) {
				
				builder.setLabel(label);
			}
			tracker.send(builder.build());
		}
	}

	public static void logEventRdioPlayTrack(String name) {
		logEvent(CAT_UIACTION, "rdio-play-track", name);
	}
	public static void logEventRdioAddTrack(String name) {
		logEvent(CAT_UIACTION, "rdio-add-track", name);
	}
	public static void logEventRdioPlayPlaylist(String name) {
		logEvent(CAT_UIACTION, "rdio-play-playlist", name);
	}
	public static void logEventRdioInstallPrompt() {
		logEvent(CAT_UIACTION, "rdio-install-prompt");
	}
	public static void logEventRdioFirstTimePrompt() {
		logEvent(CAT_UIACTION, "rdio-firsttime-prompt");
	}
	public static void logEventRdioInstall() {
		logEvent(CAT_UIACTION, "rdio-install");
	}
	public static void logEventRdioNotInstall() {
		logEvent(CAT_UIACTION, "rdio-not-install");
	}
	public static void logEventRdioSignInOK() {
		logEvent(CAT_UIACTION, "rdio-signin-ok");
	}
	public static void logEventRdioSignInFailed() { 
		logEvent(CAT_UIACTION, "rdio-signin-failed");
	}
	public static void logEventRdioSignInCancel() {
		logEvent(CAT_UIACTION, "rdio-signin-cancel");
	}
	public static void logEventRdioSignout() {
		logEvent(CAT_UIACTION, "rdio-signout");
	}
}
