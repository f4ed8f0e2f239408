/*
 * Covers the main menu and the settings screen it leads to. That screen holds each key in KEYS,
 * stores choices and returns to MatomeActivity by back or home. The file also checks how
 * theme_color and charsize change the lists, reload, the two link items, and the exit question on
 * back. Preferences live in the application's default SharedPreferences, so a value set in one
 * activity is read by the next launch().
 */
package com.elvirel.matome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainMenuTest extends FeedTestBase {
	private static final String[] KEYS = { "theme_color", "charsize", "longclick", "enddialogk", "hs", "share",
			"checkbox_rotate", "checkbox_key" };

	private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Gives the colour of a plain colour background and 0 for any other background or none, so 0
	 * means the list has no solid colour.
	 */
	private static int background(ListView list) {
		return list.getBackground() instanceof ColorDrawable ? ((ColorDrawable) list.getBackground()).getColor() : 0;
	}

	@Test
	public void settingsListEveryKeyStoreChoicesAndReturn() {
		MatomeActivity main = launch();
		// Menu item 7 finishes MatomeActivity as it starts the settings screen.
		shadowOf(main).clickMenuItem(7);
		assertTrue(main.isFinishing());
		Intent intent = shadowOf(main).getNextStartedActivity();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		for (String key : KEYS) {
			assertNotNull(key, settings.getPreferenceScreen().findPreference(key));
		}
		((ListPreference) settings.getPreferenceScreen().findPreference("theme_color")).setValue("hd");
		((ListPreference) settings.getPreferenceScreen().findPreference("charsize")).setValue("lll");
		assertEquals("hd", sp.getString("theme_color", null));
		// Back on the settings screen finishes it and starts MatomeActivity again rather than only
		// closing.
		key(settings, KeyEvent.KEYCODE_BACK);
		assertTrue(settings.isFinishing());
		assertEquals(MatomeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// A fresh launch reads the stored choices: "hd" gives a black list background and "lll" a
		// title text size of 22.
		ListView list = (ListView) launch().findViewById(R.id.listNew);
		assertEquals(0xFF000000, background(list));
		TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_title);
		assertEquals(22f, title.getTextSize(), 0.01f);

		// Built without an intent, the settings screen returns through the home item in the same
		// way.
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
		assertEquals(MatomeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void themesPickTheActivityThemeAndLightOrDarkLayouts() {
		// An unrecognised value such as "unknown" gets the same black background as hd and dd.
		String[] dark = { "hd", "dd", "unknown" };
		for (String theme : dark) {
			sp.edit().putString("theme_color", theme).commit();
			assertEquals(theme, 0xFF000000, background((ListView) launch().findViewById(R.id.listNinki)));
		}
		sp.edit().putString("theme_color", "hlp").commit();
		MatomeActivity pink = launch();
		// "hlp" leaves the list without a solid colour and gives the action bar the PinkActionBar
		// style.
		assertEquals(0, background((ListView) pink.findViewById(R.id.listNinki)));
		TypedArray bar = pink.getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarStyle });
		assertEquals(R.style.PinkActionBar, bar.getResourceId(0, 0));
	}

	@Test
	public void reloadRebuildsTheTabsFromTheFeeds() throws Exception {
		MatomeActivity main = launch();
		// After menu item 3 reloads, the added article is expected at row 0 of both the new and
		// the popular tab.
		addArticle("2015-03-08T07:00:00Z", "いぬログ", 999, "http://inu.example/entry/9.html", "犬の新着記事");
		shadowOf(main).clickMenuItem(3);
		settle();
		ListView news = (ListView) main.findViewById(R.id.listNew);
		assertEquals("犬の新着記事", ((Item) news.getItemAtPosition(0)).getTitle());
		ListView popular = (ListView) main.findViewById(R.id.listNinki);
		assertEquals("犬の新着記事", ((Item) popular.getItemAtPosition(0)).getTitle());
	}

	@Test
	public void privacyPolicyAndReviewOpenTheirLinks() {
		MatomeActivity main = launch();
		// Menu items 8 and 9 each start an activity for a fixed link.
		shadowOf(main).clickMenuItem(8);
		assertEquals("https://matome-server.example/", shadowOf(main).getNextStartedActivity().getDataString());
		shadowOf(main).clickMenuItem(9);
		Intent review = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals("http://bit.ly/1pVy1Pi", review.getDataString());
	}

	@Test
	public void backAsksBeforeClosingWhileTheSettingIsOn() {
		// jsUpdate3 keeps the first-run notice away, so the latest dialog is the exit question.
		sp.edit().putBoolean("jsUpdate3", true).commit();
		MatomeActivity main = launch();
		// Back returns true and only asks; the negative button leaves the activity running and the
		// positive one finishes it.
		assertTrue(key(main, KeyEvent.KEYCODE_BACK));
		assertEquals("アプリを終了しますか？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		key(main, KeyEvent.KEYCODE_BACK);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());

		// With enddialogk false, back finishes at once and no dialog is created.
		sp.edit().putBoolean("enddialogk", false).commit();
		ShadowAlertDialog.reset();
		main = launch();
		key(main, KeyEvent.KEYCODE_BACK);
		assertTrue(main.isFinishing());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
