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
	public void fetchesThePageAndOpensItWhileTheSettingIsOn() {
		MatomeActivity activity = launch();
		new DownloadTask(activity).execute(ARTICLE);
		settle();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(ARTICLE, web.getStringExtra("url"));
		assertTrue(web.getStringExtra("html").contains("<title>猫が箱から出てこない</title>"));

		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("checkbox_key", false).commit();
		new DownloadTask(activity).execute(ARTICLE);
		settle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
