/*
 * Robolectric tests of how the app starts: the first screen on phone and large screens,
 * registration by email or without one, server status messages, localized texts, teardown before
 * registration and the home-screen setting. Tests that need a registered user use Launch.start.
 * Tests about registration build a Host and call launch() themselves, sometimes after init() so
 * they can change the customization first. The fake server is the static Host.server, shared by
 * every test, so close() resets its status and chunked mode afterwards.
 */
package com.bralevio.rc;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.AppletCustomization;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.User;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Host host;

	@After
	public void close() {
		if (host != null) host.close();
		Host.server.setStatus(null, null);
		Host.server.setChunked(false);
	}

	/**
	 * All texts under the top activity's decor view, used to check which stations or labels are on
	 * screen.
	 */
	private static List<String> screen(Host host) {
		return Host.texts(host.top().getWindow().getDecorView());
	}

	@Test
	public void phoneStartsOnNowPlayingWithTheServersFeaturedStation() throws Exception {
		host = Launch.start("me@example.com");
		// On a normal-size screen the first screen is NowPlayingActivity, showing the featured
		// station.
		assertTrue(host.top() instanceof NowPlayingActivity);
		assertTrue(screen(host).contains("City News 88"));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void largeScreenStartsOnMainActivityWithTheServersStations() throws Exception {
		host = Launch.start("me@example.com");
		assertTrue(host.top() instanceof MainActivity);
		// The large-land qualifier makes MainActivity come first, listing all three stations the
		// server returns.
		assertTrue(screen(host).containsAll(List.of("City News 88", "Rock 96.5", "Smooth Jazz 94.7")));
	}

	@Test
	public void startsWhenTheServerAnswersWithNoContentLength() throws Exception {
		// In chunked mode the server answers without Content-Length, so the app must read each
		// body to its end.
		Host.server.setChunked(true);
		host = Launch.start("me@example.com");
		assertTrue(host.top() instanceof NowPlayingActivity);
		assertTrue(screen(host).contains("City News 88"));
	}

	@Test
	public void theIdleTeardownBeforeRegistrationEndsEveryManager() throws Exception {
		host = new Host().launch();
		assertTrue(host.run(() -> host.top() instanceof RegisterActivity, 30000));
		// clear() is called before any user exists, and it must still end every manager and leave
		// getAppUser null.
		AppletApplication.getInstance().clear(); // as AppStoppedRunner does 60 s after the app stops
		assertFalse(AppletApplication.getInstance().isInitialized());
		assertNull(AppletApplication.getInstance().getAppUser());
	}

	@Test
	public void aCustomizationBuiltFromTheConfigsResourceIdKeepsItsAnalyticsUrls() throws Exception {
		host = new Host();
		// The customization is built once from the raw config resource id and once from the R
		// class, and both must yield the same analytics URL maps, including a Launch entry.
		AppletCustomization byId = new AppletCustomization(host.app, R.raw.config);
		AppletCustomization byClass = new AppletCustomization(host.app, R.class);
		assertTrue(byId.analyticURLs.containsKey("Launch"));
		assertEquals(byClass.analyticURLs, byId.analyticURLs);
		assertEquals(byClass.genericListAnalyticURLs, byId.genericListAnalyticURLs);
	}

	@Test
	public void registersByEmailOnceAndTheNextStartReusesTheClient() throws Exception {
		host = new Host().launch();
		assertTrue(host.run(() -> host.top() instanceof RegisterActivity, 30000));
		// Counted before the bad address is entered, so the check sees that no RegisterClient was
		// sent for it.
		int from = Host.server.requests().size();
		((EditText) host.top().findViewById(R.id.register_email)).setText("not an address");
		host.top().findViewById(R.id.register_ok).performClick();
		host.runFor(500);
		// An invalid address only shows the localized error message.
		assertEquals(Localization.getString("LABEL_DETAILS_VALID_EMAIL"), ((TextView) host.top().findViewById(R.id.register_error_message)).getText().toString());
		assertEquals(List.of(), Host.sent(from, "RegisterClient"));

		((EditText) host.top().findViewById(R.id.register_email)).setText("me@example.com");
		host.top().findViewById(R.id.register_ok).performClick();
		assertTrue(host.run(() -> Launch.isMain(host.top()), 30000));
		int id = AppletApplication.getInstance().getAppUser().getClientID();
		// The new client id must be positive, and the server must keep the email it was registered
		// with.
		assertTrue(id > 0);
		assertEquals("me@example.com", Host.server.email(id));

		// A second Host starts without registering: no RegisterActivity, no RegisterClient and the
		// same client id, so the client is kept across starts.
		host.close();
		from = Host.server.requests().size();
		host = new Host().launch();
		assertTrue(host.run(() -> Launch.isMain(host.top()), 30000));
		assertFalse(host.started.contains(RegisterActivity.class));
		assertEquals(List.of(), Host.sent(from, "RegisterClient"));
		assertEquals(id, AppletApplication.getInstance().getAppUser().getClientID());
	}

	@Test
	public void silentRegistrationSendsNoEmail() throws Exception {
		host = new Host();
		((NobexRadioApplication) host.app).init();
		AppletApplication.getInstance().getAppletCustomization().noEmailRegistration = true;
		host.launch();
		assertTrue(host.run(() -> Launch.isMain(host.top()), 30000));
		// RegisterActivity still ran, but the server holds an empty email for the new client.
		assertTrue(host.started.contains(RegisterActivity.class));
		int id = AppletApplication.getInstance().getAppUser().getClientID();
		assertTrue(id > 0);
		assertEquals("", Host.server.email(id));
	}

	@Test
	public void infoStatusShowsItsMessageThenGoesOnToTheMainScreen() throws Exception {
		Host.server.setStatus("INFO", "New stations this week");
		host = Launch.register(new Host().launch(), "me@example.com");
		assertTrue(host.run(() -> Host.popup() != null, 30000));
		Dialog popup = Host.popup();
		assertTrue(Host.texts(popup.getWindow().getDecorView()).contains("New stations this week"));
		popup.dismiss();
		// INFO shows its text in a popup and, once that is dismissed, goes on to
		// NowPlayingActivity.
		assertTrue(host.run(() -> host.top() instanceof NowPlayingActivity, 10000));
	}

	@Test
	public void stopStatusShowsItsMessageAndEnds() throws Exception {
		Host.server.setStatus("STOP", "Service closed");
		host = Launch.register(new Host().launch(), "me@example.com");
		assertTrue(host.run(() -> Host.popup() != null, 30000));
		Dialog popup = Host.popup();
		assertTrue(Host.texts(popup.getWindow().getDecorView()).contains("Service closed"));
		popup.dismiss();
		host.runFor(1000);
		// STOP: after dismissal and 1 s no activity is left, and no main screen was ever started.
		assertTrue(host.stack.isEmpty());
		assertFalse(host.started.contains(NowPlayingActivity.class) || host.started.contains(MainActivity.class));
	}

	@Test
	public void textsComeFromThePackagedStringsThenTheServersAreKept() throws Exception {
		host = new Host().launch();
		assertTrue(host.run(() -> host.top() instanceof RegisterActivity, 30000));
		assertTrue(screen(host).contains("Enter your e-mail address to start listening."));
		host.close();
		host = new Host().launch();
		assertTrue(host.run(() -> host.top() instanceof RegisterActivity, 30000));
		// After the restart the label reads the server's text, so strings fetched in the first run
		// are kept over the packaged ones.
		assertEquals("Browse (server)", Localization.getString("LABEL_BROWSE"));
	}

	@Test
	public void aFailedSilentRegistrationIsSentAgainByTheOkButton() throws Exception {
		host = new Host();
		((NobexRadioApplication) host.app).init();
		AppletApplication.getInstance().getAppletCustomization().noEmailRegistration = true;
		// The default selector is saved so finally can restore it even if the wait fails;
		// otherwise later tests in the JVM would lose their connections.
		ProxySelector direct = ProxySelector.getDefault();
		// Every connection goes to a closed port, so the registration fails.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) { return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))); }
			public void connectFailed(URI uri, SocketAddress address, IOException e) { }
		});
		try {
			host.launch();
			// Waits for the register screen with its popup container shown, the sign of the failed
			// attempt.
			assertTrue(host.run(() -> host.top() instanceof RegisterActivity && host.top().findViewById(R.id.popup_container).getVisibility() == View.VISIBLE, 30000));
		} finally {
			ProxySelector.setDefault(direct);
		}
		// With the proxy gone, OK sends the registration again, and it succeeds without an email.
		host.top().findViewById(R.id.register_ok).performClick();
		assertTrue(host.run(() -> Launch.isMain(host.top()), 30000));
		assertEquals("", Host.server.email(AppletApplication.getInstance().getAppUser().getClientID()));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void withoutAHomeScreenTheLargeScreenOpensBrowseWithoutAStationAndOptionsForAStationWithoutItems() throws Exception {
		host = Launch.start("me@example.com");
		// Turns off the home screen and clears the station after start; MainActivity then shows
		// browse, and after Football Live is set a third MainActivity shows options.
		AppletApplication.getInstance().getAppletCustomization().showHomeScreen = false;
		User.getInstance().setCurrentStation(null);
		host.top().startActivity(new Intent(host.top(), MainActivity.class));
		assertTrue(host.run(() -> host.stack.size() == 2 && host.pane(R.id.main_browse).isPaneShown(), 10000));
		User.getInstance().setCurrentStation(new Station("3003", "Football Live", "97.7FM", "Football Live", "Every match, every weekend", "Manchester, England", 0, 0, null, null));
		host.top().startActivity(new Intent(host.top(), MainActivity.class));
		assertTrue(host.run(() -> host.stack.size() == 3 && host.pane(R.id.main_options).isPaneShown(), 10000));
	}
}
