package com.bralevio.rc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.streaming.Streamer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
	// The colours of stubs/data/images: 1001.png, 3002.png and feed/bridge.png.
	private static final int GAME_DAY = 0xff2d89e5, BRIDGE = 0xff285aa0;
	private Host host;
	private final int first = Host.server.requests().size();

	@After
	public void close() {
		if (host != null) host.close();
	}

	private List<String> results() {
		return Host.texts(host.top().findViewById(R.id.search_results));
	}

	// The child of the list that shows the text.
	private View row(int list, String text) {
		ViewGroup rows = host.top().findViewById(list);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (Host.texts(rows.getChildAt(i)).contains(text)) return rows.getChildAt(i);
		return null;
	}

	// The pane is shown, idle (its back button is enabled only then) and shows the text.
	private boolean shows(String text) {
		return host.top() instanceof BrowseSearchActivity && host.top().findViewById(R.id.search_results).isShown()
				&& host.top().findViewById(R.id.search_button_back).isEnabled() && results().contains(text);
	}

	// A request of the type whose params hold the text was sent since the index.
	private static boolean sent(int from, String type, String params) {
		return Host.sent(from, type).stream().anyMatch(p -> p.contains(params));
	}

	// The colour at the centre of the image shown, 0 for none.
	private static int colour(View image) {
		if (!(((ImageView) image).getDrawable() instanceof BitmapDrawable)) return 0;
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	// From the browse root, opens the category and taps the station, which opens the player.
	private void play(String category, String station) {
		row(R.id.search_results, category).performClick();
		assertTrue(host.run(() -> shows(station), 10000));
		int from = Host.server.requests().size();
		row(R.id.search_results, station).performClick();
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
		assertTrue(host.run(() -> shows("Jazz"), 10000));
		assertTrue(results().containsAll(List.of("News", "Music", "Sports", "Jazz")));
		row(R.id.search_results, "Jazz").performClick();
		assertTrue(host.run(() -> shows("Blue Note 88.3"), 10000));
		assertTrue(results().containsAll(List.of("Smooth Jazz 94.7", "Late Night Jazz")));
		assertFalse(results().contains("Sports"));
		host.top().onBackPressed();
		assertTrue(host.run(() -> shows("Sports"), 10000));
		assertFalse(results().contains("Blue Note 88.3"));

		play("Sports", "Game Day 1050");
		assertTrue(sent(first, "GetStreams", "<StationID>3002</StationID>"));
		assertTrue(Host.texts(host.top().findViewById(R.id.main_player)).contains("Game Day 1050"));
	}

	@Test
	public void searchSendsThePhraseAndShowsTheMatchesOrTheEmptyListText() throws Exception {
		host = Launch.start("me@example.com");
		host.top().findViewById(R.id.nav_browse).performClick();
		assertTrue(host.run(() -> shows("Jazz"), 10000));
		int from = Host.server.requests().size();
		((EditText) host.top().findViewById(R.id.search_box)).setText("jazz");
		host.top().findViewById(R.id.search_button).performClick();
		assertTrue(host.run(() -> shows("Blue Note 88.3"), 10000));
		assertTrue(results().containsAll(List.of("Smooth Jazz 94.7", "Late Night Jazz")));
		assertFalse(results().contains("Rock 96.5"));
		assertTrue(sent(from, "GetGenericList", "<Params><ListID>$FreeTextSearch$Text=jazz$</ListID></Params>"));

		((EditText) host.top().findViewById(R.id.search_box)).setText("polka$");
		host.top().findViewById(R.id.search_button).performClick();
		assertTrue(host.run(() -> shows(Localization.getString("LABEL_EMPTYLIST")), 10000));
		assertTrue(sent(from, "GetGenericList", "<Params><ListID>$FreeTextSearch$Text=polka$$$</ListID></Params>"));
		host.top().onBackPressed();
		assertTrue(host.run(() -> shows("Jazz"), 10000));
	}

	@Test
	public void aFeedTabShowsItsItemsWithTheirTimesAndImagesAndATapOpensTheItem() throws Exception {
		host = Launch.start("me@example.com");
		ImageView tab = host.top().findViewById(R.id.nav_generic_list1);
		assertEquals("News", ((TextView) host.top().findViewById(R.id.nav_text_generic_list1)).getText().toString());
		assertEquals(R.drawable.nav_button_news, shadowOf(tab.getDrawable()).getCreatedFromResId());
		tab.performClick();
		assertTrue(host.run(() -> host.top() instanceof FeedActivity && row(R.id.feed_items_list, "Bridge reopens after repairs") != null, 10000));
		assertTrue(host.top().findViewById(R.id.feed_items_list).isShown());
		assertEquals("feed-news", host.top().getIntent().getStringExtra(BrowseSearchActivity.GENERIC_LIST_ID_KEY));
		List<String> texts = Host.texts(host.top().findViewById(R.id.feed_items_list));
		assertTrue(texts.containsAll(List.of("5 minutes ago", "Storm warning for the coast", "42 minutes ago", "Mayor answers questions", "3 hours ago")));
		View bridge = row(R.id.feed_items_list, "Bridge reopens after repairs");
		assertTrue(host.run(() -> colour(bridge.findViewById(R.id.postImage)) == BRIDGE, 10000));
		assertTrue(sent(first, "GET", "/FeedImage.ashx?Name=bridge.png"));

		bridge.performClick();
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
		assertTrue(host.run(() -> colour(host.top().findViewById(R.id.player_station_image)) == GAME_DAY, 10000));
		assertTrue(sent(first, "GET", "/StationImage.ashx?Size=300&StationID=3002"));
		host.top().findViewById(R.id.player_button_fav).performClick();

		host.close();
		int from = Host.server.requests().size();
		host = new Host().launch();
		assertTrue(host.run(() -> host.top() instanceof NowPlayingActivity && colour(host.top().findViewById(R.id.player_station_image)) == GAME_DAY, 30000));
		assertFalse(sent(from, "GET", "/StationImage.ashx?Size=300&StationID=3002"));
	}

	// The live threads with the default pool names, which only the feed adapters' refresh executors use.
	private static List<Thread> pools() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).collect(Collectors.toList());
	}

	@Test
	public void leavingAFeedTabEndsItsRefreshThreadAndComingBackStartsOne() throws Exception {
		host = Launch.start("me@example.com");
		List<Thread> before = pools();
		host.top().findViewById(R.id.nav_generic_list1).performClick();
		assertTrue(host.run(() -> host.top() instanceof FeedActivity && row(R.id.feed_items_list, "Bridge reopens after repairs") != null, 10000));
		List<Thread> feed = pools();
		feed.removeAll(before);
		assertFalse(feed.isEmpty());
		host.top().findViewById(R.id.nav_browse).performClick();
		assertTrue(host.run(() -> !(host.top() instanceof FeedActivity) && feed.stream().noneMatch(Thread::isAlive), 10000));
		host.top().onBackPressed();
		assertTrue(host.run(() -> host.top() instanceof FeedActivity && pools().stream().anyMatch(t -> !before.contains(t) && !feed.contains(t)), 10000));
	}
}
