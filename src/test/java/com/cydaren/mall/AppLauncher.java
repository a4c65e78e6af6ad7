/*
 * Runs the app from the splash to home and prints the home title, the banner count and, when home
 * opens it, the daily show's title and text. It asserts nothing of its own.
 */
package com.cydaren.mall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (see README): starts the shop server replacement, launches the app the way
 * the launcher does and prints what the home screen shows. Not part of the default test run.
 */
public class AppLauncher extends MallTestCase {

	@Test
	public void launch() {
		Intent home = runSplash();
		Activity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		Gallery gallery = (Gallery) activity.findViewById(R.id.gallery1);
		// Banners load in the background, so printing waits until the gallery holds at least one.
		waitFor(() -> gallery.getAdapter().getCount() > 0);
		System.out.println("Home: " + ((TextView) activity.findViewById(R.id.textTitle)).getText());
		System.out.println("Banners: " + gallery.getAdapter().getCount());
		// waitFor reports a timeout as an AssertionError; here that means home started nothing, so
		// it prints that there is no daily show and stops.
		try {
			waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		} catch (AssertionError e) {
			System.out.println("Daily show: none");
			return;
		}
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Home may start some other screen; only the daily show dialog is built and printed.
		if (DailyShowDialog.class.getName().equals(next.getComponent().getClassName())) {
			Activity daily = Robolectric.buildActivity(DailyShowDialog.class, next).setup().get();
			System.out.println("Daily show: " + daily.getTitle() + " - "
					+ ((TextView) daily.findViewById(R.id.textView1)).getText());
		}
	}
}
