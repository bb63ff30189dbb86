/*
 * Robolectric tests of the app's background services: push messages, location and cell reports,
 * banner ads, unavailable billing, ads around playback, the music-service sign-in path and the
 * idle teardown. Each test enables features on the fake server held in the static Host.server,
 * starts the app through Launch or a Host, drives the UI, and then checks what the app showed or
 * what reached the server via Host.sent. Host.server is static, so it outlives every test; close()
 * therefore resets its features. Tests also take the request count first, so only their own
 * requests are checked. Scheduled work is moved forward with the main looper's idleFor, and
 * host.run is given a condition and a limit in milliseconds, with its result asserted.
 */
package com.bralevio.rc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.streaming.Streamer.UiState;
import com.bralevio.rc.core.utils.PlaylistManager;
import com.bralevio.rc.push.PushManager;
import com.bralevio.rc.rdio.RdioFirstTimePromptActivity;
import com.bralevio.rc.rdio.RdioInstallPromptActivity;
import com.bralevio.rc.utils.AdBannerGbaView;
import com.rdio.android.api.OAuth1WebViewActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * Set only by tests that start the app; the logging test leaves it null, which close() checks
	 * for.
	 */
	private Host host;

	/**
	 * Runs after every test: closes the host if there is one, then clears the features set on the
	 * static server so they do not carry into the next test.
	 */
	@After
	public void close() {
		if (host != null) host.close();
		Host.server.resetFeatures();
	}

	/**
	 * Lists what Robolectric's NotificationManager shadow holds now; cancelAll empties this list,
	 * and the push test relies on that to see only later notifications.
	 */
	private List<Notification> notifications() {
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	// A GCM message as the platform delivers it: a RECEIVE broadcast to the app's package, which its manifest receiver takes.
	private void push(String msgID, String title, String text) {
		// Both the category and the explicit package are the app's own package, so only this app's
		// receiver gets the broadcast.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(host.app.getPackageName()).setPackage(host.app.getPackageName());
		// The JSON is built by plain concatenation with no escaping, so the arguments must hold no
		// quotes or backslashes.
		intent.putExtra("message", "{\"msgID\":\"" + msgID + "\",\"title\":\"" + title + "\",\"text\":\"" + text + "\"}");
		host.app.sendBroadcast(intent);
	}

	@Test
	public void anErrorLoggedWithAnExceptionReachesTheLogWithItsStackTrace() throws Exception {
		// Logger.logE must put the message, the exception text and its stack trace into a single
		// log entry: the assert looks for all three in one ShadowLog message, and the frame in
		// this test class shows that the trace comes from where the IOException was built.
		Logger.logE("Failed persisting XML.", new IOException("No space left on device"));
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("Failed persisting XML.")
				&& l.msg.contains("java.io.IOException: No space left on device") && l.msg.contains("at com.bralevio.rc.ServicesTest")));
	}

	@Test
	public void pushRegistersTheGcmTokenAndAMessageEndsInOneNotification() throws Exception {
		// Set before launch, so the app sees Push enabled from the start.
		Host.server.setFeature("Push", "Status", "1");
		host = Launch.start("me@example.com");
		int id = User.getInstance().getClientID();
		// Registration is asynchronous, so the test waits up to 10 s for the server to hold a
		// token for this client id before checking its exact value.
		assertTrue(host.run(() -> Host.server.pushToken(id) != null, 10000));
		assertEquals("480215511342:" + host.app.getPackageName(), Host.server.pushToken(id));
		// The server holding the token is not enough: PushManager must also reach REGISTERED
		// before the options screen is read.
		assertTrue(host.run(() -> PushManager.getInstance().getRegState() == PushManager.RegState.REGISTERED, 5000));
		host.top().findViewById(R.id.nav_options).performClick();
		assertTrue(host.run(() -> host.top() instanceof OptionsActivity, 10000));
		// A short run lets OptionsActivity fill in its push controls before they are checked; an
		// empty status text means no error is shown.
		host.runFor(300);
		CheckBox allowed = host.top().findViewById(R.id.options_push_allowed);
		assertTrue(allowed.isShown() && allowed.isChecked());
		assertEquals("", ((TextView) host.top().findViewById(R.id.options_push_status)).getText().toString());

		push("m1", "Breaking news", "The bridge is open again");
		// Waits for exactly one notification, then checks that its title and text came from the
		// JSON fields.
		assertTrue(host.run(() -> notifications().size() == 1, 10000));
		Notification n = notifications().get(0);
		assertEquals("Breaking news", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("The bridge is open again", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The user clears it; the same message again shows nothing, and the service goes on to the next message.
		((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		push("m1", "Breaking news", "The bridge is open again");
		push("m2", "Weather", "Storm warning tonight");
		// The repeated m1 must not notify again, so only m2 can bring the count back to 1.
		assertTrue(host.run(() -> notifications().size() == 1, 10000));
		// The extra 500 ms makes sure no second notification, such as a late m1, turns up after
		// the first check.
		host.runFor(500);
		assertEquals(1, notifications().size());
		assertEquals("Weather", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	/**
	 * True when a GET recorded after index from had exactly this path and query; List.contains
	 * compares whole strings, so the query must match character for character.
	 */
	private static boolean requested(int from, String path) {
		return Host.sent(from, "GET").contains(path);
	}

	@Test
	public void locationAndCellInfoReachTheServerAtTheirIntervalAndLaunchIsReported() throws Exception {
		Host.server.setFeature("Location", "Status", "1");
		Host.server.setFeature("CellInfo", "Status", "1");
		// Count taken before launch, so the launch event is looked for only among this test's
		// GETs.
		int from = Host.server.requests().size();
		host = Launch.start("me@example.com");
		assertTrue(host.run(() -> Host.sent(from, "GET").contains("/event/Launch?device=android&version=3.6.7"), 5000));
		// A GPS fix stamped with the current time, placed as the provider's last known location
		// through the LocationManager shadow.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(-122.676483);
		location.setLatitude(45.523064);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		// The operator code, LAC and CID set here come back joined by commas in the cell report
		// checked at the end, e.g. 310260,1234,5678.
		shadowOf(tm).setNetworkOperator("310260");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(1234, 5678);
		shadowOf(tm).setCellLocation(cell);

		// Counted after the fixtures are set, so only reports caused by the clock advances below
		// are matched.
		int at = Host.server.requests().size();
		// Moves the main looper's clock 300 s ahead, running what the app scheduled in that span
		// without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
		// Coordinates travel as degrees times one million, as integers: -122.676483 becomes
		// -122676483 and 45.523064 becomes 45523064.
		String report = "<Params><LocationType>2</LocationType><LocationLon>-122676483</LocationLon><LocationLat>45523064</LocationLat></Params>";
		assertTrue(host.run(() -> Host.sent(at, "ReportLocation").equals(List.of(report)), 5000));
		host.runFor(500);
		// After the first 300 s there is exactly one location report and no cell report yet.
		assertEquals(1, Host.sent(at, "ReportLocation").size());
		assertEquals(List.of(), Host.sent(at, "ReportCellInfo"));
		// A second 300 s step, 600 s in all, must give two location reports and the first cell
		// report, so cell info falls due between the two advances.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
		assertTrue(host.run(() -> Host.sent(at, "ReportLocation").size() == 2 && Host.sent(at, "ReportCellInfo").size() == 1, 5000));
		assertEquals("<Params><CellInfo>310260,1234,5678</CellInfo></Params>", Host.sent(at, "ReportCellInfo").get(0));
	}

	@Test
	public void thePlayerShowsTheServersBannerAndRefreshesItWithTheCookie() throws Exception {
		Host.server.setFeature("BannerAds", "Status", "1");
		int from = Host.server.requests().size();
		host = Launch.start("me@example.com");
		TextView text = host.top().findViewById(R.id.ad_text);
		ImageView image = host.top().findViewById(R.id.ad_image);
		// Waits for the first banner's text, then requires its image to be shown with a drawable.
		assertTrue(host.run(() -> text.isShown() && text.getText().toString().equals("Rock 96.5: mornings with the Rock crew"), 10000));
		assertTrue(image.isShown() && image.getDrawable() != null);
		// Exactly one GetBannerAd so far, for station 1001 with an empty Cookie element, since no
		// answer has been received yet.
		assertEquals(1, Host.sent(from, "GetBannerAd").size());
		assertTrue(Host.sent(from, "GetBannerAd").get(0).contains("<StationID>1001</StationID><Cookie/>"));
		// The image is fetched for a StationID other than the requested 1001, so it comes from the
		// server's answer.
		assertTrue(requested(from, "/StationImage.ashx?Size=300&StationID=2001"));

		// After 20 s no second request has gone out, so the refresh is not due yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		host.runFor(500);
		assertEquals(1, Host.sent(from, "GetBannerAd").size());
		// Another 10 s, 30 s in all, brings the second request and the next banner's text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(host.run(() -> text.getText().toString().equals("Smooth Jazz 94.7: jazz all day"), 10000));
		// The second request carries a 36-character cookie of hex digits and hyphens, the length
		// of a UUID string, taken from the first answer.
		assertTrue(Host.sent(from, "GetBannerAd").get(1).matches(".*<Cookie>[-0-9a-f]{36}</Cookie>.*"));
		assertTrue(requested(from, "/StationImage.ashx?Size=300&StationID=4001"));
	}

	@Test
	public void aBannerNamingTheImageShownKeepsItWithoutFetchingItAgain() throws Exception {
		Host.server.setFeature("BannerAds", "Status", "1");
		host = Launch.start("me@example.com");
		ImageView image = host.top().findViewById(R.id.ad_image);
		assertTrue(host.run(() -> image.isShown() && image.getDrawable() != null, 10000));
		// Walks up the parents from the image to its AdBannerGbaView ancestor, which owns
		// onUpdate.
		View banner = image;
		while (!(banner instanceof AdBannerGbaView)) banner = (View) banner.getParent();
		// Counted after the first image has loaded, so only a refetch would appear after this
		// point.
		int from = Host.server.requests().size();
		// As the manager hands over each answer: the URL read anew from it.
		((AdBannerGbaView) banner).onUpdate(new String("http://rc1.images.example/StationImage.ashx?Size=300&StationID=2001"), "Rock 96.5", "http://www.radio-help.example/rock");
		// The URL handed over is a new String, equal in content but not the same object, so
		// keeping the image requires the view to compare URLs by equals.
		host.runFor(500);
		assertTrue(image.isShown() && image.getDrawable() != null);
		assertFalse(requested(from, "/StationImage.ashx?Size=300&StationID=2001"));
	}

	// Starts the app (large screen) on Wi-Fi, searches for the station and taps it in the results, which plays it.
	private void playFromSearch(String phrase, String station) throws Exception {
		host = Launch.start("me@example.com");
		// Wi-Fi is set after launch and before the search, so playback starts on Wi-Fi.
		host.network(ConnectivityManager.TYPE_WIFI);
		((EditText) host.top().findViewById(R.id.search_box)).setText(phrase);
		host.top().findViewById(R.id.search_button).performClick();
		// host.tap picks the search result by its visible text.
		host.tap(station);
	}

	/**
	 * StreamingService.getInstance() must not be null here, so this is only called while the app
	 * is up.
	 */
	private static boolean playing() {
		return StreamingService.getInstance().getUiState() == UiState.PLAYING;
	}

	@Test
	@Config(qualifiers = "large-land")
	public void withBillingUnavailableOptionsHidesTheUpgradeAndAPurchaseShowsItsAltMessage() throws Exception {
		Host.server.setFeature("Social", "Status", "1");
		int from = Host.server.requests().size();
		playFromSearch("Premium News", "Premium News 107");
		// The billing service answers every request as unavailable, so the app shows the
		// not-available message instead of the price offer.
		assertTrue(host.run(() -> Host.popupTexts().contains("Subscriptions are not available on this device."), 10000));
		assertFalse(Host.popupTexts().contains("Subscribe to Premium News for 0.99 a month?"));
		host.runFor(3000); // the server hands no stream to a client that has not paid
		assertFalse(playing());
		// No /live/ path was requested, so no stream was fetched.
		assertFalse(Host.sent(from, "GET").stream().anyMatch(path -> path.startsWith("/live/")));
		// The popup is dismissed first so the options button can be clicked.
		Host.popup().dismiss();
		host.top().findViewById(R.id.nav_options).performClick();
		host.runFor(500);
		// With billing unavailable, the upgrade section is GONE and no purchase report reaches the
		// server.
		assertEquals(View.GONE, host.top().findViewById(R.id.options_upgrade_layout).getVisibility());
		assertEquals(List.of(), Host.sent(from, "ReportInAppPurchasing"));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void interstitialAndStartAppStandInsShowNothingAndPlaybackGoesOn() throws Exception {
		Host.server.setFeature("BannerAds", "Status", "1");
		Host.server.setFeature("StartAppAds", "DeveloperID", "104000000");
		Host.server.setFeature("StartAppAds", "AppID", "204000000");
		playFromSearch("Hit Parade", "Hit Parade 99"); // an interstitial on play and on stop
		// Playback must start even though the interstitial's load fails at once.
		assertTrue(host.run(ServicesTest::playing, 15000));
		// Pausing is the stop that also asks for an interstitial.
		host.top().findViewById(R.id.player_button_play_pause).performClick();
		assertTrue(host.run(() -> !playing(), 5000));
		host.runFor(500);
		// Still on MainActivity, with no popup and no intent sent outside the app, so no ad screen
		// opened.
		assertTrue(host.top() instanceof MainActivity);
		assertNull(Host.popup());
		assertEquals(List.of(), host.outside);
	}

	// The music app is there when the package manager can launch it.
	private void installMusicApp() throws Exception {
		// Registers a launcher activity for that package with a MAIN and LAUNCHER filter, so the
		// package manager's launch-intent lookup finds it.
		ComponentName main = new ComponentName("com.rdio.android.ui", "com.rdio.android.ui.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(main, launcher);
	}

	// Opens the current song's buttons, once they offer the music service, and taps its play button.
	private void tapMusicPlay() {
		View button = host.top().findViewById(R.id.playlist_item_button_ms_play);
		// Waits until the button for the current song is visible, since the song's details arrive
		// after playback starts.
		assertTrue(host.run(() -> button.getVisibility() == View.VISIBLE, 10000));
		host.top().findViewById(R.id.player_button_collapse_hit_area).performClick();
		button.performClick();
		// Gives the activity started by the click time to reach the top.
		host.runFor(300);
	}

	@Test
	@Config(qualifiers = "large-land")
	public void theMusicServicesFirstUseGoesThroughItsPromptToTheSignInThatIsCancelled() throws Exception {
		Host.server.setFeature("Rdio", "Status", "1");
		playFromSearch("Hit Parade", "Hit Parade 99");
		// Installed after playback starts and before the tap, so the app finds the package when
		// the button is pressed.
		installMusicApp();
		tapMusicPlay();
		// The first use opens the prompt activity with its localized text.
		assertTrue(host.top() instanceof RdioFirstTimePromptActivity);
		assertTrue(Host.texts(host.top().getWindow().getDecorView()).contains(Localization.getString("LABEL_RDIOFIRSTTIMEPROMPT")));
		host.tap("OK");
		// After OK, the sign-in web activity has been started and MainActivity is back on top; the
		// latest toast must be the cancelled label.
		assertTrue(host.run(() -> host.top() instanceof MainActivity && host.started.contains(OAuth1WebViewActivity.class), 5000));
		assertEquals(Localization.getString("LABEL_RDIOSIGNINCANCELLED"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void withoutTheMusicAppItsInstallIsOfferedAndThenTheSignIn() throws Exception {
		Host.server.setFeature("Rdio", "Status", "1");
		playFromSearch("Hit Parade", "Hit Parade 99");
		// No launcher for the music package exists yet, so the tap leads to the install prompt.
		tapMusicPlay();
		assertTrue(host.top() instanceof RdioInstallPromptActivity);
		assertTrue(Host.texts(host.top().getWindow().getDecorView()).contains(Localization.getString("LABEL_RDIOINSTALLPROMPT")));
		host.tap("Yes");
		assertTrue(host.run(() -> host.top() instanceof MainActivity, 5000));
		// Yes sends an intent outside the app, and its data URL is checked.
		assertEquals("http://www.radio-help.example/music-app", host.outside.get(0).getDataString());

		installMusicApp();
		tapMusicPlay();
		// With the package present, the same tap goes on to sign-in without a prompt: no OK is
		// tapped, yet sign-in starts and MainActivity is back on top.
		assertTrue(host.run(() -> host.top() instanceof MainActivity && host.started.contains(OAuth1WebViewActivity.class), 5000));
		assertEquals(Localization.getString("LABEL_RDIOSIGNINCANCELLED"), ShadowToast.getTextOfLatestToast());
	}

	// Waits 2 x 60 s of real time: the app schedules its teardown on an executor of its own.
	@Test
	public void leavingWhileNothingPlaysTearsTheAppDownAfter60sAndComingBackBeforeKeepsIt() throws Exception {
		host = Launch.start("me@example.com");
		// The controller on top of the stack is the launched main activity; its lifecycle is
		// driven by hand to play Home and coming back.
		ActivityController<?> main = host.stack.get(host.stack.size() - 1);
		main.pause().stop(); // Home
		long left = System.currentTimeMillis();
		// Coming back after 1 s must cancel the pending teardown.
		host.runFor(1000);
		main.restart().resume();
		// Waits until more than 62 s have passed since leaving, beyond the 60 s delay, or until
		// the app stops being initialized; the result is ignored and the next line asserts which
		// of the two happened.
		host.run(() -> System.currentTimeMillis() - left > 62000 || !AppletApplication.getInstance().isInitialized(), 65000);
		assertTrue(AppletApplication.getInstance().isInitialized());

		// Leaving again and staying away: the streaming service goes null only after at least 59
		// s, the 60 s delay less some timing slack.
		main.pause().stop();
		long leftAgain = System.currentTimeMillis();
		// clear() ends by stopping the streaming service
		assertTrue(host.run(() -> StreamingService.getInstance() == null, 65000));
		assertTrue(System.currentTimeMillis() - leftAgain >= 59000);
		// Everything the teardown must clear: the initialized flag, the user, the playlist manager
		// and the server request manager.
		assertFalse(AppletApplication.getInstance().isInitialized());
		assertNull(User.getInstance());
		assertNull(PlaylistManager.getInstance());
		assertNull(AppletApplication.getInstance().getServerRequestManager());
		// Taken out of host.stack before it is destroyed by hand.
		host.stack.remove(main);
		main.destroy(); // as the platform ends a stopped activity, without pausing it again
	}
}
