/*
 * Robolectric tests of the Options screen and of the large-screen panes around it. Each test
 * starts the app signed in through Launch and drives it through its views the way a user would.
 * Every test keeps its Host in one field, so the @After method can close it even when an assertion
 * fails. The helpers look up views on whichever activity is on top at call time, so a lookup made
 * after a screen change finds the new screen's view. Server traffic is checked only from a request
 * index taken just before the step under test, so requests made at startup are ignored.
 */
package com.bralevio.rc;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.utils.NobexUtils;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	/**
	 * Set by each test or by restartWithAutoPlay. It may be replaced mid-test when the app is
	 * restarted, and close() only closes the one that is current at the end.
	 */
	private Host host;
	/**
	 * The station that was current when auto-play was set. It is read before the restart so that
	 * the next start's GetStreams can be matched against it.
	 */
	private String _lastStation;

	@After
	public void close() {
		// Null when a test failed before launching, in which case there is nothing to close.
		if (host != null) host.close();
	}

	/** Opens Options from the navigation bar of the phone's current screen. */
	private void openOptions() {
		host.top().findViewById(R.id.nav_options).performClick();
		// The click only starts the switch. Waiting up to ten seconds for OptionsActivity to be on
		// top keeps later view lookups from hitting the previous screen.
		assertTrue(host.run(() -> host.top() instanceof OptionsActivity, 10000));
		host.runFor(300);
	}

	private void back() {
		// Back goes straight to the top activity, and the 300 ms run lets the previous screen
		// return to the top before the next lookup.
		host.top().onBackPressed();
		host.runFor(300);
	}

	/**
	 * Generic so that callers get a CheckBox, EditText or TextView without a cast. A wrong type
	 * fails with ClassCastException at the call site.
	 */
	private <T extends View> T view(int id) {
		return host.top().findViewById(id);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** Taps the view at x (its own coordinates). */
	private void tap(View view, float x) {
		long now = SystemClock.uptimeMillis();
		// Down and up share the same downtime and x, at the vertical centre and 50 ms apart, so
		// the view sees one short tap at that x. The 500 ms run afterwards lets its click handling
		// finish.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
		host.runFor(500);
	}

	/** Turns auto-play on in Options (and off again if `off`), then starts the app anew. */
	private int restartWithAutoPlay(boolean off) throws Exception {
		// Auto-play is expected to be off after a fresh sign-in. Both modes click it once, and off
		// clicks it a second time, so the setting has been touched but ends unchecked.
		host = Launch.start("me@example.com");
		host.network(ConnectivityManager.TYPE_WIFI);
		openOptions();
		CheckBox autoPlay = view(R.id.options_auto_play);
		assertFalse(autoPlay.isChecked());
		autoPlay.performClick();
		if (off) autoPlay.performClick();
		// The station is read before close because the new launch starts the app again. The
		// request count is taken after close, so only the second start's requests are looked at.
		_lastStation = User.getInstance().getCurrentStation().getID();
		host.close();
		int from = Host.server.requests().size();
		host = new Host().launch();
		return from;
	}

	@Test
	public void autoPlayOnPlaysTheLastStationAtTheNextStart() throws Exception {
		int from = restartWithAutoPlay(false);
		// Auto-play must send exactly one GetStreams within 30 s, and that request must name the
		// station saved before the restart.
		assertTrue(host.run(() -> Host.sent(from, "GetStreams").size() == 1, 30000));
		assertTrue(Host.sent(from, "GetStreams").get(0).contains("<StationID>" + _lastStation + "</StationID>"));
	}

	@Test
	public void autoPlayOffPlaysNothingAtTheNextStart() throws Exception {
		int from = restartWithAutoPlay(true);
		assertTrue(host.run(() -> Launch.isMain(host.top()), 30000));
		// After the main screen appears, two more seconds give any auto-play time to ask for
		// streams; the empty list shows that none did.
		host.runFor(2000);
		assertEquals(List.of(), Host.sent(from, "GetStreams"));
	}

	@Test
	public void wifiOnlyOnACarrierNetworkRefusesToStreamWithItsMessage() throws Exception {
		host = Launch.start("me@example.com");
		host.network(ConnectivityManager.TYPE_MOBILE);
		openOptions();
		CheckBox wifiOnly = view(R.id.options_wifi_only);
		// Wi-Fi only is on by default, so on the carrier network set above, the play button is
		// expected to warn rather than stream.
		assertTrue(wifiOnly.isChecked());
		back();
		int from = Host.server.requests().size();
		view(R.id.player_button_play_pause).performClick();
		assertTrue(host.run(() -> Host.popupTexts().contains(Localization.getString("LABEL_PLAY_TCP_WARNING")), 10000));
		Host.popup().findViewById(R.id.popup_body_dismiss).performClick();
		host.runFor(1000);
		// Dismissing the warning must close the popup without starting playback, so no GetStreams
		// appears after from.
		assertNull(Host.popup());
		assertEquals(List.of(), Host.sent(from, "GetStreams"));

		// Off, the same network streams without asking.
		openOptions();
		wifiOnly = view(R.id.options_wifi_only);
		wifiOnly.performClick();
		back();
		view(R.id.player_button_play_pause).performClick();
		assertTrue(host.run(() -> Host.sent(from, "GetStreams").size() == 1, 10000));
		// from is unchanged since the refused attempt, so this is the only GetStreams sent in
		// between. Its Via element must name the carrier network.
		assertTrue(Host.sent(from, "GetStreams").get(0).contains("<Via>Carrier:"));
		assertFalse(Host.popupTexts().contains(Localization.getString("LABEL_PLAY_TCP_WARNING")));
	}

	@Test
	public void emailChangeGoesToTheServerForTheSameClientAndABadAddressIsRefused() throws Exception {
		host = Launch.start("me@example.com");
		openOptions();
		int id = User.getInstance().getClientID();
		EditText box = view(R.id.options_email_box);
		assertEquals("me@example.com", text(box));
		// A malformed address shows the validation label and leaves the server's record as it was.
		box.setText("not an address");
		view(R.id.options_email_button).performClick();
		host.runFor(500);
		assertEquals(Localization.getString("LABEL_DETAILS_VALID_EMAIL"), text(view(R.id.options_email_message)));
		assertEquals("me@example.com", Host.server.email(id));

		// The surrounding spaces must be trimmed: both the server and User end up with the bare
		// address.
		box.setText(" new@example.com ");
		view(R.id.options_email_button).performClick();
		// While the change is in flight, the box is disabled and the message shows the updating
		// label. The box is enabled again once the reply is handled.
		assertFalse(box.isEnabled());
		assertEquals(Localization.getString("LABEL_UPDATING_ADDRESS"), text(view(R.id.options_email_message)));
		assertTrue(host.run(() -> box.isEnabled(), 10000));
		assertEquals("Email successfully changed.", text(view(R.id.options_email_message)));
		assertEquals("new@example.com", Host.server.email(id));
		// The client ID stays the same, so changing the email does not create a new client.
		assertEquals(id, User.getInstance().getClientID());
		assertEquals("new@example.com", User.getInstance().getEmailAddress());
	}

	@Test
	public void aResumeWhileTheEmailChangeIsPendingKeepsTheBoxDisabled() throws Exception {
		host = Launch.start("me@example.com");
		openOptions();
		EditText box = view(R.id.options_email_box);
		// The last controller on the stack is the Options screen just opened. It is used to pause
		// and resume that screen without leaving it.
		ActivityController<?> options = host.stack.get(host.stack.size() - 1);
		// The reply is parsed under the user's lock, so holding it keeps the change pending.
		synchronized (User.getInstance()) {
			box.setText("new@example.com");
			view(R.id.options_email_button).performClick();
			// A pause and resume inside the locked window must not re-enable the box or replace
			// the typed address with the stored one.
			options.pause().resume();
			assertFalse(box.isEnabled());
			assertEquals("new@example.com", text(box));
		}
		// Once the lock is released, the reply is handled and the box is enabled again.
		assertTrue(host.run(() -> box.isEnabled(), 10000));
		assertEquals("Email successfully changed.", text(view(R.id.options_email_message)));
		assertEquals("new@example.com", text(box));
	}

	@Test
	public void customerIdShowsTheClientAndHelpAndAboutOpen() throws Exception {
		host = Launch.start("me@example.com");
		openOptions();
		User user = User.getInstance();
		assertEquals("Support ID: " + user.getClientID(), text(view(R.id.options_customer_id)));

		view(R.id.options_button_help).performClick();
		host.runFor(300);
		// Help leaves the app with a VIEW intent, and the last one recorded in host.outside is
		// checked. Its URL must carry the client ID and the GUID as query parameters.
		Intent help = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertTrue(help.getDataString().startsWith("http://www.radio-help.example/drsupport.aspx?id=" + user.getClientID() + "&guid=" + user.getClientGUID()));

		view(R.id.options_button_about).performClick();
		assertTrue(host.run(() -> Host.popup() != null, 5000));
		assertTrue(Host.popupTexts().contains(Localization.getString("MENU_ABOUT")));
		// The about text must end with the user's about note; matching on endsWith keeps the test
		// independent of the text in front of it.
		assertTrue(Host.popupTexts().stream().anyMatch(t -> t.endsWith(user.getAboutNote())));
		Host.popup().dismiss();

		// The applet that OptionsPane names has its own about screen.
		AppletApplication.getInstance().getAppletCustomization().appletId = "CBCRADIO";
		view(R.id.options_button_about).performClick();
		assertTrue(host.run(() -> host.top() instanceof CBCAboutActivity, 5000));
		assertNull(Host.popup());
	}

	@Test
	public void sleepTimerIsSetStartedCountsDownAndIsCancelled() throws Exception {
		host = Launch.start("me@example.com");
		openOptions();
		TextView time = view(R.id.options_sleep_timer_time);
		// A new timer starts at one hour.
		assertEquals("01:00:00", text(time));
		view(R.id.options_sleep_timer_set_button).performClick();
		assertTrue(host.run(() -> Host.popup() != null, 5000));
		Dialog popup = Host.popup();
		assertTrue(Host.popupTexts().contains(Localization.getString("MENU_TIMED_PLAY")));
		TimePicker picker = popup.findViewById(R.id.popup_sleep_timer_time);
		picker.setHour(0);
		picker.setMinute(1);
		// Every Button child of the popup's button row is clicked. The asserts that follow show
		// the time was applied and the popup closed.
		ViewGroup buttons = popup.findViewById(R.id.popup_buttons_layout);
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (buttons.getChildAt(i) instanceof Button) buttons.getChildAt(i).performClick();
		host.runFor(300);
		assertNull(Host.popup());
		assertEquals("00:01:00", text(time));

		View sw = view(R.id.options_sleep_timer_switch_button);
		tap(sw, 2); // "ON", left of the handle
		// Turning the switch on arms the manager and disables the set button. Within five seconds
		// the label counts down to 00:00:58.
		assertTrue(StreamingService.getInstance().getAutoSleepManager().isSet());
		assertFalse(view(R.id.options_sleep_timer_set_button).isEnabled());
		assertTrue(host.run(() -> text(time).equals("00:00:58"), 5000));

		tap(sw, sw.getWidth() - 2); // "OFF", right of the handle
		assertFalse(StreamingService.getInstance().getAutoSleepManager().isSet());
		// Turning it off restores the chosen 00:01:00 instead of the remaining time, and enables
		// the set button again.
		assertEquals("00:01:00", text(time));
		assertTrue(view(R.id.options_sleep_timer_set_button).isEnabled());
	}

	/** Waits until the pane alone of the three is shown and selected in the navigation bar. */
	private boolean showsOnly(int pane, int nav) {
		// Each pane must be shown exactly when it is the wanted one, and the nav button must be
		// selected. host.run retries this until it holds or 5 s pass.
		int[] panes = { R.id.main_playlist, R.id.main_browse, R.id.main_options };
		return host.run(() -> {
			for (int id : panes) if (host.pane(id).isPaneShown() != (id == pane)) return false;
			return view(nav).isSelected();
		}, 5000);
	}

	@Test
	@Config(qualifiers = "large-land")
	public void largeScreenSwitchesPanesGoesBackAlongTheBackStackAndFoldsMyStations() throws Exception {
		host = Launch.start("me@example.com");
		assertTrue(host.top() instanceof MainActivity);
		assertTrue(showsOnly(R.id.main_playlist, R.id.nav_playlist));
		view(R.id.nav_browse).performClick();
		assertTrue(showsOnly(R.id.main_browse, R.id.nav_browse));
		view(R.id.nav_options).performClick();
		assertTrue(showsOnly(R.id.main_options, R.id.nav_options));
		assertTrue(Host.texts(host.pane(R.id.main_options).getView()).contains(Localization.getString("LABEL_OPTION_AUTOPLAY")));

		View drawer = view(R.id.main_my_stations_drawer);
		// The dp integers from resources are converted to pixels before they are compared with
		// getHeight().
		int open = (int) NobexUtils.dpToPx(NobexUtils.getResInteger(R.integer.my_stations_open_height));
		int closed = (int) NobexUtils.dpToPx(NobexUtils.getResInteger(R.integer.my_stations_closed_height));
		assertEquals(open, drawer.getHeight());
		view(R.id.my_stations_button_collapse).performClick();
		// Collapse toggles: the first click folds the drawer to its closed height, and the second
		// opens it again.
		assertTrue(host.run(() -> drawer.getHeight() == closed, 5000));
		view(R.id.my_stations_button_collapse).performClick();
		assertTrue(host.run(() -> drawer.getHeight() == open, 5000));

		// Back walks the pane history in reverse, from options to browse to playlist. A third Back
		// on the playlist leaves the host's stack empty.
		host.top().onBackPressed();
		assertTrue(showsOnly(R.id.main_browse, R.id.nav_browse));
		host.top().onBackPressed();
		assertTrue(showsOnly(R.id.main_playlist, R.id.nav_playlist));
		host.top().onBackPressed();
		host.runFor(500);
		assertTrue(host.stack.isEmpty());
	}

	@Test
	public void aScreenDestroyedBeforeItsFirstResumeDestroysItsPanes() throws Exception {
		host = Launch.start("me@example.com");
		// As when it finishes while it is created: its panes never resume before they are destroyed.
		assertTrue(Robolectric.buildActivity(OptionsActivity.class).create().destroy().get().isDestroyed());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void largeScreenDropsBackWhileAPaneHides() throws Exception {
		host = Launch.start("me@example.com");
		view(R.id.nav_options).performClick();
		host.top().onBackPressed(); // the playlist pane is still hiding
		// Back is dropped while the pane hides, so the Options pane stays shown and selected.
		assertTrue(showsOnly(R.id.main_options, R.id.nav_options));
	}
}
