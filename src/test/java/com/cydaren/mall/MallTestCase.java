/*
 * Base class for the mall Robolectric tests. Before each test it starts a new MallServer, points
 * ApiUrl.API_LIST at the URL the server returns, and keeps the application as MyApp; after each
 * test it stops that server. The helpers drive the main looper and the Robolectric shadows, so
 * subclasses can wait for background requests, read and press alerts, and pick up started intents.
 * post, and signIn which uses it, read API URLs from the app settings, which the splash stores, so
 * runSplash must run before them.
 */
package com.cydaren.mall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import mallserver.MallServer;

/**
 * Runs each test against a fresh shop server replacement, with ApiUrl.API_LIST pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MallTestCase {
	/**
	 * A new server for each test means seed edits made by one test never reach the next.
	 */
	protected MallServer server;
	protected MyApp app;

	@Before
	public void startServer() throws Exception {
		server = new MallServer();
		// This must happen before any activity reads API_LIST; start returns the list URL of the
		// running server.
		ApiUrl.API_LIST = server.start();
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		// Each pass advances the main looper by 10 ms of shadow time and sleeps 10 ms of real
		// time, so both posted delays and background threads make progress; once ten seconds pass,
		// the final assert fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Runs the splash as the launcher starts it and gives back the intent it opens home with. */
	protected Intent runSplash() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, WelcomeActivity.class.getName());
		Activity splash = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		waitFor(splash::isFinishing);
		// Gives null if the splash finished without starting an activity.
		return shadowOf(splash).getNextStartedActivity();
	}

	/** Posts the form to the URL the app stored under the key and gives back the server's reply. */
	protected JSONObject post(String key, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder();
		// Pairs alternate name and value, and an odd count throws on pairs[i + 1]; ("a", "1", "b",
		// "x y") gives "a=1&b=x+y", because URLEncoder turns a space into a plus.
		for (int i = 0; i < pairs.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		// A key that was never stored yields the empty default, and new URL then throws, so
		// runSplash must have stored the URLs first.
		HttpURLConnection conn = (HttpURLConnection) new URL(app.getSettings().getString(key, "")).openConnection();
		// With output enabled, HttpURLConnection sends the body as a POST.
		conn.setDoOutput(true);
		conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
		return JSON.parseObject(new String(conn.getInputStream().readAllBytes(), "UTF-8"));
	}

	/** Signs the seed user in the way SigninActivity stores a user. */
	protected void signIn() throws Exception {
		JSONObject user = post("REQUEST_ENCRYPT", "loginname", "13800138000", "password", "123456");
		// The reply's id, name and encrypt fields are stored the way the app stores its own
		// sign-in; loadUser then reads them back into the app's fields, and until it runs,
		// bLogined does not change.
		app.saveUserInfo(user.getString("id"), user.getString("name"), user.getString("encrypt"));
		app.loadUser();
	}

	/** Waits for an alert other than the loading spinner and gives back its message. */
	protected static String latestAlert() {
		// ProgressDialog is a subclass of AlertDialog, so without this check the loading spinner
		// would count as the alert.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Runs the action and gives back the message of the alert it brings up. */
	protected static String alertAfter(Runnable action) {
		// Resetting first means an alert left over from an earlier step cannot be returned.
		ShadowAlertDialog.reset();
		action.run();
		return latestAlert();
	}

	/** Presses the positive button of the latest alert. */
	protected static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the button click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses and releases the Enter key in the view, as a keyboard does. */
	protected static void pressEnter(View view) {
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String target(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/** The next activity the given one started. */
	protected static Intent started(Activity activity) {
		// Each call takes the next intent from the shadow's queue, so calls must follow the order
		// in which activities were started.
		return shadowOf(activity).getNextStartedActivity();
	}
}
