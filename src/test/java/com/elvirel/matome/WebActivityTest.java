/*
 * Robolectric tests for WebActivity, a WebView article viewer. They drive the page through the
 * WebViewClient and WebChromeClient captured by ShadowWebView, calling onPageStarted,
 * onPageFinished and the custom-view callbacks directly instead of loading anything over the
 * network. The tests check the loaded URL, the title and the JavaScript preference, and the
 * options menu chosen by item id. They also check which URLs leave the viewer, restoring history
 * across recreation, back-key handling, and full-screen video views. Each test opens its own
 * activity, so no test relies on state left by another.
 */
package com.elvirel.matome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class WebActivityTest extends FeedTestBase {
	private static final String ARTICLE = "http://neko.example/archives/101.html";

	/**
	 * The cast holds only while R.id.webExternal names a WebView in the activity's layout.
	 */
	private static WebView webView(WebActivity activity) {
		return (WebView) activity.findViewById(R.id.webExternal);
	}

	@Test
	public void loadsTheArticleWithJavaScriptPerSetting() {
		WebActivity activity = openArticle();
		WebView web = webView(activity);
		assertEquals(ARTICLE, shadowOf(web).getLastLoadedUrl());
		// Before any page finishes, the title is the one the activity was opened with;
		// onPageFinished then replaces it with the WebView's own title.
		assertEquals("猫の動画まとめ 2015年春", activity.getTitle().toString());
		// The "hs" preference has not been set yet in this test, and in that state JavaScript
		// stays off; storing false for "hs" turns it on.
		assertFalse(web.getSettings().getJavaScriptEnabled());
		shadowOf(web).getWebViewClient().onPageFinished(web, ARTICLE);
		assertEquals(web.getTitle(), activity.getTitle().toString());

		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("hs", false).commit();
		// The setting is applied when an activity is created, so a second activity is opened to
		// observe the change.
		assertTrue(webView(openArticle()).getSettings().getJavaScriptEnabled());
	}

	@Test
	public void menuReloadsStopsOpensSavesAndShares() {
		WebActivity activity = openArticle();
		WebView web = webView(activity);
		ShadowWebView shadow = shadowOf(web);
		WebViewClient client = shadow.getWebViewClient();
		// getItem takes a position in the menu, while clickMenuItem takes an item id, so index 1
		// and id 3 can refer to the same reload/stop entry.
		Menu menu = shadowOf(activity).getOptionsMenu();
		// While a page is loading, the item reads 停止 and clicking it must not reload; after
		// onPageFinished it reads 再読み込み and one click reloads once.
		client.onPageStarted(web, ARTICLE, null);
		assertEquals("停止", menu.getItem(1).getTitle());
		shadowOf(activity).clickMenuItem(3);
		assertEquals(0, shadow.getReloadInvocations());
		client.onPageFinished(web, ARTICLE);
		assertEquals("再読み込み", menu.getItem(1).getTitle());
		shadowOf(activity).clickMenuItem(3);
		assertEquals(1, shadow.getReloadInvocations());
		shadowOf(activity).clickMenuItem(10);

		// Id 9 hands the current article URL to another app with ACTION_VIEW.
		shadowOf(activity).clickMenuItem(9);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(ARTICLE, view.getDataString());

		// Id 5 saves a bookmark: a toast confirms it, and the first row of bookmarklist holds the
		// page title and the URL.
		shadowOf(activity).clickMenuItem(5);
		assertEquals("お気に入りに登録しました", ShadowToast.getTextOfLatestToast());
		try (Cursor cursor = new DatabaseHelper(activity).getReadableDatabase().rawQuery("select title, url from bookmarklist", null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals(web.getTitle(), cursor.getString(0));
			assertEquals(ARTICLE, cursor.getString(1));
		}

		// Id 8 shares "title URL #まとめx3", followed by a short link while "share" is at its
		// default; after "share" is stored as false, the short link is dropped.
		shadowOf(activity).clickMenuItem(8);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(web.getTitle() + " " + ARTICLE + " #まとめx3 http://bit.ly/1pVy1Pi", share.getStringExtra(Intent.EXTRA_TEXT));
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("share", false).commit();
		shadowOf(activity).clickMenuItem(8);
		assertEquals(web.getTitle() + " " + ARTICLE + " #まとめx3", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// This activity gets only the url extra, so its shared text starts with the URL and has no
		// title in front.
		Intent untitled = new Intent().putExtra("url", ARTICLE);
		WebActivity other = Robolectric.buildActivity(WebActivity.class, untitled).setup().get();
		shadowOf(other).clickMenuItem(8);
		assertEquals(ARTICLE + " #まとめx3", shadowOf(other).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// Id 2 and the home (up) item both finish their activity.
		shadowOf(activity).clickMenuItem(2);
		assertTrue(activity.isFinishing());
		shadowOf(other).clickMenuItem(android.R.id.home);
		assertTrue(other.isFinishing());
	}

	@Test
	public void imageLinksAndListedHostsLeaveTheViewer() {
		WebActivity activity = openArticle();
		WebView web = webView(activity);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The image URL ends in upper-case .JPG, which shows that the extension match ignores
		// case; such pages open in ImageActivity with the URL as the "url" extra.
		client.onPageStarted(web, "http://neko.example/img/Cat.JPG", null);
		Intent image = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
		assertEquals("http://neko.example/img/Cat.JPG", image.getStringExtra("url"));
		// A YouTube watch URL is passed on through ACTION_VIEW instead of staying in the viewer.
		client.onPageStarted(web, "https://www.youtube.com/watch?v=1", null);
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("https://www.youtube.com/watch?v=1", video.getDataString());
	}

	@Test
	public void rotationKeepsThePageTheUserFollowed() {
		ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", ARTICLE)).setup();
		// The second history entry is the one the user reached last; after recreate, the new
		// activity loads it rather than the URL from the intent.
		shadowOf(webView(controller.get())).pushEntryToHistory(ARTICLE);
		shadowOf(webView(controller.get())).pushEntryToHistory("http://neko.example/archives/100.html");
		controller.recreate();
		assertEquals("http://neko.example/archives/100.html", shadowOf(webView(controller.get())).getLastLoadedUrl());
	}

	@Test
	public void backGoesBackInHistoryThenCloses() {
		WebActivity activity = openArticle();
		ShadowWebView shadow = shadowOf(webView(activity));
		// While the WebView can go back, the back key is consumed, goBack runs once and the
		// activity stays open; once it cannot, back finishes the activity.
		shadow.setCanGoBack(true);
		assertTrue(key(activity, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		shadow.setCanGoBack(false);
		key(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	/** Shows a full-screen view holding a focused child, as a video player does. */
	private static FrameLayout showFullScreen(WebActivity activity, WebChromeClient chrome, boolean[] hidden) {
		FrameLayout container = new FrameLayout(activity);
		View video = new View(activity);
		video.setFocusableInTouchMode(true);
		container.addView(video);
		video.requestFocus();
		// The lambda is the CustomViewCallback; it sets hidden[0], so a test can tell whether the
		// activity told the page that the view was hidden. A one-element array is used because a
		// lambda can only capture effectively final locals.
		chrome.onShowCustomView(container, () -> hidden[0] = true);
		return container;
	}

	@Test
	public void fullScreenViewIsShownAndTornDown() {
		WebActivity activity = openArticle();
		WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		boolean[] hidden = { false };
		// Showing a custom view puts the container first in the content frame.
		assertSame(showFullScreen(activity, chrome, hidden), content.getChildAt(0));
		// Back while full screen is consumed: it calls the callback, puts L2 back first and
		// visible, and does not finish the activity.
		assertTrue(key(activity, KeyEvent.KEYCODE_BACK));
		assertTrue(hidden[0]);
		assertSame(activity.findViewById(R.id.L2), content.getChildAt(0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.L2).getVisibility());
		assertFalse(activity.isFinishing());

		// The second pass ends full screen from the page side through onHideCustomView, which must
		// restore L2 the same way; after that, back finishes the activity because no custom view
		// is left.
		hidden[0] = false;
		showFullScreen(activity, chrome, hidden);
		chrome.onHideCustomView();
		assertTrue(hidden[0]);
		assertSame(activity.findViewById(R.id.L2), content.getChildAt(0));
		key(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}
}
