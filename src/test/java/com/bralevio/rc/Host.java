/*
 * Stands in for the parts of Android the app relies on under Robolectric. The constructor grants
 * permissions and stubs the billing bind and media playback. step is the heartbeat: it moves the
 * main looper's clock on by real elapsed time, creates and commands started services, pushes
 * started activities onto the stack, records outside intents, and unwinds finishing activities
 * while handing back their results. run repeats step with short sleeps so the app's worker threads
 * and the server make progress between steps, and close must end each test.
 */
package com.bralevio.rc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.IMarketBillingService;
import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.server.Server;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Android's part of the host under Robolectric, for the start program and the tests: it grants the
 * manifest's permissions, creates the services the app starts, builds the activities it starts on a
 * stack, and idles the main looper while the app's threads talk to the replacement server.
 */
public class Host {
	/**
	 * Started once per JVM by the static initializer and shared by every Host and test, so its
	 * request log only grows; callers keep an index into it.
	 */
	public static final Server server = startServer();
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Activity controllers in start order; the last one is the top, and the only resumed one.
	 */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Every activity class started, in order. */
	public final List<Class<?>> started = new ArrayList<>();
	/** Intents for activities outside the app (no component, e.g. a browser view), in order; nothing is built for them. */
	public final List<Intent> outside = new ArrayList<>();
	/**
	 * Where the looper's next idle span begins; step moves the paused clock on by the real time
	 * passed since then.
	 */
	private long _lastStep = System.currentTimeMillis();
	/**
	 * Keyed by service class name, so a repeated start reuses the created service and only
	 * delivers another start command, as Android does for a running service.
	 */
	private final Map<String, ServiceController<? extends Service>> _services = new HashMap<>();
	/**
	 * For-result starts with a non-negative request code, waiting until the started activity
	 * finishes.
	 */
	private final List<ShadowActivity.IntentForResult> _forResult = new ArrayList<>();

	public Host() throws Exception {
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric Build/AP4A)");
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		// Grants exactly the permissions the manifest requests, so permission checks pass as they
		// do after install.
		shadowOf(app).grantPermissions(info.requestedPermissions);
		// The market app that BillingService binds to: its stand-in answers "billing unavailable".
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.MarketBillingService.BIND"),
				new ComponentName("com.android.vending", "MarketBillingService"), new IMarketBillingService.Stub());
		// Robolectric's MediaPlayer fetches nothing: each source the app hands it (the server's 3 s audio files) prepares in 0.2 s and plays 3 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 200));
	}

	/**
	 * Runs once, from the static field, so the JVM-wide content handler factory, which may be set
	 * only once per JVM, is set once.
	 */
	private static Server startServer() {
		// Android has no content handlers of its own: URLConnection.getContent gives the stream, for images too.
		URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
			public Object getContent(URLConnection connection) throws IOException {
				return connection.getInputStream();
			}
		});
		try {
			return Server.start(80);
		} catch (IOException e) {
			// Wrapped, so a server that fails to start fails the initialization of Host and every
			// test that uses it.
			throw new RuntimeException(e);
		}
	}

	/** Starts the app as the launcher does. */
	public Host launch() {
		// The launcher's MAIN/LAUNCHER intent aimed at SplashActivity, built at once instead of
		// waiting for step.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
		start(intent);
		return this;
	}

	public Activity top() {
		// null before launch and after close.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The large screen's pane of that id on MainActivity. */
	public LargePane pane(int id) {
		// Valid only while MainActivity is on top; the cast fails otherwise.
		return (LargePane) ((MainActivity) top()).getSupportFragmentManager().findFragmentById(id);
	}

	/** Runs the main looper, services and activities until the condition holds; false on timeout. */
	public boolean run(BooleanSupplier until, long timeoutMs) {
		// The condition is tested after each step and before the deadline check, so it always gets
		// one step and a last look even after the time is up.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			step();
			if (until.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			// The sleep gives the app's worker threads and the server time between steps; an
			// interrupt ends the wait as a timeout.
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
	}

	public void runFor(long ms) {
		// A condition that is never true makes run just step for the whole span.
		run(() -> false, ms);
	}

	/** Idles the main looper, moving its clock on as much as real time has passed since the last step. */
	public void step() {
		long now = System.currentTimeMillis();
		// Idling by the real gap keeps delayed posts due as wall time passes: after 500 ms of real
		// time, a message posted to run 300 ms later runs now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - _lastStep));
		_lastStep = now;
		ShadowApplication shadow = shadowOf(app);
		Intent intent;
		while ((intent = shadow.getNextStartedService()) != null) {
			if (intent.getComponent() == null) continue; // a bound market service, which the host hands in
			// Created on the first start only; later starts reuse the same controller.
			ServiceController<? extends Service> sc = _services.get(intent.getComponent().getClassName());
			if (sc == null) {
				sc = Robolectric.buildService(serviceClass(intent), intent).create();
				_services.put(intent.getComponent().getClassName(), sc);
			}
			sc.withIntent(intent).startCommand(0, _services.size());
		}
		ShadowActivity.IntentForResult forResult;
		// Drains the top activity's for-result starts; a negative request code means no result is
		// wanted, so those are dropped.
		while (top() != null && (forResult = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			if (forResult.requestCode >= 0) _forResult.add(forResult);
		}
		// Activities are built only after services and results are handled; an intent with no
		// component is kept in outside and nothing is built for it.
		while ((intent = shadow.getNextStartedActivity()) != null) {
			if (intent.getComponent() == null) outside.add(intent);
			else start(intent);
		}
		// Walks from the top down, so removing an entry leaves the indexes still to visit in
		// place.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> ac = stack.get(i);
			if (ac.get().isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				// Only the top was resumed, so only it needs a pause; the lower ones are already
				// stopped.
				if (wasTop) ac.pause();
				ac.stop().destroy();
				// The result is handed over after removal, so the receiver is chosen among the
				// activities still on the stack.
				result(ac.get());
				// The new top goes through restart and resume, as a stopped activity does when it
				// comes back.
				if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
			}
		}
		// A final idle runs whatever the lifecycle calls posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// An activity started for a result hands it to the activity below it that goes on, as on Android.
	private void result(Activity finished) {
		// Matched by filterEquals on the finished activity's intent, which compares action, data,
		// type, class and categories but not extras.
		ShadowActivity.IntentForResult forResult = _forResult.stream().filter(r -> r.intent.filterEquals(finished.getIntent())).findFirst().orElse(null);
		// The highest activity still on the stack and not finishing receives the result.
		Activity to = stack.stream().map(ActivityController::get).filter(a -> !a.isFinishing()).reduce((a, b) -> b).orElse(null);
		// With no recorded request or no receiver, the result is dropped.
		if (forResult == null || to == null) return;
		_forResult.remove(forResult);
		shadowOf(to).receiveResult(forResult.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Service> serviceClass(Intent intent) {
		try {
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			// The old top is paused before the new activity is built and stopped only afterwards,
			// matching Android's order, where the new activity resumes before the old one stops.
			ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			if (previous != null) previous.pause();
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			started.add(cls);
			stack.add(Robolectric.buildActivity(cls, intent).setup());
			// A previous top that finished while the new one was built is left for step to stop
			// and destroy.
			if (previous != null && !previous.get().isFinishing()) previous.stop();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Ends the activities and tears the app's managers down as AppletApplication.clear does, as a process end would. */
	public void close() {
		// Top down, each activity paused and then idled before it stops.
		for (int i = stack.size() - 1; i >= 0; i--) {
			stack.get(i).pause();
			// As on Android, what the app posted to the main thread before the pause runs before the end.
			shadowOf(Looper.getMainLooper()).idle();
			stack.get(i).stop().destroy();
		}
		stack.clear();
		try {
			// appStarted drops the idle teardown that the last stop scheduled, so it cannot fire in a later test
			AppletApplication.getInstance().appStarted();
			// clear runs only if the app was initialized; a RuntimeException from a manager that
			// was never made is swallowed below.
			if (AppletApplication.getInstance().isInitialized()) AppletApplication.getInstance().clear();
		} catch (RuntimeException e) {
			// a manager that this run never made
		}
		// The panes' static page history, which a process end drops.
		for (SearchPane.Mode mode : SearchPane.Mode.values()) ((java.util.Stack<?>) SearchPane.getStack(mode)).clear();
		// A final step runs whatever the teardown posted to the main looper.
		step();
	}

	/** The texts of the visible TextViews (and buttons) under the view. */
	public static List<String> texts(View view) {
		// Depth first, parent before children, so the order follows the view tree; an invisible
		// view hides its whole subtree, and empty texts are skipped.
		List<String> out = new ArrayList<>();
		if (view == null || view.getVisibility() != View.VISIBLE) return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	/** Makes a connected network of the type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE) the active one. */
	public void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Replaces the active network info in the connectivity shadow with a connected one of the
		// given type.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The Params of the requests of the type (or the paths of "GET"s) that the server got since index from. */
	public static List<String> sent(int from, String type) {
		// Slices from the index to the log's end; a from equal to the log's size gives an empty
		// list.
		return server.requests().subList(from, server.requests().size()).stream().filter(r -> r.type().equals(type)).map(Server.Request::params).toList();
	}

	/** Taps the view that shows the text (or its nearest clickable parent) on the top screen, once it shows. */
	public void tap(String text) {
		// Waits up to 10 s for the text to show, failing with the text as the message.
		if (!run(() -> find(top().getWindow().getDecorView(), text) != null, 10000)) throw new AssertionError(text);
		tap(top().getWindow().getDecorView(), text);
	}

	public static void tap(View root, String text) {
		// Precondition: the text is shown and the view, or an ancestor, has a click listener; the
		// loop climbs to the nearest one.
		View v = find(root, text);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
	}

	/** The visible TextView (not an EditText) under v that shows the text, or null. */
	public static View find(View v, String text) {
		// Depth first, and the first match wins; EditTexts are skipped so typed input is never
		// taken for a label.
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(text)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** The texts of the open popup, none if there is none. */
	public static List<String> popupTexts() {
		return popup() == null ? List.of() : texts(popup().getWindow().getDecorView());
	}

	/** The open popup, or null. */
	public static Dialog popup() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so it counts only while showing.
		return d != null && d.isShowing() ? d : null;
	}
}
