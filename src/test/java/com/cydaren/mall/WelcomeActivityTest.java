/*
 * Tests each outcome of the splash screen's API-list request: success stores the API URLs and
 * opens home, a raised minimum version opens the update screen, a closed server shows its message,
 * and no server shows the network error. Server fields such as minVersion and closedMessage are
 * set before the splash is built, because the splash sends its request as it starts.
 */
package com.cydaren.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Gallery;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

public class WelcomeActivityTest extends MallTestCase {

	@Test
	public void splashStoresTheApiListAndOpensHomeWithOneBannerPerTopic() {
		Intent home = runSplash();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// The stored URLs point at the local server, which shows the list reply was saved to
		// settings.
		assertTrue(app.getSettings().getString("SEARCH_GOODS", "").startsWith("http://127.0.0.1:"));
		assertTrue(app.getSettings().getBoolean("installed_shortcut", false));
		// Exactly one shortcut broadcast is sent, and a settings flag records it.
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count());

		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		Gallery gallery = (Gallery) activity.findViewById(R.id.gallery1);
		// Banners arrive from a background request, so the test waits for the adapter to fill.
		waitFor(() -> gallery.getAdapter().getCount() > 0);
		// second-kill banner, one web topic and two topics
		assertEquals(4, gallery.getAdapter().getCount());
		// The hint layout holds one child per banner.
		assertEquals(4, ((LinearLayout) activity.findViewById(R.id.gallery_hint_layout)).getChildCount());
	}

	@Test
	public void tooOldAVersionOpensTheUpdateScreen() {
		// Raising the server's minimum version to 2 sends the splash to PleaseUpdateActivity
		// instead of home.
		server.minVersion = 2;
		Activity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitFor(splash::isFinishing);
		Intent next = started(splash);
		assertEquals(PleaseUpdateActivity.class.getName(), next.getComponent().getClassName());
		Activity update = Robolectric.buildActivity(PleaseUpdateActivity.class, next).setup().get();
		assertEquals(update.getString(R.string.plz_update_title),
				((android.widget.TextView) update.findViewById(R.id.textTitle)).getText().toString());
	}

	@Test
	public void anotherErrorShowsTheServersMessageAndCloses() {
		server.closedMessage = "系统维护中";
		Activity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals("系统维护中", latestAlert());
		// The splash stays open until the alert is confirmed, and then finishes.
		assertFalse(splash.isFinishing());
		confirm();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void anUnreachableServerShowsTheNetworkError() throws Exception {
		// Port 0 gets a free port, and closing the socket leaves nothing listening there, so the
		// request cannot connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			ApiUrl.API_LIST = "http://127.0.0.1:" + socket.getLocalPort() + "/apilist";
		}
		Activity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertEquals(splash.getString(R.string.alert_network_err), shadowOf(alert).getMessage().toString());
	}
}
