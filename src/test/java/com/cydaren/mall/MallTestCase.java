package com.cydaren.mall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import mallserver.MallServer;

/**
 * Runs each test against a fresh shop server replacement, with ApiUrl.API_LIST pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MallTestCase {
	protected MallServer server;
	protected MyApp app;

	@Before
	public void startServer() throws Exception {
		server = new MallServer();
		ApiUrl.API_LIST = server.start();
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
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
		return shadowOf(splash).getNextStartedActivity();
	}

	/** The next activity the given one started. */
	protected static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
