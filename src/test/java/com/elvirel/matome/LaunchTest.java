/*
 * Covers what MatomeActivity does at start: four action bar tabs kept in step with the ViewPager,
 * a first-run notice repeated until accepted, and share or review prompts driven by the count,
 * created and review preferences. Each launch() builds a new activity on the same preferences, so
 * values written by one launch are seen by the next.
 */
package com.elvirel.matome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LaunchTest extends FeedTestBase {

	private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void showsFourTabsTiedToThePager() {
		MatomeActivity activity = launch();
		ActionBar bar = activity.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		String[] titles = { "新着", "人気", "検索", "リンク" };
		assertEquals(4, bar.getTabCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], bar.getTabAt(i).getText());
		}
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Selecting a tab moves the pager, and moving the pager selects the tab, so both
		// directions are checked.
		bar.selectTab(bar.getTabAt(2));
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(3);
		assertEquals(3, bar.getSelectedNavigationIndex());
	}

	@Test
	public void firstRunNoticeReturnsUntilOk() {
		launch();
		assertEquals("高速表示の設定", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.reset();
		launch();
		// Pressing OK on the notice stores jsUpdate3 true, after which no launch shows the notice
		// again.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(sp.getBoolean("jsUpdate3", false));
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void usagePromptsShareOrAskForAReview() {
		// jsUpdate3 skips the first-run notice. With count at 50, the launch raises count to 51
		// and shows a prompt whose positive button starts an ACTION_SEND share.
		sp.edit().putBoolean("jsUpdate3", true).putBoolean("review", true).putInt("count", 50).commit();
		MatomeActivity activity = launch();
		press(AlertDialog.BUTTON_POSITIVE);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://bit.ly/1pVy1Pi"));
		assertEquals(51, sp.getInt("count", 0));

		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With review false and count at 150, the positive button opens a link with ACTION_VIEW
		// and stores review true.
		sp.edit().putBoolean("review", false).putInt("created", 1).putInt("count", 150).commit();
		activity = launch();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(sp.getBoolean("review", false));
	}

	@Test
	public void reviewPromptFromTheFifteenthLaunchUntilOk() {
		// created 14 becomes 15 on the next launch, which still shows no prompt; review stays
		// false until a later prompt's positive button is pressed.
		sp.edit().putBoolean("jsUpdate3", true).putInt("created", 14).commit();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(15, sp.getInt("created", 0));
		launch();
		launch();
		assertFalse(sp.getBoolean("review", false));
		MatomeActivity activity = launch();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://bit.ly/1pVy1Pi", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(sp.getBoolean("review", true));
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
