/*
 * Runs free-word searches from main menu item 4 into SearchActivity. It checks that results hold
 * titles with every word, page until a page comes back empty, open in WebActivity on tap, and gain
 * newer items at the top on reload.
 */
package com.elvirel.matome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchTest extends FeedTestBase {

	/** Types words into the main menu's free-word search and opens the search screen it starts. */
	private ListView search(String words) {
		MatomeActivity main = launch();
		shadowOf(main).clickMenuItem(4);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(words);
		press(AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(main).getNextStartedActivity();
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		settle();
		return (ListView) activity.findViewById(R.id.listSearch);
	}

	private static String title(ListView list, int position) {
		return ((Item) list.getItemAtPosition(position)).getTitle().toString();
	}

	@Test
	public void emptyFieldStartsNothing() {
		MatomeActivity main = launch();
		shadowOf(main).clickMenuItem(4);
		// Pressing the positive button with the field left empty starts no activity.
		press(AlertDialog.BUTTON_POSITIVE);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void findsTitlesHoldingEveryWordAndOpensThem() {
		ListView list = search("猫 動画");
		// Only the two titles holding both 猫 and 動画 match; the count leaves out the footer row.
		assertEquals(2, list.getCount() - 1);
		assertEquals("猫の動画まとめ 2015年春", title(list, 0));
		assertEquals("犬と猫が仲良く昼寝する動画", title(list, 1));
		tap(list, 1);
		SearchActivity activity = (SearchActivity) list.getContext();
		assertEquals("http://inu.example/entry/6.html", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void pagesUntilAnEmptyPage() {
		ListView list = search("まとめ");
		assertEquals(5, list.getCount() - 1);
		// The scroll loads the next page, taking 5 items to 8. The footer click that follows gets
		// nothing new, so the count stays 8, and the footer still reads もっと読む after another
		// scroll.
		scrollToEnd(list);
		settle();
		assertEquals(8, list.getCount() - 1);
		assertEquals("家で作るラーメンまとめ", title(list, 7));
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		settle();
		assertEquals(8, list.getCount() - 1);
		TextView footer = (TextView) list.getRootView().findViewById(R.id.fotterText);
		scrollToEnd(list);
		assertEquals("もっと読む", footer.getText().toString());
	}

	@Test
	public void reloadPutsNewerItemsOnTop() throws Exception {
		ListView list = search("猫 動画");
		addArticle("2015-03-08T12:00:00Z", "ねこ速報", 3, "http://neko.example/archives/102.html", "猫の新しい動画");
		// Menu item 3 reloads the search and puts the added article above the earlier results.
		shadowOf((SearchActivity) list.getContext()).clickMenuItem(3);
		settle();
		assertEquals(3, list.getCount() - 1);
		assertEquals("猫の新しい動画", title(list, 0));
		assertEquals("猫の動画まとめ 2015年春", title(list, 1));
	}
}
