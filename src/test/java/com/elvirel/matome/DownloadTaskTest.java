/*
 * Checks that DownloadTask fetches an article page from the local feed server and starts
 * WebActivity with the page's url and html. It also checks that the task starts nothing once the
 * checkbox_key preference is false.
 */
package com.elvirel.matome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;

public class DownloadTaskTest extends FeedTestBase {
	private static final String ARTICLE = "http://neko.example/archives/100.html";

	@Test
	public void fetchesThePageAndOpensItWhileTheSettingIsOn() throws Exception {
		MatomeActivity activity = launch();
		// execute only queues the task on the paused executor; settle() runs it and then its
		// main-thread result, so the intent exists only after that call.
		new DownloadTask(activity).execute(ARTICLE);
		settle();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(ARTICLE, web.getStringExtra("url"));
		assertTrue(web.getStringExtra("html").contains("<title>猫が箱から出てこない</title>"));
		// The title is "x" plus 400 repeats of one character, 401 characters in all, so the
		// assertion shows that a long title reaches the html whole.
		String title = "x" + "猫".repeat(400);
		addArticle("2015-03-08T00:00:00Z", "ねこ速報", 1, "http://neko.example/archives/200.html", title);
		new DownloadTask(activity).execute("http://neko.example/archives/200.html");
		settle();
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("html").contains("<title>" + title + "</title>"));

		// commit() writes synchronously, so the next task already reads false.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("checkbox_key", false).commit();
		new DownloadTask(activity).execute(ARTICLE);
		settle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
