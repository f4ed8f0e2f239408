/*
 * Tests favourites from end to end: long presses on the new, popular and search lists write rows
 * to the bookmarklist table. FavoriteActivity, reached through main menu item 5, lists those rows
 * newest first, opens them, deletes them after a dialog and closes once none remain. saved() reads
 * the table straight from the database, so each assertion checks what was stored rather than what
 * the list shows.
 */
package com.elvirel.matome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FavoritesTest extends FeedTestBase {

	private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private final SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();

	/**
	 * Rows come back in _id order, each as the title and url joined by one space.
	 */
	private List<String> saved() {
		List<String> rows = new ArrayList<String>();
		try (Cursor cursor = db.rawQuery("select title, url from bookmarklist order by _id", null)) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getString(0) + " " + cursor.getString(1));
			}
		}
		return rows;
	}

	/**
	 * Calls the long-click listener directly, using the same number as both child index and
	 * adapter position. It is only right while the list shows its first row at the top.
	 */
	private static void longPress(AdapterView<?> list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
	}

	/** Opens favourites from the main menu. */
	private FavoriteActivity openFavorites() {
		MatomeActivity main = launch();
		// Menu item id 5 starts FavoriteActivity; building that activity from the captured intent
		// keeps whatever the menu put on it.
		shadowOf(main).clickMenuItem(5);
		Intent intent = shadowOf(main).getNextStartedActivity();
		FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class, intent).setup().get();
		settle();
		return activity;
	}

	@Test
	public void longPressSavesRowsOfNewPopularAndSearch() {
		MatomeActivity main = launch();
		longPress((ListView) main.findViewById(R.id.listNew), 0);
		assertEquals("お気に入りに登録しました", ShadowToast.getTextOfLatestToast());
		longPress((ListView) main.findViewById(R.id.listNinki), 0);
		Intent intent = new Intent().putExtra("keyword", "犬");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		settle();
		longPress((ListView) search.findViewById(R.id.listSearch), 1);
		assertEquals(List.of("猫の動画まとめ 2015年春 http://neko.example/archives/101.html",
				"ラーメン屋の行列まとめ http://ramen.example/news/55.html",
				"犬と猫が仲良く昼寝する動画 http://inu.example/entry/6.html"), saved());

		// With longclick false, a fresh launch must ignore the long press, so the table keeps the
		// three rows saved above.
		sp.edit().putBoolean("longclick", false).commit();
		main = launch();
		longPress((ListView) main.findViewById(R.id.listNew), 1);
		assertEquals(3, saved().size());
	}

	@Test
	public void noFavoritesToastsAndCloses() {
		FavoriteActivity activity = openFavorites();
		assertEquals("お気に入りが登録されていません", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void listsNewestFirstOpensAndDeletes() {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		helper.insert(db, "古い記事", "http://neko.example/archives/99.html");
		helper.insert(db, "広告", "http://adservice223.example/click?id=9");
		helper.insert(db, "新しい記事", "http://neko.example/archives/101.html");
		FavoriteActivity activity = openFavorites();
		ListView list = (ListView) activity.findViewById(R.id.listFavorite);
		assertEquals("新しい記事", list.getItemAtPosition(0));
		tap(list, 0);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals("新しい記事", web.getStringExtra("TITLE"));
		assertEquals("http://neko.example/archives/101.html", web.getStringExtra("url"));
		tap(list, 1);
		// Row 1 holds the adservice link, which leaves the app as an ACTION_VIEW intent instead of
		// opening WebActivity.
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

		longPress(list, 1);
		assertEquals("削除", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Deleting row 1 removes that link; the table keeps the other two in insertion order, and
		// the list shrinks to two with 古い記事 now at row 1.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("古い記事 http://neko.example/archives/99.html", "新しい記事 http://neko.example/archives/101.html"), saved());
		assertEquals(2, list.getCount());
		tap(list, 1);
		assertEquals("古い記事", shadowOf(activity).getNextStartedActivity().getStringExtra("TITLE"));

		longPress(list, 0);
		// The negative button keeps the row; the two positive presses after it empty the table,
		// and an empty favourites screen finishes itself.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, saved().size());
		longPress(list, 0);
		press(AlertDialog.BUTTON_POSITIVE);
		longPress(list, 0);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(saved().isEmpty());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void warnsOverThreeHundredUntilToldNotTo() {
		// jsUpdate3 true keeps the first-run notice away, so the only dialog that can appear is
		// the over-300 warning.
		sp.edit().putBoolean("jsUpdate3", true).commit();
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 300; i++) {
			helper.insert(db, "記事" + i, "http://neko.example/archives/" + i + ".html");
		}
		openFavorites();
		// Exactly 300 rows give no warning; the 301st row, added next, makes the warning appear.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		helper.insert(db, "記事300", "http://neko.example/archives/300.html");
		openFavorites();
		assertEquals("注意：お気に入りが300件を超えました", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The negative button turns the warning off, so reopening with 301 rows shows no dialog;
		// reset() clears the last dialog so that assertNull sees only new ones.
		press(AlertDialog.BUTTON_NEGATIVE);
		ShadowAlertDialog.reset();
		openFavorites();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void hintMenuMenuKeyAndRotationSetting() {
		new DatabaseHelper(RuntimeEnvironment.getApplication()).insert(db, "記事", "http://neko.example/archives/1.html");
		FavoriteActivity activity = openFavorites();
		shadowOf(activity).clickMenuItem(2);
		assertEquals("長押しでお気に入りを削除できます", ShadowToast.getTextOfLatestToast());
		key(activity, KeyEvent.KEYCODE_MENU);
		assertEquals("ヒント：長押しでお気に入りを削除できます", ShadowToast.getTextOfLatestToast());
		// The default rotate setting leaves orientation unspecified; checkbox_rotate false locks a
		// newly opened favourites screen to portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

		sp.edit().putBoolean("checkbox_rotate", false).commit();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, openFavorites().getRequestedOrientation());
	}
}
