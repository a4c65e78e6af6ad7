/*
 * Exercises the info pages, the notice service and the options menu with Robolectric, against the
 * MallServer that MallTestCase starts for each test. The info test walks from the topic grid to
 * the page list to the page WebView, building each activity from the intent the one before it
 * started, so every step rests on the extras set by the step before. The notice tests create
 * NotifyService directly and wait with waitFor, because the notice comes from the service's timer
 * rather than the main thread. The menu test runs one fixed click sequence on two screens and
 * reads each started intent with started() straight after its click.
 */
package com.cydaren.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.model.InfoPage;
import com.cydaren.services.NotifyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Set;

public class InfoNoticeMenuTest extends MallTestCase {

	@Test
	public void healthInfoLeadsFromTopicsToPages() {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		GridView grid = (GridView) info.findViewById(R.id.gridView1);
		assertEquals(9, grid.getAdapter().getCount());
		// getView with a null convert view inflates a new cell for position 1, so the label and
		// icon come from what the adapter builds, not from a laid-out grid.
		android.view.View cell = grid.getAdapter().getView(1, null, grid);
		assertEquals("运动急救", ((TextView) cell.findViewById(R.id.text)).getText().toString());
		// The cast assumes the cell's image is a BitmapDrawable; the width check reads the decoded
		// bitmap's pixel width.
		Bitmap icon = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.pic)).getDrawable()).getBitmap();
		assertEquals(48, icon.getWidth());
		// Position 0 opens DailyShowDialog instead of a topic list, so it is checked apart from
		// position 2.
		grid.performItemClick(null, 0, 0);
		assertEquals(DailyShowDialog.class.getName(), target(started(info)));
		grid.performItemClick(null, 2, 2);
		Intent topic = started(info);
		// The page list below is built from this very intent, so its topic_id extra decides which
		// topic loads.
		assertEquals(2L, topic.getLongExtra("topic_id", 0));

		InfoPageListActivity pages = Robolectric.buildActivity(InfoPageListActivity.class, topic).setup().get();
		assertEquals("办公健康", ((TextView) pages.findViewById(R.id.textTitle)).getText().toString());
		assertEquals(2, pages.getListAdapter().getCount());
		pages.getListView().performItemClick(null, 1, 1);
		// The chosen page travels as a Serializable extra, and the page screen is built from this
		// same intent.
		Intent pageIntent = started(pages);
		InfoPage page = (InfoPage) pageIntent.getSerializableExtra("page");
		assertEquals("办公室里的五分钟拉伸", page.title);

		InfoPageActivity shown = Robolectric.buildActivity(InfoPageActivity.class, pageIntent).setup().get();
		assertEquals(page.title, ((TextView) shown.findViewById(R.id.textTitle)).getText().toString());
		// getLastLoadedUrl is the last URL the WebView was told to load, so it must equal the
		// page's url field.
		assertEquals(page.url, shadowOf((WebView) shown.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void theNoticeServiceShowsTheNoticeAtItsTimeAndAStartClearsIt() {
		runSplash();
		// Running the splash starts the service; the boot broadcast must start it again.
		assertEquals(NotifyService.class.getName(), target(shadowOf(app).getNextStartedService()));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast receiver runs on the main looper, so it must idle before its started
		// service can be read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NotifyService.class.getName(), target(shadowOf(app).getNextStartedService()));

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ServiceController<NotifyService> service = Robolectric.buildService(NotifyService.class).create();
		// The notice is posted from the service's own timer work, so the test polls instead of
		// asserting at once.
		waitFor(() -> shadowOf(manager).size() == 1);
		Notification n = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("秒杀提醒", shadowOf(n).getContentTitle().toString());
		assertEquals("限时秒杀即将开始，快来看看吧。", shadowOf(n).getContentText().toString());
		// The content intent is a PendingIntent; its saved intent must open the splash.
		assertEquals(WelcomeActivity.class.getName(), target(shadowOf(n.contentIntent).getSavedIntent()));
		// A start command on the running service clears the shown notice, leaving the manager
		// empty.
		service.startCommand(0, 1);
		assertEquals(0, shadowOf(manager).size());
		// Destroying the service keeps its timer from running past the test.
		service.destroy();
	}

	@Test
	public void aNoticeWithoutItsTypeLeavesThePollTimerRunning() {
		// Removing notifyType from the seeded notice makes the polled reply lack its type.
		server.seed.getJSONObject("notice").remove("notifyType");
		// Threads are listed first so the service's new thread can be found by difference;
		// java.util.Timer threads are named "Timer-" by default.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<NotifyService> service = Robolectric.buildService(NotifyService.class).create();
		Thread poll = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getName().startsWith("Timer")).findFirst().get();
		// The wait ends when the timer thread sleeps until its next run or dies; the assertion
		// then tells the two apart, and alive means the bad notice did not stop the polling.
		waitFor(() -> poll.getState() == Thread.State.TIMED_WAITING || !poll.isAlive());
		assertTrue(poll.isAlive());
		service.destroy();
	}

	@Test
	public void theOptionsMenuReachesHomeAboutSearchFeedbackAndExit() {
		runSplash();
		// Two unrelated screens get the same checks, so both must offer the same menu.
		Activity[] screens = {Robolectric.buildActivity(AboutActivity.class).setup().get(),
				Robolectric.buildActivity(InfoPageListActivity.class,
						new Intent(app, InfoPageListActivity.class).putExtra("topic_id", 1L)).setup().get()};
		for (Activity screen : screens) {
			shadowOf(screen).clickMenuItem(R.id.m_home);
			Intent home = started(screen);
			assertEquals(HomeActivity.class.getName(), target(home));
			// CLEAR_TOP makes home reuse an existing instance and drop the screens above it.
			assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			shadowOf(screen).clickMenuItem(R.id.m_about);
			assertEquals(AboutActivity.class.getName(), target(started(screen)));
			shadowOf(screen).clickMenuItem(R.id.m_search);
			assertEquals(SearchActivity.class.getName(), target(started(screen)));
			// Clearing the log first makes get(0) the feedback item's own entry.
			ShadowLog.clear();
			shadowOf(screen).clickMenuItem(R.id.m_suggest);
			// The feedback item can be seen here only through its MobclickAgent log entry.
			assertTrue(ShadowLog.getLogsForTag("MobclickAgent").get(0).msg.startsWith("openFeedbackActivity"));
			shadowOf(screen).clickMenuItem(R.id.m_exit);
			assertEquals(screen.getString(R.string.alert_exit_message),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The positive button's handler posts its work, so the looper is idled before the exit
			// intent is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent exit = started(screen);
			// Exit is an intent carrying ActivityHelper.APP_EXIT under "flag", and the screen also
			// finishes itself.
			assertEquals(ActivityHelper.APP_EXIT, exit.getIntExtra("flag", 0));
			assertTrue(screen.isFinishing());
		}

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, runSplash()).setup().get();
		// Back on the home screen brings up the same exit confirmation as the exit menu item.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent exit = started(home);
		HomeActivity closing = Robolectric.buildActivity(HomeActivity.class, exit).setup().get();
		// A home activity built from the exit intent finishes at once, which is how the flag
		// closes the app.
		assertTrue(closing.isFinishing());
	}
}
