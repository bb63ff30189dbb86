/*
 * Robolectric tests that drive the app through a Host from Launch.start, then read the results
 * back from the User singleton's station lists, the stub server's request log and the views on
 * screen. Screens are reached by clicking navigation views, and every wait goes through
 * host.run(condition, timeout), which polls until the condition holds or time runs out. Gestures
 * are MotionEvents sent to the top activity, and the looper steps after each one so posted work
 * runs in order. Each test starts its own host, and close() ends it afterwards. Some tests drive
 * lower-level classes directly, without any screen.
 */
package com.bralevio.rc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bralevio.rc.core.data.CachedStations;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.data.UserStationList;
import com.bralevio.rc.core.data.db.DatabaseHandler;
import com.bralevio.rc.core.data.db.ImagesHandler;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.server.GetStationsServerRequest;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.streaming.Streamer;
import com.bralevio.rc.core.ui.BitmapFetcher;
import com.bralevio.rc.core.ui.ItemBitmap;
import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.utils.DragDropDetector;
import com.bralevio.rc.utils.FadeAnimation;
import com.bralevio.rc.utils.SwipeDetector;
import com.bralevio.rc.utils.SwitchButton;
import com.bralevio.rc.utils.ViewAnimation;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyStationsTest {
	/**
	 * Stays null in tests that never launch the app, which is why close() checks it.
	 */
	private Host host;
	/**
	 * Set only on ACTION_DOWN, so every later event of the same gesture carries the same down
	 * time.
	 */
	private long _downTime;

	@After
	public void close() {
		// Ends the host after each test so the next Launch.start begins from a fresh app.
		if (host != null) host.close();
	}

	/**
	 * Keeps list order, so assertions on the result check the order as well as the members.
	 */
	private static List<String> ids(List<Station> stations) {
		return stations.stream().map(Station::getID).collect(Collectors.toList());
	}

	private static List<String> favourites() {
		return ids(User.getInstance().getFavoritesList().getList());
	}

	private static List<String> recent() {
		return ids(User.getInstance().getRecentlyPlayedList().getList());
	}

	/**
	 * Walks the tree depth-first, parent before children and children in index order, and includes
	 * the starting view itself when it matches; the result is empty when nothing matches.
	 */
	private static <T extends View> List<T> views(View view, Class<T> cls) {
		List<T> out = new ArrayList<>();
		if (cls.isInstance(view)) out.add(cls.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(views(((ViewGroup) view).getChildAt(i), cls));
		return out;
	}

	/**
	 * The top activity's decor view, so lookups cover its whole window and not only its content
	 * view.
	 */
	private View root() {
		return host.top().getWindow().getDecorView();
	}

	/**
	 * The resource id that Robolectric recorded for the drawable, which tells the add icon from
	 * the remove icon.
	 */
	private static int icon(ImageButton button) {
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	/** The station items of My Stations on its current page, in their order. */
	private List<MyStationItem> page() {
		// The area's screen position is read once; each item is then kept only if its left edge x
		// falls in [a[0], a[0] + width).
		View area = host.top().findViewById(R.id.my_stations_area);
		int[] a = new int[2];
		area.getLocationOnScreen(a);
		return views(root(), MyStationItem.class).stream().filter(item -> {
			int[] p = new int[2];
			item.getLocationOnScreen(p);
			// For example, with the area at x 0 and 480 px wide, an item at x 480 belongs to the
			// next page and is left out, as are empty or hidden slots.
			return item.getStation() != null && item.getVisibility() == View.VISIBLE && p[0] >= a[0] && p[0] < a[0] + area.getWidth();
		}).sorted(Comparator.comparingInt(item -> item.index)).collect(Collectors.toList());
	}

	/**
	 * Reads the R.id.text label of each item on the current page, in page order.
	 */
	private List<String> names() {
		return page().stream().map(item -> ((TextView) item.findViewById(R.id.text)).getText().toString()).collect(Collectors.toList());
	}

	private MyStationItem item(String name) {
		// get() throws when no item on the current page has that label, which fails the test.
		return page().stream().filter(item -> ((TextView) item.findViewById(R.id.text)).getText().toString().equals(name)).findFirst().get();
	}

	private void openMyStations() {
		host.top().findViewById(R.id.nav_my_stations).performClick();
		// Later gestures need the pane at rest, so this waits for the page to be filled and the
		// pane to be unlocked, not just for the activity.
		assertTrue(host.run(() -> host.top() instanceof MyStationsActivity && !page().isEmpty() && !MyStationsPane.isLocked(), 10000));
	}

	/** Searches on the Browse screen, once its pane rests (its back button is disabled while it loads or fades a page). */
	private List<SearchStationItem> search(String phrase) {
		host.top().findViewById(R.id.nav_browse).performClick();
		assertTrue(host.run(() -> host.top() instanceof BrowseSearchActivity, 10000));
		assertTrue(host.run(() -> host.top().findViewById(R.id.search_button_back).isEnabled(), 10000));
		((EditText) host.top().findViewById(R.id.search_box)).setText(phrase);
		host.top().findViewById(R.id.search_button).performClick();
		// Waits until at least one result row shows.
		return rows(1);
	}

	/** The search result rows shown, once there are at least that many and the pane rests. */
	private List<SearchStationItem> rows(int atLeast) {
		// Both conditions are checked in the same poll, so the returned rows come from a pane that
		// has stopped moving.
		assertTrue(host.run(() -> rows().size() >= atLeast && host.top().findViewById(R.id.search_button_back).isEnabled(), 10000));
		return rows();
	}

	private List<SearchStationItem> rows() {
		// isShown leaves out rows inside hidden or detached parents.
		return views(root(), SearchStationItem.class).stream().filter(View::isShown).collect(Collectors.toList());
	}

	private static SearchStationItem row(List<SearchStationItem> rows, String id) {
		// Matches on station id; get() fails the test when no row has that id.
		return rows.stream().filter(r -> r.station.getID().equals(id)).findFirst().get();
	}

	private void touch(int action, float x, float y) {
		// Times come from the uptime clock that Robolectric controls, so gestures are timed in
		// that clock.
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) _downTime = now;
		MotionEvent event = MotionEvent.obtain(_downTime, now, action, x, y, 0);
		host.top().dispatchTouchEvent(event);
		// Returns the event to the pool once it has been dispatched.
		event.recycle();
		// Lets the work posted by this event run before the next event is sent.
		host.step();
	}

	private static int[] centre(View v) {
		int[] p = new int[2];
		v.getLocationOnScreen(p);
		// Screen coordinates of the view's centre, using integer halves.
		return new int[] { p[0] + v.getWidth() / 2, p[1] + v.getHeight() / 2 };
	}

	private void tap(View v) {
		int[] c = centre(v);
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		touch(MotionEvent.ACTION_UP, c[0], c[1]);
	}

	/** Long-presses the item and drags it by steps to (x, y), then lifts the finger there. */
	private void drag(View item, int x, int y) {
		int[] c = centre(item);
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		// Idles the main looper 100 ms past the long-press timeout, so the long press has fired
		// before any move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		// Four equal steps, each multiplied before it is divided; from (100, 200) to (100, 300)
		// the moves go to y 225, 250, 275 and 300.
		for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, c[0] + (x - c[0]) * i / 4, c[1] + (y - c[1]) * i / 4);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** A quick horizontal swipe over the stations, well past an item so no long press can start. */
	private void swipe(int dx) {
		// Starts at the centre of the stations area; a negative dx turns to the next page and a
		// positive one turns back.
		int[] c = centre(host.top().findViewById(R.id.my_stations_area));
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		touch(MotionEvent.ACTION_MOVE, c[0] + dx, c[1]);
		host.runFor(50); // the drop's speed is taken over real time
		touch(MotionEvent.ACTION_UP, c[0] + dx, c[1]);
	}

	/** Answers the mobile-network warning that holds a play (off Wi-Fi) until the new screen is up: OK streams, a dismissal does not. */
	private void answerMobileNetwork(boolean ok) {
		// Waits up to 5 s for the popup; the OK button is found by its label, and get() fails if
		// there is none.
		assertTrue(host.run(() -> Host.popup() != null, 5000));
		if (ok) views(Host.popup().getWindow().getDecorView(), Button.class).stream().filter(b -> b.getText().toString().equals("OK")).findFirst().get().performClick();
		else Host.popup().dismiss();
		host.step();
	}

	private void restart() throws Exception {
		host.close();
		// Uses the same email, so what the app stored before is what the new start reads.
		host = Launch.start("me@example.com");
	}

	@Test
	public void firstStartTheFavouritesAreTheServersFeaturedStations() throws Exception {
		host = Launch.start("me@example.com");
		assertEquals(List.of("1001", "2001", "4001"), favourites());
		// Checks that the featured list was actually requested from the server.
		assertTrue(Host.server.requests().stream().anyMatch(r -> r.type().equals("GetGenericList") && r.params().contains("<ListID>$Featured$</ListID>")));
	}

	@Test
	public void aFavouriteIsAddedAndRemovedFromASearchResultAndThePlayerAndIsKept() throws Exception {
		host = Launch.start("me@example.com");
		List<SearchStationItem> rows = search("jazz");
		// In the jazz results, 4002 is not a favourite yet and 4001 already is.
		ImageButton blueNote = row(rows, "4002").findViewById(R.id.button), smoothJazz = row(rows, "4001").findViewById(R.id.button);
		assertEquals(R.drawable.search_item_button_fav_add, icon(blueNote));
		assertEquals(R.drawable.search_item_button_fav_remove, icon(smoothJazz));
		blueNote.performClick();
		smoothJazz.performClick();
		host.step();
		// 4002 is added at the end and 4001 is taken out, giving 1001, 2001, 4002.
		assertEquals(List.of("1001", "2001", "4002"), favourites());
		assertEquals(R.drawable.search_item_button_fav_remove, icon(blueNote));
		assertEquals(R.drawable.search_item_button_fav_add, icon(smoothJazz));

		host.top().findViewById(R.id.nav_playlist).performClick();
		assertTrue(host.run(() -> host.top() instanceof NowPlayingActivity, 10000));
		ImageButton fav = host.top().findViewById(R.id.player_button_fav);
		// The player opens on the first favourite, 1001.
		assertEquals("1001", User.getInstance().getCurrentStation().getID());
		assertEquals(R.drawable.player_button_fav_remove, icon(fav));
		fav.performClick();
		host.step();
		assertEquals(List.of("2001", "4002"), favourites());
		assertEquals(R.drawable.player_button_fav_add, icon(fav));
		fav.performClick();
		host.step();
		// Removing 1001 and adding it again puts it last, so an add appends.
		assertEquals(List.of("2001", "4002", "1001"), favourites());
		assertEquals(R.drawable.player_button_fav_remove, icon(fav));

		restart();
		assertEquals(List.of("2001", "4002", "1001"), favourites());
		openMyStations();
		// After the restart My Stations shows display names in the stored order.
		assertEquals(List.of("Rock 96.5", "Blue Note 88.3", "City News 88"), names());
		rows = search("jazz");
		assertEquals(R.drawable.search_item_button_fav_remove, icon(row(rows, "4002").findViewById(R.id.button)));
		assertEquals(R.drawable.search_item_button_fav_add, icon(row(rows, "4001").findViewById(R.id.button)));
	}

	@Test
	public void eachPlayedStationGoesFirstInRecentlyPlayedUpToTenAndIsKept() throws Exception {
		host = Launch.start("me@example.com");
		assertEquals(List.of(), recent());
		search("m");
		List<String> played = new ArrayList<>();
		// Eleven distinct rows, then row 5 again, which moves to the front without a duplicate
		// while the list stays capped at ten.
		for (int i : new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 5 }) {
			if (!played.isEmpty()) {
				// The Browse screen shows the last search again.
				host.top().findViewById(R.id.nav_browse).performClick();
				assertTrue(host.run(() -> host.top() instanceof BrowseSearchActivity, 10000));
			}
			// Waits for at least twelve rows because the largest index used is 10.
			SearchStationItem row = rows(12).get(i);
			row.performClick();
			assertTrue(host.run(() -> host.top() instanceof NowPlayingActivity, 10000));
			// Dismissing the warning stops the stream from starting, but the station still becomes
			// current and is recorded.
			answerMobileNetwork(false);
			played.remove(row.station.getID());
			// Mirrors the expected rule: the played id moves to the front.
			played.add(0, row.station.getID());
			assertEquals(row.station.getID(), User.getInstance().getCurrentStation().getID());
			assertEquals(played.subList(0, Math.min(played.size(), 10)), recent());
		}
		restart();
		assertEquals(played.subList(0, 10), recent());
	}

	@Test
	public void aFullListInAddedOrderKeepsTheNewStationAndDropsTheOldest() throws Exception {
		host = Launch.start("me@example.com");
		List<Station> stations = User.getInstance().getFavoritesList().getList(); // 1001, 2001, 4001
		List<Station> removed = new ArrayList<>();
		// A list that holds at most two stations, whose id storage does nothing and returns null,
		// so nothing is kept between runs.
		UserStationList two = new UserStationList("Two", 2, false) {
			protected String[] getUserStationIDs() { return null; }
			protected void setUserStationIDs(String[] stationIDs) { }
		};
		two.setUserStationListListener(new UserStationList.UserStationListListener() {
			// Collects the second argument of every add callback, in call order.
			public void onUserStationAdded(Station added, Station r) { removed.add(r); }
			public void onUserStationRemoved(Station station) { }
		});
		for (Station s : stations) two.addStation(s);
		assertEquals(List.of("2001", "4001"), ids(two.getList()));
		// The third add, of 4001, drops 1001, the oldest entry.
		assertEquals("1001", removed.get(2).getID());
	}

	@Test
	public void aStationWithBannerOnlyAdsIsReadFromItsGetStationsAnswer() throws Exception {
		// A station whose ads section holds only a banner, with no interstitial entry.
		byte[] xml = ("<Response type=\"GetStations\"><Stations><Station id=\"1001\"><Name>City News Radio</Name><Frequency>88.1FM</Frequency>"
				+ "<DisplayName>City News 88</DisplayName><Description>Local news</Description><PrimaryLocation>Portland, Oregon</PrimaryLocation>"
				+ "<BannerAds><BannerType>AdMob</BannerType><AdMobBannerUnitID>banner-1</AdMobBannerUnitID></BannerAds></Station></Stations></Response>").getBytes("UTF-8");
		// The anonymous subclass calls parseResponse in its instance initializer, so the answer is
		// parsed without any request being sent.
		GetStationsServerRequest request = new GetStationsServerRequest(new String[] { "1001" }) {
			{ parseResponse(XMLUtils.getDocumentElement(xml), null); }
		};
		assertEquals("banner-1", request.getStations()[0].getAdMobBannerID());
		assertNull(request.getStations()[0].getAdMobInterstitialID());
	}

	@Test
	public void aFavouriteWhoseNameHasAnEmojiKeepsItInTheStoredStations() throws Exception {
		host = Launch.start("me@example.com");
		// The name holds a surrogate pair, which has to survive being stored.
		String name = "Sax \uD83C\uDFB7 Radio";
		User.getInstance().getFavoritesList().addStation(new Station("9002", name, "", name, "Jazz", "", 1, 1, null, null));
		// A new CachedStations reads the station back from storage, so this checks the stored form
		// and not the in-memory object.
		assertEquals(name, new CachedStations().getStation("9002").getName());
	}

	@Test
	public void myStationsShowsTheFavouritesAndAfterTheSwitchTheRecentStations() throws Exception {
		host = Launch.start("me@example.com");
		// Playing 4002 puts it in the recent list, which the switch should then show.
		row(search("jazz"), "4002").performClick();
		assertTrue(host.run(() -> host.top() instanceof NowPlayingActivity, 10000));
		answerMobileNetwork(false);
		openMyStations();
		assertEquals(List.of("City News 88", "Rock 96.5", "Smooth Jazz 94.7"), names());
		// option1 switches to the recent list and option0 switches back.
		tap(host.top().findViewById(R.id.option1_text));
		assertTrue(host.run(() -> names().equals(List.of("Blue Note 88.3")), 5000));
		tap(host.top().findViewById(R.id.option0_text));
		assertTrue(host.run(() -> names().equals(List.of("City News 88", "Rock 96.5", "Smooth Jazz 94.7")), 5000));
	}

	@Test
	public void pagesTurnByTheButtonsAndByASwipe() throws Exception {
		host = Launch.start("me@example.com");
		// Makes every result a favourite, so that the list no longer fits on one page.
		for (SearchStationItem row : search("m"))
			if (!User.getInstance().getFavoritesList().isFavorite(row.station)) row.findViewById(R.id.button).performClick();
		int count = favourites().size();
		openMyStations();
		List<String> first = names(), all = User.getInstance().getFavoritesList().getList().stream().map(Station::getFormattedLongName).collect(Collectors.toList());
		// The first page is a prefix of the favourites in list order, matched by formatted long
		// name.
		assertEquals(all.subList(0, first.size()), first);
		View next = host.top().findViewById(R.id.my_stations_button_page_next), prev = host.top().findViewById(R.id.my_stations_button_page_prev);
		assertTrue(next.isEnabled());
		// On the first page only the next button is enabled.
		assertFalse(prev.isEnabled());
		next.performClick();
		// The second page holds all the rest, and next is disabled there, so there are exactly two
		// pages.
		assertTrue(host.run(() -> names().equals(all.subList(first.size(), count)) && !MyStationsPane.isLocked(), 5000));
		assertFalse(next.isEnabled());
		prev.performClick();
		assertTrue(host.run(() -> names().equals(first) && !MyStationsPane.isLocked(), 5000));
		swipe(-120);
		assertTrue(host.run(() -> names().equals(all.subList(first.size(), count)) && !MyStationsPane.isLocked(), 5000));
		swipe(120);
		assertTrue(host.run(() -> names().equals(first) && !MyStationsPane.isLocked(), 5000));
	}

	@Test
	public void aLongPressAndDragMovesAFavouriteAndTheOrderIsKept() throws Exception {
		host = Launch.start("me@example.com");
		openMyStations();
		MyStationItem cityNews = item("City News 88");
		int[] c = centre(cityNews);
		// The drop point lies one item height plus 10 px below the item's centre, which moves City
		// News 88 from first to last of the three.
		drag(cityNews, c[0], c[1] + cityNews.getHeight() + 10);
		assertTrue(host.run(() -> names().equals(List.of("Rock 96.5", "Smooth Jazz 94.7", "City News 88")), 5000));
		// The new order reaches the stored favourites, not only the views.
		assertEquals(List.of("2001", "4001", "1001"), favourites());
		restart();
		assertEquals(List.of("2001", "4001", "1001"), favourites());
		openMyStations();
		assertEquals(List.of("Rock 96.5", "Smooth Jazz 94.7", "City News 88"), names());
	}

	@Test
	public void aFavouriteDroppedOnTheTrashBinIsRemoved() throws Exception {
		host = Launch.start("me@example.com");
		openMyStations();
		int[] trash = centre(host.top().findViewById(R.id.my_stations_trash_bin));
		// Drops Rock 96.5 on the centre of the trash bin.
		drag(item("Rock 96.5"), trash[0], trash[1]);
		assertTrue(host.run(() -> names().equals(List.of("City News 88", "Smooth Jazz 94.7")), 5000));
		assertEquals(List.of("1001", "4001"), favourites());
	}

	// Fetches the station's My Stations icon through the app's fetcher, for the activity, into got.
	private static void fetchIcon(Activity activity, Station station, List<ItemBitmap> got) {
		// Each delivered bitmap is appended to got, so its size counts deliveries.
		BitmapFetcher.getInstance().fetchStationImage(activity, station, 60, R.drawable.my_stations_image_frame,
				R.integer.station_mask_roundpx, R.integer.station_mask_size, (s, bitmap) -> got.add(bitmap));
	}

	@Test
	public void aNewImageFetcherDeliversAStationImageAlreadyInMemory() throws Exception {
		host = Launch.start("me@example.com");
		Station station = User.getInstance().getCurrentStation();
		List<ItemBitmap> got = new CopyOnWriteArrayList<>();
		fetchIcon(host.top(), station, got);
		// The first fetch loads the image, so later fetches can be served from memory.
		assertTrue(host.run(() -> got.size() == 1, 10000)); // its image is now in memory
		for (int i = 0; i < 5; i++) {
			BitmapFetcher.shutdown(); // as AppletApplication.clear does; the next fetch makes a new fetcher
			// Each shutdown is followed by a fetch, which makes a new fetcher; five fetches in all
			// go to fetchers that then get shut down.
			fetchIcon(host.top(), station, got);
		}
		BitmapFetcher.getInstance().resume(host.top());
		// Exactly one more non-null delivery is allowed, so only the fetch made on the last
		// fetcher may deliver.
		assertTrue(host.run(() -> got.size() == 2 && got.get(1) != null, 5000));
	}

	@Test
	public void anImageArrivingAfterItsActivityIsDestroyedKeepsNoEntryForIt() throws Exception {
		host = Launch.start("me@example.com");
		// Built but never created, this activity only serves as the key of the request.
		Activity gone = Robolectric.buildActivity(Activity.class).get();
		Station station = new Station("1002", "World Report", "1010AM", "World Report 1010", "", "", 1, 1, null, null); // not shown yet
		List<ItemBitmap> got = new CopyOnWriteArrayList<>();
		fetchIcon(gone, station, got);
		// The activity is destroyed before its image can arrive.
		BitmapFetcher.getInstance().destroyActivity(gone);
		String name = ImagesHandler.getStationImageName("1002", ImagesHandler.IMAGE_KEY_ORIGINAL);
		// Waits until the image reaches memory, then gives any late delivery 500 ms to run.
		assertTrue(host.run(() -> DatabaseHandler.getImagesHandler().getItemImageFromMemory(name) != null, 10000));
		host.runFor(500);
		// Reads the private request map by reflection: no entry may be left for the destroyed
		// activity, and its callback must never run.
		assertFalse(((Map<?, ?>) ReflectionHelpers.getField(BitmapFetcher.getInstance(), "_requests")).containsKey(gone));
		assertEquals(List.of(), got);
	}

	@Test
	public void aTapOnAStationPlaysIt() throws Exception {
		host = Launch.start("me@example.com");
		openMyStations();
		// Counts the requests made so far, so only those after the tap are searched.
		int from = Host.server.requests().size();
		tap(item("Rock 96.5"));
		assertTrue(host.run(() -> host.top() instanceof NowPlayingActivity, 5000));
		answerMobileNetwork(true);
		assertEquals("2001", User.getInstance().getCurrentStation().getID());
		assertEquals(List.of("2001"), recent());
		// The request reached the server and its answer came back, so no play is left running.
		assertTrue(host.run(() -> Host.server.requests().subList(from, Host.server.requests().size()).stream()
				.anyMatch(r -> r.type().equals("GetStreams") && r.params().contains("<StationID>2001</StationID>"))
				&& StreamingService.getInstance().getUiState() != Streamer.UiState.CONNECTING, 5000));
	}

	@Test
	public void favouritesSetWithoutAStationDeleteItsKeptImage() throws Exception {
		host = Launch.start("me@example.com");
		// Creates an empty file under each favourite's image name, so a deletion can be seen.
		for (String id : favourites()) host.app.openFileOutput(ImagesHandler.getStationImageName(id, ImagesHandler.IMAGE_KEY_ORIGINAL), 0).close();
		List<Station> kept = new ArrayList<>(User.getInstance().getFavoritesList().getList());
		// Drops the entry at index 1, which is 2001.
		kept.remove(1);
		User.getInstance().getFavoritesList().setList(kept);
		assertEquals(List.of("1001", "4001"), favourites());
		for (String id : List.of("1001", "2001", "4001"))
			assertEquals(!id.equals("2001"), new File(host.app.getFilesDir(), ImagesHandler.getStationImageName(id, ImagesHandler.IMAGE_KEY_ORIGINAL)).exists());
	}

	@Test
	public void theFavouritesShowTheirIconsWhenMyStationsOpenedOnAnEmptyRecentList() throws Exception {
		host = Launch.start("me@example.com");
		// My Stations then opens on the recent list, which is still empty.
		User.getInstance().setFavoritesTabSelected(false);
		host.top().findViewById(R.id.nav_my_stations).performClick();
		assertTrue(host.run(() -> host.top() instanceof MyStationsActivity && !MyStationsPane.isLocked(), 10000));
		host.runFor(300);
		tap(host.top().findViewById(R.id.option0_text));
		// After switching to the favourites, all three items must be showing bitmaps, not
		// placeholders.
		assertTrue(host.run(() -> page().size() == 3 && page().stream().allMatch(MyStationItem::isUsingBitmap), 10000));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void aStationNewInTheHiddenRecentListLeavesTheFavouritesOnTheirPage() throws Exception {
		host = Launch.start("me@example.com");
		// On Wi-Fi, a play raises no mobile-network warning that would need an answer.
		host.network(ConnectivityManager.TYPE_WIFI);
		((EditText) host.top().findViewById(R.id.search_box)).setText("m");
		host.top().findViewById(R.id.search_button).performClick();
		assertTrue(host.run(() -> rows().size() >= 12, 10000));
		for (SearchStationItem row : rows())
			if (!User.getInstance().getFavoritesList().isFavorite(row.station)) row.findViewById(R.id.button).performClick();
		// Each new favourite turns My Stations to its last page.
		View prev = host.top().findViewById(R.id.my_stations_button_page_prev);
		assertTrue(host.run(() -> prev.isEnabled() && !MyStationsPane.isLocked(), 5000));
		List<String> shown = names();
		// Tapping the first shown favourite plays it, which adds it to the recent list while that
		// list is hidden.
		tap(page().get(0));
		assertTrue(host.run(() -> recent().size() == 1, 5000));
		host.runFor(500);
		// Half a second later the same page is still shown and the pane has not moved to another
		// page.
		assertEquals(shown, names());
		assertTrue(prev.isEnabled());
	}

	@Test
	public void aSlowShortDragOfTheSwitchHandleKeepsTheSideItIsNearer() throws Exception {
		host = Launch.start("me@example.com");
		openMyStations();
		SwitchButton button = host.top().findViewById(R.id.my_stations_switch_button);
		int[] c = centre(button.findViewById(R.id.handle));
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		// Moves the handle 20 px left and holds it there before lifting.
		touch(MotionEvent.ACTION_MOVE, c[0] - 20, c[1]);
		host.runFor(600); // under 50 px/s: the handle snaps to the nearer side
		touch(MotionEvent.ACTION_UP, c[0] - 20, c[1]);
		host.runFor(300);
		// The handle stays on option 0, the side it is nearer to.
		assertEquals(0, button.getSelectedOption());
		assertEquals(List.of("City News 88", "Rock 96.5", "Smooth Jazz 94.7"), names());
	}

	@Test
	public void aCancelledDragPutsTheFavouriteBackAndTheNextDragMovesIt() throws Exception {
		host = Launch.start("me@example.com");
		openMyStations();
		MyStationItem cityNews = item("City News 88");
		int[] c = centre(cityNews);
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		// A small move after the long press, and then a cancel instead of a lift.
		touch(MotionEvent.ACTION_MOVE, c[0] + 5, c[1] + 5);
		touch(MotionEvent.ACTION_CANCEL, c[0] + 5, c[1] + 5);
		// A cancel must show the item again and hide the drag surface.
		assertTrue(host.run(() -> cityNews.getVisibility() == View.VISIBLE && host.top().findViewById(R.id.drag_surface).getVisibility() == View.GONE, 5000));
		// The same drag as in the reordering test, to show that the cancel left no stale state.
		drag(cityNews, c[0], c[1] + cityNews.getHeight() + 10);
		assertTrue(host.run(() -> names().equals(List.of("Rock 96.5", "Smooth Jazz 94.7", "City News 88")), 5000));
	}

	// A touch on the view, whose left edge lies 200 px right of the screen's, at x in the view.
	private static void touch(View v, long downTime, long time, int action, float x, float y) {
		// The event is made 200 px right of x and then shifted back, so its local x is x while its
		// screen position is not.
		MotionEvent event = MotionEvent.obtain(downTime, time, action, x + 200, y, 0);
		event.offsetLocation(-200, 0);
		v.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void anUpwardSwipeIsOnlyVerticalAndADragInsideAViewOffTheScreensEdgeGoesOn() {
		List<String> seen = new ArrayList<>();
		View swiped = new View(RuntimeEnvironment.getApplication()), dragged = new View(RuntimeEnvironment.getApplication());
		swiped.layout(0, 0, 100, 100);
		dragged.layout(0, 0, 100, 100);
		SwipeDetector swipe = new SwipeDetector(swiped);
		swipe.onHSwipe = (v, velocity) -> seen.add("h");
		swipe.onVSwipe = (v, velocity) -> seen.add("v");
		touch(swiped, 0, 0, MotionEvent.ACTION_DOWN, 50, 80);
		// A 60 px move straight up over 100 ms, with no horizontal change, must report only a
		// vertical swipe.
		touch(swiped, 0, 100, MotionEvent.ACTION_UP, 50, 20);
		assertEquals(List.of("v"), seen);

		seen.clear();
		DragDropDetector detector = new DragDropDetector(dragged);
		// insideOnly is on, so the drag is tracked inside the view even though the view's screen
		// position is offset.
		detector.insideOnly = true;
		detector.listener = new DragDropDetector.Listener() {
			public void onHold(View v, float x, float y) { seen.add("hold"); }
			public void onDrag(View v, float x, float y) { seen.add("drag " + (int) x); }
			public void onDrop(View v, float x, float y, float vx, float vy) { seen.add("drop " + (int) x); }
		};
		touch(dragged, 0, 0, MotionEvent.ACTION_DOWN, 20, 50);
		touch(dragged, 0, 50, MotionEvent.ACTION_MOVE, 80, 50);
		touch(dragged, 0, 100, MotionEvent.ACTION_UP, 80, 50);
		// Hold is reported on the down, with no wait, and 60 is the move from x 20 to x 80.
		assertEquals(List.of("hold", "drag 60", "drop 60"), seen);
	}

	@Test
	public void aRestartedAnimationEndsOnceAtItsOwnEndAndAListenerMayLeaveOnTheEnd() {
		// The flag is global, so the finally block turns it off again for other tests.
		ShadowView.setUseRealViewAnimations(true); // nothing draws here, so only the fallback ends an animation
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			View view = new View(activity);
			activity.setContentView(view);
			FadeAnimation fade = new FadeAnimation(view, true);
			List<String> ended = new ArrayList<>();
			fade.addOnEndListener(new ViewAnimation.OnEnd() {
				public void onAnimationEnd(View v, ViewAnimation animation) {
					ended.add("first");
					// The listener removes itself while the end is being dispatched, and the
					// second listener must still run.
					fade.removeOnEndListener(this);
				}
			});
			fade.addOnEndListener((v, animation) -> ended.add("second"));
			fade.start(1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			fade.start(3000); // again while it runs: its fallback ends it at 4500 ms
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
			// 2500 ms in, past the first run's 1000 ms end, nothing has ended, so the restart
			// replaced the earlier end.
			assertEquals(List.of(), ended);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
			// At 5000 ms each listener has run exactly once.
			assertEquals(List.of("first", "second"), ended);
		} finally {
			ShadowView.setUseRealViewAnimations(false);
		}
	}
}
