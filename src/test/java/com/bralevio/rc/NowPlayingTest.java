/*
 * Robolectric tests of the player and playlist panes against Host.server, whose clock is pinned so
 * that a known song is on air. start() sets that clock before launching, and the helpers read
 * views from the top activity, waiting through host.run for text, images or requests to appear.
 * The server is shared and static, so the After method resets its clock and features after every
 * test. play() switches to Wi-Fi and waits for the PLAYING state before a test goes on.
 */
package com.bralevio.rc;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.streaming.Streamer.UiState;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
	// City News 88's song list (stubs/data/songs.xml) lasts 30 s: the start of one pass of it.
	private static final long PASS = System.currentTimeMillis() / 30000 * 30000;
	private Host host;

	@After
	public void close() {
		if (host != null) host.close();
		// The static server outlives each test, so its pinned clock and any features set here are
		// cleared.
		Host.server.setClock(null);
		Host.server.resetFeatures();
	}

	// Starts the app (City News 88 is the phone's station) with the server's clock stopped `at` ms into the station's list.
	private void start(long at, String email) throws Exception {
		Host.server.setClock(PASS + at);
		host = Launch.start(email);
	}

	// Plays the station on Wi-Fi from the player.
	private void play() {
		// Wi-Fi avoids the mobile-network warning, and the wait allows up to 15 s for the stream
		// to reach PLAYING.
		host.network(ConnectivityManager.TYPE_WIFI);
		view(R.id.player_button_play_pause).performClick();
		assertTrue(host.run(() -> StreamingService.getInstance().getUiState() == UiState.PLAYING, 15000));
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		// The cast is unchecked, so a wrong view type only fails as a ClassCastException at the
		// caller.
		return (T) host.top().findViewById(id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	// The song in the player's details drawer, "title / artist", or null while the drawer is closed.
	private String song() {
		SlidingDrawer drawer = view(R.id.song_details_drawer);
		// Returning null while the drawer is hidden or closed lets callers simply poll until it
		// opens.
		return drawer.isShown() && drawer.isOpened() ? text(drawer, R.id.song_name) + " / " + text(drawer, R.id.song_details) : null;
	}

	// The colour in the middle of the image view's bitmap (the item images are plain colours), or 0 if it shows none.
	private static int color(ImageView image) {
		Drawable d = image.getDrawable();
		if (!(d instanceof BitmapDrawable)) return 0;
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		// Masks off the alpha byte, leaving the RGB value to compare with the expected colours.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffffff;
	}

	// Opens the playlist pane from the player and returns its rows, once the station's items show.
	private List<View> openPlaylist() {
		view(R.id.player_button_mode).performClick();
		ViewGroup list = view(R.id.playlist_list);
		// Waits for the five rows of the station's list, then gives their images and layout 500 ms
		// to settle.
		assertTrue(host.run(() -> list.isShown() && list.getChildCount() == 5, 10000));
		host.runFor(500);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
		return rows;
	}

	// Opens the row of the item with that title and returns it, once its buttons show.
	private View openRow(List<View> rows, String title) {
		View row = rows.stream().filter(r -> text(r, R.id.playlist_item_title).equals(title)).findFirst().get();
		row.performClick();
		assertTrue(host.run(() -> row.findViewById(R.id.playlist_item_button_get_it) != null, 5000)); // the buttons move into the open row
		host.runFor(300);
		return row;
	}

	@Test
	public void thePlayerShowsTheSongOnAirWithItsImageAndFollowsTheServer() throws Exception {
		start(1000, "me@example.com"); // Morning Light (0-6 s)
		play();
		ImageView image = view(R.id.player_station_image);
		assertTrue(host.run(() -> "Morning Light / The Harbor Lights".equals(song()) && color(image) == 0x3a7bd5, 10000));

		Host.server.setClock(PASS + 6000); // City Rain (6-14 s); the app was told to ask again in 5 s
		// Polls until both the text and the image change, which needs a new request after the
		// clock moves.
		assertTrue(host.run(() -> "City Rain / Nora Vale".equals(song()) && color(image) == 0x8e44ad, 10000));
	}

	@Test
	public void thePlaylistListsTheStationsSongsNewestFirstAndAnOpenRowShowsItsLargerImageAndButtons() throws Exception {
		start(15000, "me@example.com"); // Harbor Bank (14-19 s)
		List<View> rows = openPlaylist();
		List<String> titles = new ArrayList<>();
		for (View row : rows) titles.add(text(row, R.id.playlist_item_title) + " / " + text(row, R.id.playlist_item_description));
		assertEquals(List.of("Harbor Bank / Open an account today", "City Rain / Nora Vale", "Morning Light / The Harbor Lights",
				"Paper Boats / Juniper Lane", "Traffic and weather / On the eights"), titles);

		ImageView image = rows.get(1).findViewById(R.id.playlist_item_image);
		assertTrue(host.run(() -> color(image) == 0x8e44ad, 5000));
		// The open row's image must grow by half; for example, a width of 80 becomes 120.
		int closed = image.getWidth();
		View row = openRow(rows, "City Rain");
		assertTrue(host.run(() -> image.getWidth() == closed * 3 / 2, 5000));
		assertEquals(0x8e44ad, color(image));
		List<Integer> shown = new ArrayList<>();
		for (int id : new int[] { R.id.playlist_item_button_get_it, R.id.playlist_item_button_info, R.id.playlist_item_button_video,
				R.id.playlist_item_button_fb, R.id.playlist_item_button_twitter, R.id.playlist_item_button_ms_play }) {
			// Collects, in array order, the buttons that are actually showing in the open row.
			if (row.findViewById(id).isShown()) shown.add(id);
		}
		assertEquals(List.of(R.id.playlist_item_button_get_it, R.id.playlist_item_button_info), shown);
	}

	@Test
	public void getItSendsTheTaskAndTheSentPopupNamesTheUsersEmail() throws Exception {
		start(1000, "fan@example.com");
		play();
		assertTrue(host.run(() -> song() != null, 10000));
		view(R.id.player_button_collapse_hit_area).performClick(); // opens the song's buttons
		SlidingDrawer buttons = view(R.id.player_item_buttons_drawer);
		assertTrue(host.run(buttons::isOpened, 5000));
		int from = Host.server.requests().size();
		buttons.findViewById(R.id.playlist_item_button_get_it).performClick();
		// The popup text is the sent label, a space, and the user's email.
		assertTrue(host.run(() -> Host.popupTexts().contains(Localization.getString("LABEL_SENT_SD") + " fan@example.com"), 10000));
		// Everything from the local-time element onward is cut off because it varies between runs;
		// only one such task may have been sent.
		assertEquals(List.of("<Params><StationID>1001</StationID><AuxID type=\"Song\">cn-morning-light</AuxID>"),
				Host.server.requests().subList(from, Host.server.requests().size()).stream()
						.filter(r -> r.type().equals("AddItemFulfillmentTask")).map(r -> r.params().replaceAll("<FormattedLocalTime>.*", "")).toList());
	}

	@Test
	public void aGetItThatFailsShowsTheFailureText() throws Exception {
		start(1000, "me@example.com");
		View row = openRow(openPlaylist(), "Paper Boats"); // unavailable in the data
		row.findViewById(R.id.playlist_item_button_get_it).performClick();
		assertTrue(host.run(() -> Host.popupTexts().contains(Localization.getString("LABEL_GATHER_FAILED")), 10000));
	}

	@Test
	public void theInfoVideoAndShareButtonsOpenTheirUrls() throws Exception {
		start(1000, "me@example.com");
		View row = openRow(openPlaylist(), "Morning Light");
		for (int id : new int[] { R.id.playlist_item_button_info, R.id.playlist_item_button_video, R.id.playlist_item_button_fb, R.id.playlist_item_button_twitter }) {
			row.findViewById(id).performClick();
			host.runFor(200);
		}
		// host.outside holds the intents that left the app, and all of them must be VIEW intents.
		assertTrue(host.outside.stream().allMatch(intent -> intent.getAction().equals(Intent.ACTION_VIEW)));
		assertEquals(List.of("http://www.music-info.example/artist/the-harbor-lights", "http://www.video.example/watch?v=morning-light",
				"http://www.facebook.example/share?song=morning-light", "http://www.twitter.example/share?song=morning-light"),
				host.outside.stream().map(Intent::getDataString).toList());
	}

	@Test
	public void withTheBannerShownAllSevenSongButtonsFitInTwoColumns() throws Exception {
		// Set before launch, so the app sees banner ads enabled from its start.
		Host.server.setFeature("BannerAds", "Status", "1");
		start(1000, "me@example.com");
		assertTrue(host.run(() -> view(R.id.ad_text).isShown(), 10000));
		ViewGroup buttons = view(R.id.song_buttons_container);
		// Makes every song button visible, so the layout has to place all seven.
		for (int i = 0; i < buttons.getChildCount(); i++) buttons.getChildAt(i).setVisibility(View.VISIBLE);
		// A song with all seven actions: three buttons in the first column beside the banner, four in the second.
		PlayerPane player = (PlayerPane) ((NowPlayingActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.main_player);
		// A null update makes the player lay out its song buttons again around the banner.
		player.onAdUpdate(null);
		RelativeLayout.LayoutParams twitter = (RelativeLayout.LayoutParams) buttons.findViewById(R.id.playlist_item_button_twitter).getLayoutParams();
		// The last button sits left of the ms_play button and above the info button, which places
		// it in the second column.
		assertEquals(R.id.playlist_item_button_ms_play, twitter.getRules()[RelativeLayout.LEFT_OF]);
		assertEquals(R.id.playlist_item_button_info, twitter.getRules()[RelativeLayout.ABOVE]);
	}
}
