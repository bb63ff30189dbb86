/*
 * Robolectric tests that drive the whole app through Host and Launch against the replacement
 * server: browsing and searching lists, feed tabs, the player, a favourite kept across a restart,
 * list failures and pane switching. Each test acts through clicks and back presses, then polls
 * with host.run until the screen or the server's request log reaches the expected state. The
 * request log is shared by every test, so checks count only the requests made after a saved index.
 * The @After hook closes the host, so activities and the app's static state don't carry into the
 * next test.
 */
package com.bralevio.rc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.AppletCustomization;
import com.bralevio.rc.core.data.GenericList;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.streaming.Streamer;
import com.bralevio.rc.core.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
	// The colours of stubs/data/images: 1001.png, 3002.png and feed/bridge.png.
	private static final int GAME_DAY = 0xff2d89e5, BRIDGE = 0xff285aa0;
	/**
	 * Set by each test; it stays null if a test fails before making a host, which close checks
	 * for.
	 */
	private Host host;
	/**
	 * Read when JUnit builds the test object, one per test, so it marks where this test's requests
	 * begin in the shared log.
	 */
	private final int first = Host.server.requests().size();

	@After
	public void close() {
		// Closing pauses and destroys the stack, clears the app's managers and the panes' static
		// history, as a process end would.
		if (host != null) host.close();
	}

	@Test
	public void aStationWithNoDisplayNameIsNamedAndDetailedByItsName() throws Exception {
		// A bare Host with init called directly, and no activity launched, is enough to parse a
		// Station.
		host = new Host();
		((NobexRadioApplication) host.app).init();
		// The XML has no display name, so the long name falls back to Name, and the details join
		// location, description and frequency with commas.
		Station station = new Station(XMLUtils.getDocumentElement(("<Station id=\"9001\"><Name>Plain Radio</Name><Frequency>99.9FM</Frequency>"
				+ "<Description>Hits</Description><PrimaryLocation>Salem, Oregon</PrimaryLocation></Station>").getBytes("UTF-8")));
		assertEquals("Plain Radio", station.getFormattedLongName());
		assertEquals("Salem, Oregon, Hits, 99.9FM", station.getLongDetails());
	}

	private List<String> results() {
		// Empty when the list is hidden, because texts skips invisible views and their subtrees.
		return Host.texts(host.top().findViewById(R.id.search_results));
	}

	// The child of the list that shows the text.
	private View row(int list, String text) {
		// Scans direct children only and returns the first whose visible texts include the string,
		// so a text shown in two rows resolves to the upper one.
		ViewGroup rows = host.top().findViewById(list);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (Host.texts(rows.getChildAt(i)).contains(text)) return rows.getChildAt(i);
		return null;
	}

	// The pane is shown, idle (its back button is enabled only then) and shows the text.
	private boolean shows(String text) {
		// All four conditions must hold at once, so a poll on this waits out a pending load
		// instead of matching the list that is about to be replaced.
		return host.top() instanceof BrowseSearchActivity && host.top().findViewById(R.id.search_results).isShown()
				&& host.top().findViewById(R.id.search_button_back).isEnabled() && results().contains(text);
	}

	// A request of the type whose params hold the text was sent since the index.
	private static boolean sent(int from, String type, String params) {
		// Matches a substring of the Params, so a check can pin one element, such as a station id,
		// without the whole body.
		return Host.sent(from, type).stream().anyMatch(p -> p.contains(params));
	}

	// The colour at the centre of the image shown, 0 for none.
	private static int colour(View image) {
		// A missing drawable or a placeholder that is not a bitmap gives 0, which differs from
		// both test colours (their alpha is ff), so polls keep waiting until the real image is
		// set.
		if (!(((ImageView) image).getDrawable() instanceof BitmapDrawable)) return 0;
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	// From the browse root, opens the category and taps the station, which opens the player.
	private void play(String category, String station) {
		row(R.id.search_results, category).performClick();
		assertTrue(host.run(() -> shows(station), 10000));
		// Requests sent before the station tap are excluded, so only a GetStreams caused by this
		// tap counts.
		int from = Host.server.requests().size();
		row(R.id.search_results, station).performClick();
		// Either outcome ends the wait: the mobile network popup if it is shown, or else a
		// GetStreams already sent.
		assertTrue(host.run(() -> host.top() instanceof NowPlayingActivity && (Host.popup() != null || sent(from, "GetStreams", "")), 10000));
		// The mobile network warning, where shown: OK goes on to play.
		if (Host.popup() != null) for (View v : Host.popup().getWindow().getDecorView().getTouchables())
			if (v instanceof TextView && ((TextView) v).getText().toString().equals("OK")) v.performClick();
		// Until the app has the answer to GetStreams.
		assertTrue(host.run(() -> sent(from, "GetStreams", "<StationID>") && StreamingService.getInstance().getUiState() != Streamer.UiState.CONNECTING, 10000));
	}

	@Test
	public void browseShowsTheCategoriesThenTheirStationsAndATapPlaysOne() throws Exception {
		host = Launch.start("me@example.com");
		host.top().findViewById(R.id.nav_browse).performClick();
		// Launch.start already waited for a main screen; this waits for the browse list to load
		// and settle.
		assertTrue(host.run(() -> shows("Jazz"), 10000));
		assertTrue(results().containsAll(List.of("News", "Music", "Sports", "Jazz")));
		row(R.id.search_results, "Jazz").performClick();
		assertTrue(host.run(() -> shows("Blue Note 88.3"), 10000));
		assertTrue(results().containsAll(List.of("Smooth Jazz 94.7", "Late Night Jazz")));
		// Sports belongs to the root only, so its absence shows that the category's stations
		// replaced the root list rather than being added to it.
		assertFalse(results().contains("Sports"));
		host.top().onBackPressed();
		assertTrue(host.run(() -> shows("Sports"), 10000));
		assertFalse(results().contains("Blue Note 88.3"));

		play("Sports", "Game Day 1050");
		// Counted from the test's start, so a GetStreams carrying 3002 proves the tapped row
		// mapped to that station id.
		assertTrue(sent(first, "GetStreams", "<StationID>3002</StationID>"));
		assertTrue(Host.texts(host.top().findViewById(R.id.main_player)).contains("Game Day 1050"));
	}

	@Test
	public void searchSendsThePhraseAndShowsTheMatchesOrTheEmptyListText() throws Exception {
		host = Launch.start("me@example.com");
		host.top().findViewById(R.id.nav_browse).performClick();
		assertTrue(host.run(() -> shows("Jazz"), 10000));
		// Later checks count from here, so the requests from launch and from the browse root are
		// left out.
		int from = Host.server.requests().size();
		((EditText) host.top().findViewById(R.id.search_box)).setText("jazz");
		host.top().findViewById(R.id.search_button).performClick();
		assertTrue(host.run(() -> shows("Blue Note 88.3"), 10000));
		assertTrue(results().containsAll(List.of("Smooth Jazz 94.7", "Late Night Jazz")));
		assertFalse(results().contains("Rock 96.5"));
		// The phrase travels inside a $-delimited ListID of a GetGenericList request; the check
		// pins that exact shape.
		assertTrue(sent(from, "GetGenericList", "<Params><ListID>$FreeTextSearch$Text=jazz$</ListID></Params>"));

		((EditText) host.top().findViewById(R.id.search_box)).setText("polka$");
		// A $ in the phrase is doubled inside the ListID: polka$ becomes polka$$, then the closing
		// $ gives polka$$$ (compare Text=jazz$ above).
		host.top().findViewById(R.id.search_button).performClick();
		// No station matches, so the pane shows the localized empty-list label in the results.
		assertTrue(host.run(() -> shows(Localization.getString("LABEL_EMPTYLIST")), 10000));
		assertTrue(sent(from, "GetGenericList", "<Params><ListID>$FreeTextSearch$Text=polka$$$</ListID></Params>"));
		// Back after two searches ends at a list that shows the Jazz category, the root, not at
		// the first search's results.
		host.top().onBackPressed();
		assertTrue(host.run(() -> shows("Jazz"), 10000));
	}

	@Test
	public void aFeedTabShowsItsItemsWithTheirTimesAndImagesAndATapOpensTheItem() throws Exception {
		host = Launch.start("me@example.com");
		ImageView tab = host.top().findViewById(R.id.nav_generic_list1);
		assertEquals("News", ((TextView) host.top().findViewById(R.id.nav_text_generic_list1)).getText().toString());
		// Checks that the tab icon was created from the news drawable resource, through the
		// shadow's record of the resource id it came from.
		assertEquals(R.drawable.nav_button_news, shadowOf(tab.getDrawable()).getCreatedFromResId());
		tab.performClick();
		// Waits on a row, not only on the activity, because the feed's items load after the screen
		// opens.
		assertTrue(host.run(() -> host.top() instanceof FeedActivity && row(R.id.feed_items_list, "Bridge reopens after repairs") != null, 10000));
		assertTrue(host.top().findViewById(R.id.feed_items_list).isShown());
		// The feed's list id reaches FeedActivity in the intent extra keyed by
		// BrowseSearchActivity's constant.
		assertEquals("feed-news", host.top().getIntent().getStringExtra(BrowseSearchActivity.GENERIC_LIST_ID_KEY));
		List<String> texts = Host.texts(host.top().findViewById(R.id.feed_items_list));
		assertTrue(texts.containsAll(List.of("5 minutes ago", "Storm warning for the coast", "42 minutes ago", "Mayor answers questions", "3 hours ago")));
		View bridge = row(R.id.feed_items_list, "Bridge reopens after repairs");
		// The image arrives after the row does, so the test polls until the decoded bitmap's
		// centre has the stub colour.
		assertTrue(host.run(() -> colour(bridge.findViewById(R.id.postImage)) == BRIDGE, 10000));
		assertTrue(sent(first, "GET", "/FeedImage.ashx?Name=bridge.png"));

		bridge.performClick();
		// One step lets Host move the started view intent, which has no component, into outside
		// without building an activity.
		host.step();
		Intent intent = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.news.example/bridge", intent.getDataString());
	}

	@Test
	public void aFavouritesLogoIsKeptOnFileAndShownAfterARestartWithoutFetching() throws Exception {
		host = Launch.start("me@example.com");
		host.top().findViewById(R.id.nav_browse).performClick();
		assertTrue(host.run(() -> shows("Sports"), 10000));
		play("Sports", "Game Day 1050");
		// The logo is fetched and shown first, so the favourite is added with the logo already
		// loaded.
		assertTrue(host.run(() -> colour(host.top().findViewById(R.id.player_station_image)) == GAME_DAY, 10000));
		assertTrue(sent(first, "GET", "/StationImage.ashx?Size=300&StationID=3002"));
		host.top().findViewById(R.id.player_button_fav).performClick();

		// Close ends the activities and clears the managers and the pane history, as a process end
		// would; files the app wrote stay, and the restart relies on them.
		host.close();
		// Only requests after the restart count, so the first fetch above doesn't fail the check.
		int from = Host.server.requests().size();
		host = new Host().launch();
		// A longer timeout, because the relaunch goes through the splash and the app's startup
		// again.
		assertTrue(host.run(() -> host.top() instanceof NowPlayingActivity && colour(host.top().findViewById(R.id.player_station_image)) == GAME_DAY, 30000));
		assertFalse(sent(from, "GET", "/StationImage.ashx?Size=300&StationID=3002"));
	}

	@Test
	public void backFromASearchAfterTheBrowseRootFailedLoadsTheRootAgain() throws Exception {
		host = Launch.start("me@example.com");
		AppletCustomization customization = AppletApplication.getInstance().getAppletCustomization();
		// Saved so it can be restored once the failure has shown; later navigation needs the real
		// root.
		String root = customization.browseRootID;
		customization.browseRootID = "no-such-list"; // the server answers it with an Error
		host.top().findViewById(R.id.nav_browse).performClick();
		// The failure shows as a toast, so the test polls until the latest toast text is the
		// localized failure label.
		assertTrue(host.run(() -> Localization.getString("LABEL_LISTRETRIEVINGFAILED").equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Restored before the search, so the back press that follows asks for a root that now
		// exists.
		customization.browseRootID = root;
		((EditText) host.top().findViewById(R.id.search_box)).setText("jazz");
		host.top().findViewById(R.id.search_button).performClick();
		assertTrue(host.run(() -> shows("Blue Note 88.3"), 10000));
		// The failed root left no page to return to, so back has to fetch the root list again to
		// show Jazz.
		host.top().onBackPressed();
		assertTrue(host.run(() -> shows("Jazz"), 10000));
	}

	@Test
	public void aListFailureThatArrivesAsTheScreenPausesIsShown() throws Exception {
		host = Launch.start("me@example.com");
		AppletApplication.getInstance().getAppletCustomization().browseRootID = "no-such-list";
		// Locking the list here makes the failure handler wait, per the comment below, so the
		// screen is up before the failure arrives.
		GenericList list = GenericList.get("no-such-list", null, false, false, false);
		// The browse screen asks for its root; the failure waits for the list's lock until the screen is up.
		synchronized (list) {
			host.top().findViewById(R.id.nav_browse).performClick();
			host.step();
		}
		// Polls from the test thread, not the looper, until the request is gone or 10 s pass,
		// leaving the worker free to finish.
		for (long end = System.currentTimeMillis() + 10000; list.getCurrentRequest() != null && System.currentTimeMillis() < end; ) Thread.sleep(20);
		// The extra 300 ms gives the worker time to post the failure after the request is cleared.
		Thread.sleep(300);
		// The failure is posted to the screen, which pauses before it runs.
		ActivityController<?> browse = host.stack.get(host.stack.size() - 1);
		// Pause, then run the posted failure, then resume: the toast must still be shown even
		// though the screen was paused when the post ran.
		browse.pause();
		shadowOf(Looper.getMainLooper()).idle();
		browse.resume();
		assertEquals(Localization.getString("LABEL_LISTRETRIEVINGFAILED"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSearchBoxWhoseViewIsMadeAnewSearchesFromTheNewView() throws Exception {
		host = Launch.start("me@example.com");
		// A bare FragmentActivity hosts the box on its own, away from the app's screens.
		FragmentManager fragments = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
		SearchBox box = new SearchBox();
		List<String> heard = new ArrayList<>();
		box.listener = new SearchBox.Listener() {
			public void onSearchPhraseChange() { heard.add(box.getPhrase()); }
			public void onSearchButtonPressed() { }
		};
		// Detaching and then attaching destroys the fragment's view and makes a new one, so the
		// box has to bind its handlers to the new view.
		fragments.beginTransaction().add(android.R.id.content, box).commit();
		fragments.executePendingTransactions();
		fragments.beginTransaction().detach(box).commit();
		fragments.executePendingTransactions();
		fragments.beginTransaction().attach(box).commit();
		fragments.executePendingTransactions();
		((EditText) box.getView().findViewById(R.id.search_box)).setText("jazz");
		box.getView().findViewById(R.id.search_button).performClick();
		// Only onSearchPhraseChange records, so exactly one change carrying the new view's text
		// must have reached the listener.
		assertEquals(List.of("jazz"), heard);
	}

	@Test
	@Config(qualifiers = "large-land")
	public void aSwitchRequestOfThePlaylistPaneShowsTheRequestedPane() throws Exception {
		host = Launch.start("me@example.com");
		LargePane playlist = host.pane(R.id.main_playlist), search = host.pane(R.id.main_search);
		((MainActivity) host.top()).onPaneSwitchRequest(playlist, NavigationBar.NavOption.SEARCH);
		// The playlist pane asks for SEARCH; the switch is done once search is shown and playlist
		// is hidden.
		assertTrue(host.run(() -> search.isPaneShown() && !playlist.isPaneShown(), 10000));
	}

	// The live threads with the default pool names, which only the feed adapters' refresh executors use.
	private static List<Thread> pools() {
		// Filters by name prefix, so the test compares snapshots taken before and after to single
		// out the feed's threads.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).collect(Collectors.toList());
	}

	@Test
	public void leavingAFeedTabEndsItsRefreshThreadAndComingBackStartsOne() throws Exception {
		host = Launch.start("me@example.com");
		List<Thread> before = pools();
		host.top().findViewById(R.id.nav_generic_list1).performClick();
		assertTrue(host.run(() -> host.top() instanceof FeedActivity && row(R.id.feed_items_list, "Bridge reopens after repairs") != null, 10000));
		List<Thread> feed = pools();
		// Removing the threads that existed before leaves only those the feed tab started.
		feed.removeAll(before);
		assertFalse(feed.isEmpty());
		host.top().findViewById(R.id.nav_browse).performClick();
		// Leaving the tab must end every one of those threads, not just leave them idle.
		assertTrue(host.run(() -> !(host.top() instanceof FeedActivity) && feed.stream().noneMatch(Thread::isAlive), 10000));
		host.top().onBackPressed();
		// A thread in neither earlier snapshot shows that a fresh executor was made when the tab
		// came back.
		assertTrue(host.run(() -> host.top() instanceof FeedActivity && pools().stream().anyMatch(t -> !before.contains(t) && !feed.contains(t)), 10000));
	}
}
