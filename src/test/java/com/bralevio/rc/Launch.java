/*
 * Shared start-up helpers for the tests plus a JUnit entry point. start builds a Host, launches
 * from the launcher, fills in registration when its e-mail field shows, then waits for one of the
 * main screens. The launch test prints the top activity, its texts and any popup, and renders the
 * decor view into a PNG.
 */
package com.bralevio.rc;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start program (README): `mvn -q test -Dtest=Launch -Demail=me@example.com [-Dlarge=true]`.
 * It launches the app with the replacement server, registers, waits until the app rests on its main
 * screen, prints what is shown and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/** Launches the app and registers with the e-mail (unless it registers silently), until a main screen shows. */
	public static Host start(String email) throws Exception {
		// The 30 s wait's result is ignored: if no main screen comes, start returns anyway and the
		// caller's own checks fail; the extra 2 s lets the main screen's first loads settle before
		// a test acts.
		Host host = register(new Host().launch(), email);
		host.run(() -> isMain(host.top()), 30000);
		host.runFor(2000);
		return host;
	}

	/** Waits for the registration screen, if the app shows it, and registers there. */
	public static Host register(Host host, String email) {
		// Waits for whichever comes first, the registration screen or a main screen.
		host.run(() -> host.top() instanceof RegisterActivity || isMain(host.top()), 30000);
		// A registration screen with its e-mail field hidden registers by itself, so nothing is
		// typed there.
		if (host.top() instanceof RegisterActivity && host.top().findViewById(R.id.register_email).getVisibility() == View.VISIBLE) {
			((EditText) host.top().findViewById(R.id.register_email)).setText(email);
			host.top().findViewById(R.id.register_ok).performClick();
		}
		return host;
	}

	public static boolean isMain(Activity a) {
		// Any of these three activities counts as the app resting on a main screen.
		return a instanceof MainActivity || a instanceof BrowseSearchActivity || a instanceof NowPlayingActivity;
	}

	@Test
	public void launch() throws Exception {
		// The leading + adds the large landscape qualifiers to the current ones before the app
		// starts.
		if (Boolean.getBoolean("large")) RuntimeEnvironment.setQualifiers("+large-land");
		Host host = start(System.getProperty("email", "me@example.com"));
		Activity top = host.top();
		View root = top.getWindow().getDecorView();
		System.out.println("Activity: " + top.getClass().getSimpleName());
		System.out.println("Texts: " + Host.texts(root));
		Dialog popup = Host.popup();
		if (popup != null) System.out.println("Popup: " + Host.texts(popup.getWindow().getDecorView()));
		// The size comes from the laid-out decor view; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
	}
}
