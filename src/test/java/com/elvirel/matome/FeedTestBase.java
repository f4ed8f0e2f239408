package com.elvirel.matome;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import feeds.FeedServer;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the feed stand-in for a test class, points the app's http requests at it through the
 * proxy settings, and runs the app's AsyncTasks on demand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FeedTestBase {
	protected static FeedServer feeds;
	private PausedExecutorService executor;

	@BeforeClass
	public static void startFeeds() throws IOException {
		feeds = FeedServer.start(0, "stubs/feeds/articles.txt");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(feeds.port()));
	}

	@AfterClass
	public static void stopFeeds() {
		feeds.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Before
	public void pauseTasks() {
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	/** Runs every queued background task and main-thread message until none is left. */
	protected void settle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.runAll() > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
