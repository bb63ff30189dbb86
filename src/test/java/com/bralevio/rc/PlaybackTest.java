/*
 * Robolectric tests of station playback. Streams from the test server go through the app's
 * streamers and are checked by what reaches the shadow AudioTrack, by the player's state changes,
 * by the notification and by the requests the server logged. start() signs in on Wi-Fi, installs
 * the listeners and records the request count in from; the helpers only look at requests after
 * that index. Some tests drive the UI, while others build Streamer, launcher or reader objects
 * directly to reach states a tap can't time. A few tests exercise a single class such as
 * IcyGetRequest or SpritesAnimator. close() also resets any server features that tests set before
 * start().
 */
package com.bralevio.rc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;

import com.bralevio.rc.core.data.StreamURL;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.server.ServerRequestManager;
import com.bralevio.rc.core.streaming.IncrementalHlsReadThread;
import com.bralevio.rc.core.streaming.LauncherThread;
import com.bralevio.rc.core.streaming.MediaPlayerStreamer;
import com.bralevio.rc.core.streaming.Streamer;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.streaming.StreamingServiceListener;
import com.bralevio.rc.core.streaming.Streamer.UiState;
import com.bralevio.rc.core.ui.Notifier;
import com.bralevio.rc.core.utils.AdImageActivity;
import com.bralevio.rc.core.utils.popup.Popup;
import com.bralevio.rc.core.utils.network.IcyGetRequest;
import com.bralevio.rc.core.utils.popup.PopupManager;
import com.bralevio.rc.server.Server;
import com.bralevio.rc.utils.SpritesAnimator;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.apache.http.HttpResponse;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Host host;
	/**
	 * An index into the server's request log, taken at start(). The focus test moves it so that
	 * only requests after the regain are seen.
	 */
	private int from;
	/**
	 * Every state the service reported, in order and with repeats. A copy-on-write list lets the
	 * test read it while the listener adds to it.
	 */
	private final List<UiState> states = new CopyOnWriteArrayList<>();
	// What the app wrote to its AudioTracks: bytes, the loudest sample and the last format.
	private volatile long pcm;
	/**
	 * Written by the audio listener and read inside the host.run waits; volatile so that each poll
	 * sees the latest value.
	 */
	private volatile int peak;
	private volatile AudioFormat format;

	@After
	public void close() {
		if (host != null) host.close();
		// Features such as MessageOnUse are set on the shared server before start(), so they are
		// cleared here to keep them out of the next test.
		Host.server.resetFeatures();
	}

	// Starts the app on Wi-Fi and listens to the player's state and the AudioTracks.
	private void start() throws Exception {
		host = Launch.start("me@example.com");
		host.network(ConnectivityManager.TYPE_WIFI);
		ShadowAudioTrack.addAudioDataListener((track, data, f) -> {
			// Samples are read as 16-bit little-endian pairs. Bytes 0x10 and 0xFF give 0xFFFFFF10,
			// which casts to the short -240, so the peak becomes at least 240. The i + 1 bound
			// skips a trailing odd byte.
			for (int i = 0; i + 1 < data.length; i += 2) peak = Math.max(peak, Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))));
			format = f;
			// pcm counts bytes, not samples or frames.
			pcm += data.length;
		});
		StreamingService.getInstance().addListener(new StreamingServiceListener() {
			public void onStreamingAlert(String stationId, String text, String lastFailureInfo, long sessionStartTime, String optionalUrl) { }
			public void onStatusChangedNew(UiState status, int percent) { states.add(status); }
		});
		// Taken after sign-in and listener setup, so startup traffic is never matched.
		from = Host.server.requests().size();
	}

	private View view(int id) {
		return host.top().findViewById(id);
	}

	// Searches for the station by name and taps it in the results.
	private void playFromSearch(String phrase, String station) {
		((EditText) view(R.id.search_box)).setText(phrase);
		view(R.id.search_button).performClick();
		host.tap(station);
	}

	private boolean requested(String path) {
		// Only GETs whose params equal the path exactly match.
		return Host.server.requests().subList(from, Host.server.requests().size()).stream().anyMatch(r -> r.type().equals("GET") && r.params().equals(path));
	}

	private long reported(String event) {
		// Counts ReportClientEvent bodies whose Type element names the event, so a test can
		// require exactly one begin report or end report.
		return Host.server.requests().subList(from, Host.server.requests().size()).stream()
				.filter(r -> r.type().equals("ReportClientEvent") && r.params().contains("<Type>" + event + "</Type>")).count();
	}

	// The stream files and live streams asked for since the start, in order.
	private List<String> streams() {
		// Keeps only audio and live paths, in request order. This leaves out GetStreams and
		// reports, so the preroll-then-live order can be asserted.
		return Host.server.requests().subList(from, Host.server.requests().size()).stream()
				.map(Server.Request::params).filter(p -> p.startsWith("/audio/") || p.startsWith("/live/")).toList();
	}

	// Whether the app's connection of the GET of the path is one that the server has closed and the app has not (CLOSE_WAIT).
	private boolean halfClosed(String path) {
		// The port of the first matching GET, as the server logged it, is written the way
		// /proc/net/tcp writes ports: 54321 becomes :D431.
		String port = Host.server.requests().subList(from, Host.server.requests().size()).stream()
				.filter(r -> r.type().equals("GET") && r.params().equals(path)).map(r -> String.format(":%04X", r.port())).findFirst().orElseThrow();
		// Both the IPv4 and IPv6 tables are read, and a file that can't be read counts as empty.
		// Each row is split on whitespace: index 1 is the local address, 2 the remote and 3 the
		// state. The app's end must be on this port, the far end on port 80 (0050), and state 08
		// is the CLOSE_WAIT named above.
		return Stream.of("/proc/net/tcp", "/proc/net/tcp6").flatMap(f -> {
			try { return Files.readAllLines(Path.of(f)).stream(); } catch (IOException e) { return Stream.empty(); }
		}).map(l -> l.trim().split("\\s+")).anyMatch(c -> c[1].endsWith(port) && c[2].endsWith(":0050") && c[3].equals("08"));
	}

	private AudioManager audio() {
		return (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
	}

	private Notification notification() {
		// Null once the playing notification is cancelled, which playsThenStops waits for.
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Notifier.PLAYING_NOTIFICATION_ID);
	}

	private boolean playing() {
		return StreamingService.getInstance().getUiState() == UiState.PLAYING;
	}

	// The station plays its stream, decoded, through the AudioTrack with the notification up; the player's button stops it.
	private void playsThenStops(String path, String station) {
		// At 44100 Hz with two channels of 16-bit samples, audio runs at 176400 bytes a second, so
		// 200000 bytes is a little over one second of decoded sound.
		assertTrue(host.run(() -> pcm > 200000, 15000));
		assertTrue(requested(path));
		// distinct keeps first occurrences in order. Repeats are allowed, but the order must be
		// connecting, buffering, playing, with nothing else.
		assertEquals(List.of(UiState.CONNECTING, UiState.BUFFERING, UiState.PLAYING), states.stream().distinct().toList());
		assertEquals(44100, format.getSampleRate());
		assertEquals(2, format.getChannelCount());
		// A peak above 1000 shows that real signal was decoded, not silence.
		assertTrue(peak > 1000);
		assertEquals(station, notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Exactly one begin report is required. The stop must then clear the notification and send
		// exactly one end report.
		assertTrue(host.run(() -> reported("StreamingBegins") == 1, 5000));

		view(R.id.player_button_play_pause).performClick();
		assertTrue(host.run(() -> notification() == null && reported("StreamingEnds") == 1, 5000));
		// The last state seen must be STOPPED.
		assertEquals(UiState.STOPPED, states.get(states.size() - 1));
	}

	@Test
	public void playsALiveMp3StationFromThePlayerAndStopsIt() throws Exception {
		start();
		view(R.id.player_button_play_pause).performClick(); // the phone's player has City News 88, a live MP3 station
		playsThenStops("/live/tone.mp3", "City News 88");
	}

	@Test
	public void aPopupOpenedOverTheMessageOnUseLeavesItBlockingUntilItsOwnDismissal() throws Exception {
		// Set before start so that the GetStreams reply carries the message; close() clears it.
		Host.server.setFeature("Streaming", "MessageOnUse", "Enjoy the music");
		start();
		view(R.id.player_button_play_pause).performClick();
		assertTrue(host.run(() -> Host.popupTexts().contains("Enjoy the music"), 10000));
		Dialog message = Host.popup();
		// A second popup with the GetStreams message ID is opened while the first one is up.
		Popup other = new Popup();
		other.id = PopupManager.GET_STREAMS_MESSAGE_POPUP_ID;
		other.message = "Another message";
		PopupManager.getInstance().openPopup(other);
		assertTrue(host.run(() -> Host.popupTexts().contains("Another message"), 5000));
		// Playback only starts after the first message is itself dismissed, even though the other
		// popup is still open.
		message.dismiss();
		assertTrue(host.run(this::playing, 15000));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void playsALiveAacStationFromSearchResultsAndStopsIt() throws Exception {
		start();
		playFromSearch("World Report", "World Report 1010");
		// the results are in the search pane, with no tab (such as the Music feed's) selected
		LargePane search = host.pane(R.id.main_search);
		assertTrue(search.isPaneShown() && Host.texts(search.getView()).contains("World Report 1010"));
		// The nav_generic_list2 tab is not selected while the search results are shown.
		assertFalse(view(R.id.nav_generic_list2).isSelected());
		playsThenStops("/live/tone.aac", "World Report 1010");
	}

	@Test
	public void aStreamsStatusLineIsFoundAfterALineLongerThan128Characters() throws Exception {
		// Port 0 picks a free port on loopback, and a backlog of 1 is enough for the single
		// connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
					// Reads request lines up to the blank line that ends the headers.
					while (!request.readLine().isEmpty()) { }
					// The notice line is over 128 characters long and comes before the ICY status
					// line. The client must skip it and still find status 200.
					s.getOutputStream().write(("Welcome to the stream server of the station, which sends this notice line before "
							+ "its status line to every client that connects to it\r\nICY 200 OK\r\n\r\n").getBytes("ISO-8859-1"));
					// Blocks until the client sends a byte or closes, keeping the connection open
					// while the response is parsed.
					s.getInputStream().read();
				} catch (IOException e) { }
			}).start();
			HttpResponse response = new IcyGetRequest("http://127.0.0.1:" + server.getLocalPort() + "/live").get();
			assertEquals(200, response.getStatusLine().getStatusCode());
		}
	}

	@Test
	@Config(qualifiers = "large-land")
	public void playsAWmspStation() throws Exception {
		start();
		playFromSearch("Talk of the Bay", "Talk of the Bay");
		playsThenStops("/wmsp/tone.wma", "Talk of the Bay");
	}

	@Test
	@Config(qualifiers = "large-land")
	public void playsANonContinuousStationThroughMediaPlayerToItsEnd() throws Exception {
		start();
		playFromSearch("Indie Wave", "Indie Wave");
		assertTrue(host.run(this::playing, 10000));
		assertFalse(halfClosed("/audio/tone.mp3")); // the look for redirects before the MediaPlayer has closed its connection
		assertEquals(3000, StreamingService.getInstance().getDuration()); // MediaPlayer's
		assertNotNull(notification());
		assertTrue(host.run(() -> reported("StreamingBegins") == 1, 5000));
		// The stream is finite, so playback ends on its own and the end is reported once. pcm
		// stays 0 because this station never wrote to the AudioTrack.
		assertTrue(host.run(() -> !playing() && reported("StreamingEnds") == 1, 10000));
		assertEquals(0, pcm);
	}

	@Test
	@Config(qualifiers = "large-land")
	public void aStreamThatAnswers404EndsInTheAlertBeforeAnyOtherUrl() throws Exception {
		start();
		playFromSearch("Sports Talk", "Sports Talk 680"); // a missing stream, then a live AAC one
		assertTrue(host.run(() -> Host.popup() != null, 10000));
		assertTrue(Host.texts(Host.popup().getWindow().getDecorView()).contains(Localization.getString("LABEL_PLAY_FAILED_HTTP404")));
		// The exact list is compared rather than distinct states, so no BUFFERING or PLAYING may
		// appear before the alert.
		assertEquals(List.of(UiState.CONNECTING, UiState.STOPPED), states);
		assertTrue(requested("/live/missing.mp3"));
		assertFalse(requested("/live/tone.aac")); // the code moves on only from a URL that has played
		assertNull(notification());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void aPrerollPlaysFirstAndShowsItsImageForItsDuration() throws Exception {
		start();
		host.tap("Rock 96.5"); // in My Stations
		assertTrue(host.run(() -> host.top() instanceof AdImageActivity, 10000));
		// The ad screen gets a duration of 2. The time check below allows slack by requiring only
		// 1.5 s before the screen leaves.
		assertEquals(2, host.top().getIntent().getIntExtra("duration", 0));
		long shown = System.currentTimeMillis();
		ViewGroup content = host.top().findViewById(android.R.id.content);
		// The image must be loaded into the first content child within 2 s.
		assertTrue(host.run(() -> ((ImageView) content.getChildAt(0)).getDrawable() != null, 2000));
		assertTrue(host.run(() -> !(host.top() instanceof AdImageActivity), 5000));
		assertTrue(System.currentTimeMillis() - shown >= 1500);

		// The preroll file is fetched before the live stream, and each reports a begin, giving two
		// in all.
		assertEquals(List.of("/audio/tone.mp3", "/live/tone.mp3"), streams());
		assertTrue(host.run(() -> playing() && reported("StreamingBegins") == 2, 10000));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void focusBackAfterALossPlaysThePrerollThenTheFirstStreamAgain() throws Exception {
		start();
		host.tap("Rock 96.5"); // a preroll, then two live streams
		assertTrue(host.run(() -> playing() && reported("StreamingBegins") == 2, 15000));
		// The listener from the last focus request is called directly to stand in for the system's
		// focus changes.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio()).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(host.run(() -> !playing(), 5000));
		// Resetting from keeps only requests made after the loss. The regain must therefore fetch
		// the preroll and then the first live stream again.
		from = Host.server.requests().size();
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(host.run(() -> streams().size() == 2 && playing(), 15000));
		assertEquals(List.of("/audio/tone.mp3", "/live/tone.mp3"), streams());
	}

	@Test
	public void aStationStoppedBeforeItsStreamsArriveStaysStopped() throws Exception {
		start();
		// The request workers wait for the manager's lock, so the answer comes after the stop.
		synchronized (ServerRequestManager.getInstance()) {
			StreamingService.getInstance().start("1001", "City News 88", "");
			StreamingService.getInstance().stop();
		}
		// The GetStreams request still goes out once, but after its reply no stream is fetched and
		// the player stays stopped.
		assertTrue(host.run(() -> Host.sent(from, "GetStreams").size() == 1, 5000));
		host.runFor(2000);
		assertEquals(List.of(), streams());
		assertFalse(playing());
	}

	private static StreamURL url(String path) {
		// Port 80 on loopback, matching the remote port that halfClosed looks for.
		return new StreamURL("http://127.0.0.1:80" + path, "audio/mpeg", "HTTP", 1, -1);
	}

	// The launchers are called directly on a stopped session: no tap can hit the moment of a stop while they set up.
	@Test
	public void aSourceTheMediaPlayerRefusesIsReleasedWithItsAudioFocus() throws Exception {
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:80/audio/tone.mp3"), new IOException("refused"));
		start();
		// A fresh Streamer that was never started stands in for a stopped session.
		Streamer stopped = new Streamer(StreamingService.getInstance());
		MediaPlayerStreamer player = new MediaPlayerStreamer(stopped);
		player.setUrl(url("/audio/tone.mp3"));
		player.run();
		// When setting the source throws, run must abandon the focus this streamer asked for, so
		// the streamer is the last listener given up.
		assertSame(stopped, shadowOf(audio()).getLastAbandonedAudioFocusListener());
		stopped.shutdown();
	}

	@Test
	public void launchersOfASessionStoppedWhileTheySetUpPlayNothing() throws Exception {
		start();
		Streamer stopped = new Streamer(StreamingService.getInstance());
		MediaPlayerStreamer player = new MediaPlayerStreamer(stopped);
		player.setUrl(url("/audio/tone.mp3"));
		player.run();
		// run is called on the test thread rather than started as a thread, so setup has finished
		// before the checks.
		new LauncherThread(stopped, url("/live/tone.mp3")).run();
		host.runFor(2000);
		assertFalse(player.isPlaying());
		assertEquals(List.of("/audio/tone.mp3"), streams()); // the look for redirects only
		assertEquals(0, pcm);
		stopped.shutdown();
	}

	// The app plays HLS through MediaPlayer, so its HLS read thread is called directly, on a playlist whose chunklist is in a folder.
	@Test
	public void hlsChunksAreFetchedBesideTheirChunklist() throws Exception {
		start();
		List<String> got = new CopyOnWriteArrayList<>();
		HttpServer hls = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		hls.createContext("/", ex -> {
			got.add(ex.getRequestURI().getPath());
			// The answer depends on how many requests have arrived. The first gets a playlist
			// naming sub/chunklist.m3u8, the second a chunklist naming chunk.mp3, and later ones
			// an empty body.
			byte[] body = (got.size() == 1 ? "#EXTM3U\nsub/chunklist.m3u8\n" : got.size() == 2 ? "#EXTM3U\n#EXTINF:3,\nchunk.mp3\n" : "").getBytes();
			// For HttpServer, -1 means the response has no body, while a length of 0 would mean a
			// chunked one.
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		hls.start();
		Streamer streamer = new Streamer(StreamingService.getInstance());
		try {
			// The constructor and prepareStream are reached by reflection with setAccessible, and
			// prepareStream runs on the test thread.
			Constructor<IncrementalHlsReadThread> make = IncrementalHlsReadThread.class.getDeclaredConstructor(Streamer.class, StreamURL.class);
			Method prepare = IncrementalHlsReadThread.class.getDeclaredMethod("prepareStream");
			make.setAccessible(true);
			prepare.setAccessible(true);
			prepare.invoke(make.newInstance(streamer, new StreamURL("http://127.0.0.1:" + hls.getAddress().getPort() + "/hls/playlist.m3u8", "audio/mpeg", "HLS", 1, -1)));
			assertTrue(host.run(() -> got.size() == 3, 5000));
			// Relative entries resolve against the file that names them: sub/chunklist.m3u8 under
			// /hls/, then chunk.mp3 under /hls/sub/.
			assertEquals(List.of("/hls/playlist.m3u8", "/hls/sub/chunklist.m3u8", "/hls/sub/chunk.mp3"), got);
		} finally {
			// Runs even when an assertion fails, so the streamer is shut down and the server
			// stopped.
			streamer.shutdown();
			hls.stop(0);
		}
	}

	@Test
	@Config(qualifiers = "large-land")
	public void theSleepTimerFromOptionsStopsPlaybackAndCancellingItKeepsItOn() throws Exception {
		start();
		view(R.id.player_button_play_pause).performClick();
		assertTrue(host.run(this::playing, 15000));
		View indicator = view(R.id.player_sleep_timer_indication);
		view(R.id.nav_options).performClick();
		view(R.id.options_sleep_timer_set_button).performClick();
		host.runFor(200);
		Dialog popup = Host.popup();
		TimePicker time = popup.findViewById(R.id.popup_sleep_timer_time);
		time.setHour(0);
		time.setMinute(1);
		Host.tap(popup.getWindow().getDecorView(), "OK");
		host.runFor(200);

		// With one minute set and the switch on, the indicator shows. Playback continues at 50 s
		// and has stopped by 65 s, with the indicator hidden.
		switchSleepTimer();
		assertEquals(View.VISIBLE, indicator.getVisibility());
		// idleFor advances the main looper's clock, so the timer fires without waiting in real
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		host.runFor(200);
		assertTrue(playing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertTrue(host.run(() -> !playing() && indicator.getVisibility() != View.VISIBLE, 5000));

		view(R.id.player_button_play_pause).performClick();
		assertTrue(host.run(this::playing, 15000));
		// Switching on and then off again cancels the timer: the indicator hides, and 65 s later
		// playback is still going.
		switchSleepTimer();
		assertEquals(View.VISIBLE, indicator.getVisibility());
		switchSleepTimer();
		host.runFor(200);
		assertNotEquals(View.VISIBLE, indicator.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
		host.runFor(200);
		assertTrue(playing());
	}

	// A tap on the Options sleep timer switch, off its handle.
	private void switchSleepTimer() {
		View button = view(R.id.options_sleep_timer_switch_button);
		long now = SystemClock.uptimeMillis();
		// When the timer is set, the tap lands 2 px from the right edge to turn it off; otherwise
		// it lands 2 px from the left to turn it on.
		float x = StreamingService.getInstance().getAutoSleepManager().isSet() ? button.getWidth() - 2 : 2;
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 2, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, 2, 0));
		host.runFor(200);
	}

	@Test
	@Config(qualifiers = "large-land")
	public void aStationsMonoPlayModeReachesTheAudioTrack() throws Exception {
		start();
		host.tap("Smooth Jazz 94.7"); // PlayMode 101
		assertTrue(host.run(() -> pcm > 100000, 15000));
		// The mono play mode gives the AudioTrack a one-channel format instead of stereo.
		assertEquals(1, format.getChannelCount());
	}

	// True if drawing the view paints any pixel.
	private static boolean drawn(View v) {
		// Draws onto a transparent ARGB bitmap of the view's size; sameAs against a fresh blank
		// one tells whether any pixel changed. The view must be laid out first, because
		// createBitmap throws on a zero width or height.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return !b.sameAs(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
	}

	@Test
	public void aStateAnimationDrawsItsCurrentFrameWhereverItIsMoved() throws Exception {
		SpritesAnimator anim = new SpritesAnimator(RuntimeEnvironment.getApplication());
		anim.setFrameRate(12);
		anim.play(); // before any frames: nothing to play
		assertFalse(anim.isPlaying());
		// The view is laid out at 32 by 32 before it has frames, so setBitmaps must draw at that
		// existing size.
		anim.measure(View.MeasureSpec.makeMeasureSpec(32, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(32, View.MeasureSpec.EXACTLY));
		anim.layout(0, 0, 32, 32);
		anim.setBitmaps(Preloader.ANIM_FRAMES); // after the layout
		assertTrue(drawn(anim));
		anim.gotoAndStop(8); // past the last of the 8 frames
		assertTrue(drawn(anim));
		// Swapping to two frames while the position is past them must still draw a frame.
		anim.setBitmaps(new int[] { Preloader.ANIM_FRAMES[0], Preloader.ANIM_FRAMES[1] });
		assertTrue(drawn(anim));
		anim.setSectionBounds(1, 1);
		anim.nextFrame(); // a one-frame section stays on its frame
		assertTrue(drawn(anim));
		// With loop off, a further nextFrame at the end of the section must still leave a frame
		// drawn.
		anim.loop = false;
		anim.nextFrame();
		assertTrue(drawn(anim));
	}
}
