package com.elvirel.matome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.ListView;

import feeds.FeedServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the feed stand-in on a copy of its data for each test, points the app's http requests at
 * it through the proxy settings, and runs the app's AsyncTasks on demand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FeedTestBase {
	protected FeedServer feeds;
	private Path data;
	private PausedExecutorService executor;

	@Before
	public void startFeeds() throws IOException {
		Path dir = Files.createTempDirectory("feeds");
		data = Files.copy(Path.of("stubs/feeds/articles.txt"), dir.resolve("articles.txt"));
		Files.copy(Path.of("stubs/feeds/image.png"), dir.resolve("image.png"));
		feeds = FeedServer.start(0, data.toString());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(feeds.port()));
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	@After
	public void stopFeeds() {
		feeds.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Adds an article to the stand-in's data: date, site, users, link, title. */
	protected void addArticle(String date, String site, int users, String link, String title) throws IOException {
		String line = String.join("\t", "article", date, site, String.valueOf(users), link, title) + "\n";
		Files.writeString(data, line, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
	}

	protected MatomeActivity launch() {
		MatomeActivity activity = Robolectric.buildActivity(MatomeActivity.class).setup().get();
		settle();
		return activity;
	}

	/** Opens the first row of the 新着 tab in WebActivity, as a tap does. */
	protected WebActivity openArticle() {
		MatomeActivity main = launch();
		tap((ListView) main.findViewById(R.id.listNew), 0);
		WebActivity activity = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		settle();
		return activity;
	}

	/** Presses a key as the device sends it. */
	protected static boolean key(Activity activity, int code) {
		return activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	/** Presses a button of the dialog shown last. */
	protected void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
	}

	/** Clicks a row of a list or grid as a tap does. */
	protected static void tap(AbsListView list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
	}

	/** Scrolls a list so that its last row shows just above the footer. */
	protected static void scrollToEnd(ListView list) {
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		listener.onScroll(list, 1, list.getCount() - 2, list.getCount());
	}

	/** Runs every queued background task and main-thread message until none is left. */
	protected void settle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.runAll() > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
