/*
 * Tests HttpRequestThread against the MallServer. Each reply arrives as a Message on a main-looper
 * handler and is copied into replies, and request waits for the next one. The cache test relies on
 * app.apiCache keeping a reply for the one second set by setCacheExpireTime.
 */
package com.cydaren.mall.util;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cydaren.mall.ApiUrl;
import com.cydaren.mall.MallTestCase;

import org.apache.http.client.methods.HttpPost;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class HttpRequestThreadTest extends MallTestCase {
	private final List<Message> replies = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// The looper recycles a message after it is handled, so a copy is kept.
			replies.add(Message.obtain(msg));
		}
	};

	private int request(String url) {
		int before = replies.size();
		// The last argument comes back as arg1 of the reply message.
		HttpRequestThread thread = new HttpRequestThread(app.apiCache, handler, url, 3);
		thread.setCacheExpireTime(1);
		thread.start();
		waitFor(() -> replies.size() > before);
		return replies.get(before).what;
	}

	@Test
	public void aCachedReplyIsServedUntilItExpires() throws Exception {
		String url = ApiUrl.API_LIST.replace("/apilist", "/api/GET_BRANDS");
		assertEquals(HttpRequestThread.WHAT_HTTP_RESPONSE_200, request(url));
		server.stop();
		// With the server stopped, this 200 can only come from the cache.
		assertEquals(HttpRequestThread.WHAT_HTTP_RESPONSE_200, request(url));
		assertEquals(3, replies.get(1).arg1);
		Thread.sleep(2100);
		// After 2.1 s the one-second entry has expired, so the stopped server now gives a network
		// error.
		assertEquals(HttpRequestThread.WHAT_NETWORK_ERROR, request(url));
		// Restarting lets the @After stop run against a started server.
		server.start();
	}

	@Test
	public void aPostWithAnExpiryIsAnsweredAndFailuresWithoutAHandlerEndQuietly() throws Exception {
		String url = ApiUrl.API_LIST.replace("/apilist", "/api/GET_BRANDS");
		HttpRequestThread post = new HttpRequestThread(handler, new HttpPost(url), 3);
		post.setCacheExpireTime(1);
		post.start();
		waitFor(() -> !replies.isEmpty());
		assertEquals(HttpRequestThread.WHAT_HTTP_RESPONSE_200, replies.get(0).what);

		List<Throwable> crashes = new ArrayList<Throwable>();
		// With no handler, neither a missing path nor a stopped server may throw; the collector
		// gathers any uncaught exception, and join waits for the thread to end.
		runWithoutHandler(url.replace("/api/", "/missing/"), crashes);
		server.stop();
		runWithoutHandler(url, crashes);
		server.start();
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	private static void runWithoutHandler(String url, List<Throwable> crashes) throws InterruptedException {
		HttpRequestThread thread = new HttpRequestThread(null, new HttpPost(url));
		thread.setUncaughtExceptionHandler((t, e) -> crashes.add(e));
		thread.start();
		thread.join();
	}
}
