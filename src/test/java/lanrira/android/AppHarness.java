/*
 * Base for Robolectric tests that drive the real screens against a local gateway server. The first
 * call to gateway() copies the files under stubs/gateway into a temporary directory, names it in
 * the gateway.data property and starts GatewayStandIn, and the path and port stay in static fields
 * for the rest of the JVM. The helpers type and submit the login, pump the main looper while
 * polling, and read dialogs and started intents, and @After resets the app's static state so one
 * test does not leak into the next.
 */
package lanrira.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GatewayStandIn;

/** Runs the app against the gateway stand-in (on a copy of its data) as a user drives it. */
public abstract class AppHarness {
	/**
	 * Null until the first gateway() call; edit and restore dereference it, so they need that call
	 * to have run.
	 */
	static Path data;
	static int port;

	/**
	 * Synchronized, so concurrent first calls copy the files and start the server only once;
	 * start(0) is called and the port it returns is kept.
	 */
	static synchronized int gateway() throws Exception {
		if (data == null) {
			data = Files.createTempDirectory("gateway");
			try (Stream<Path> files = Files.list(Paths.get("stubs/gateway"))) {
				for (Path f : (Iterable<Path>) files::iterator)
					Files.copy(f, data.resolve(f.getFileName()));
			}
			// Set before the server starts, so the data directory is already named when it starts.
			System.setProperty("gateway.data", data.toString());
			port = GatewayStandIn.start(0);
		}
		return port;
	}

	/** Rewrites one line of a data file of the gateway stand-in; returns the old text. */
	static String edit(String file, String from, String to) throws Exception {
		// String.replace changes every occurrence of from, not one line; the whole old text is
		// returned so restore can write it back.
		Path p = data.resolve(file);
		String old = new String(Files.readAllBytes(p), "UTF-8");
		Files.write(p, old.replace(from, to).getBytes("UTF-8"));
		return old;
	}

	static void restore(String file, String text) throws Exception {
		Files.write(data.resolve(file), text.getBytes("UTF-8"));
	}

	/**
	 * Pumps the main looper every 10 ms for the given time, with no condition to stop early.
	 */
	static void settle(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// Idles the main looper before each check, so runOnUiThread work posted by background
		// threads runs first. After 8 seconds it returns false without throwing, and callers
		// assert on that.
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
		}
		return false;
	}

	static loginactivity typeLogin(String user, String password) throws Exception {
		// setup() takes the screen through create, start and resume, and gateway() gives the port
		// before the address is typed.
		loginactivity screen = Robolectric.buildActivity(loginactivity.class).setup().get();
		((EditText) screen.findViewById(R.id.login_gateway)).setText("127.0.0.1:" + gateway());
		((EditText) screen.findViewById(R.id.login_user)).setText(user);
		((EditText) screen.findViewById(R.id.login_password)).setText(password);
		// The click runs login(), which posts the request from a background thread.
		screen.findViewById(R.id.login_button).performClick();
		return screen;
	}

	/** Logs in from the login screen and opens the resource screen it starts, its list loaded. */
	static LanriraActivity login(String user, String password) throws Exception {
		loginactivity screen = typeLogin(user, password);
		// A one-element array lets the lambda store the intent it finds.
		Intent[] next = new Intent[1];
		// The result of waitFor is not checked; the assertion below reports a timeout.
		waitFor(() -> (next[0] = started(screen, LanriraActivity.class)) != null);
		assertNotNull("the resource screen was not opened", next[0]);
		// Robolectric does not launch started activities, so the resource screen is built from the
		// intent the login screen started.
		LanriraActivity activity = Robolectric.buildActivity(LanriraActivity.class, next[0]).setup().get();
		// Waits until weblist has an adapter, then settles 100 ms more for follow-up work.
		waitFor(() -> activity.weblist.getExpandableListAdapter() != null);
		settle(100);
		return activity;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks a button of the latest alert dialog, as its handler delivers the click. */
	static void click(int which) {
		// Idling after the click runs whatever the click posted to the main looper.
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next started activity with that action or class, passing over others. */
	static Intent started(android.app.Activity from, Object actionOrClass) {
		// Each read removes an intent from the queue, so skipped intents are gone for later calls.
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
			if (actionOrClass.equals(i.getAction()))
				return i;
			// A Class argument matches by the intent component's class name; an action string
			// matches first.
			if (i.getComponent() != null && actionOrClass instanceof Class && i.getComponent().getClassName().equals(((Class<?>) actionOrClass).getName()))
				return i;
		}
		return null;
	}

	/** The alert dialog on screen with that title, or null. */
	static AlertDialog showing(String title) {
		// getShownDialogs also returns dismissed dialogs, hence the isShowing check; a missing
		// title compares as the text "null".
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		return null;
	}

	static CharSequence message() {
		return shadowOf(dialog()).getMessage();
	}

	@After
	public void stopSharedState() {
		// Statics outlive each test, so the timer and control connection are stopped and cleared
		// along with the login and strategy flags.
		if (LanriraActivity.timer != null) {
			LanriraActivity.timer.cancel();
			LanriraActivity.timer = null;
		}
		if (LanriraActivity.tcp_conn != null) {
			LanriraActivity.tcp_conn.tcp_exit();
			LanriraActivity.tcp_conn = null;
		}
		loginactivity.ts_string = null;
		UserLogin.enableChangePassword = false;
		Strategy.isChange = false;
	}
}
