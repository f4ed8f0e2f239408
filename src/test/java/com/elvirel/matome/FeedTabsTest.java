/*
 * Runs the four tab lists of MatomeActivity against the local feed server. It checks the new tab's
 * rows, footer paging and article or ad taps, and per-row dates including malformed ones. It also
 * checks the popular tab's user ranking and refresh, and the keyword and link grids. Articles
 * added with addArticle before a launch or page request show up in what the app fetches next, and
 * lists ending in a footer are counted as getCount() - 1.
 */
package com.elvirel.matome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import feeds.FeedServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FeedTabsTest extends FeedTestBase {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Item item(AbsListView list, int position) {
		return (Item) list.getItemAtPosition(position);
	}

	@Test
	public void newTabShowsRowsPagesOlderItemsAndOpensArticles() throws Exception {
		// charsize "lll" is checked below through the footer text's size of 22.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("charsize", "lll").commit();
		MatomeActivity activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.listNew);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("猫の動画まとめ 2015年春", text(row, R.id.item_title));
		assertEquals("2015/3/7 9:05", text(row, R.id.item_date));
		assertEquals("ねこ速報", text(row, R.id.item_site));
		// The new tab ends in a footer row, so one page of PAGE_SIZE items plus that footer makes
		// up the whole count.
		assertEquals(FeedServer.PAGE_SIZE, list.getCount() - 1);

		// A newer article shifts the pages by one: page 1 then starts with the last row shown.
		addArticle("2015-03-07T10:00:00Z", "いぬログ", 5, "http://inu.example/entry/8.html", "犬の新しい記事");
		TextView footerText = (TextView) activity.findViewById(R.id.fotterText);
		// Clicking the footer view asks for the next page; the size assertion runs before
		// settle(), while that request is still queued.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		assertEquals(22f, footerText.getTextSize(), 0.01f);
		settle();
		assertEquals(9, list.getCount() - 1);
		assertEquals("犬と猫が仲良く昼寝する動画", item(list, 5).getTitle());
		assertEquals("もっと読む", footerText.getText().toString());
		// scrollToEnd fires the scroll listener with the last row in view, which loads the
		// following page and takes the item count from 9 to 13.
		scrollToEnd(list);
		settle();
		assertEquals(13, list.getCount() - 1);

		tap(list, 1);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://inu.example/entry/7.html", web.getStringExtra("url"));
		assertEquals("犬の散歩で見つけた桜", web.getStringExtra("TITLE"));
		// Opening an article through a tap also marks its Item as read.
		assertTrue(item(list, 1).getReadState());

		// Row 4 holds an adservice link, which goes out as ACTION_VIEW carrying the link itself
		// rather than opening WebActivity.
		tap(list, 4);
		Intent ad = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, ad.getAction());
		assertEquals("http://adservice223.example/click?id=9", ad.getDataString());
	}

	@Test
	public void newTabRowsShowOnlyTheirOwnDateAndABadDateDropsOnlyItsItem() throws Exception {
		// Both dates leave out the seconds that the other added articles carry.
		addArticle("2015-03-07T08:20Z", "いぬログ", 5, "http://inu.example/entry/90.html", "日付の崩れた記事");
		addArticle("2015-03-06T22:00Z", "いぬログ", 5, "http://inu.example/entry/91.html", "次の崩れた記事");
		MatomeActivity activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.listNew);
		View row = list.getAdapter().getView(0, null, list);
		// Row 2 is built into the view already used for row 0. An empty date therefore shows that
		// each row sets its own date and keeps none from the reused view.
		assertEquals("", text(list.getAdapter().getView(2, row, list), R.id.item_date));
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		settle();
		assertEquals(9, list.getCount() - 1);
		assertEquals("深夜のラーメンは正義", item(list, 8).getTitle());
	}

	@Test
	public void popularTabDatesAndAnUpdateAtPositionZero() throws Exception {
		// Hour 25 on 3/31 is expected as "2015/4/1 1:10", one hour past the next midnight, and 999
		// users put this article first in the popular ranking.
		addArticle("2015-03-31T25:10:00Z", "ねこ速報", 999, "http://neko.example/archives/102.html", "深夜の猫");
		addArticle("2015-03-07T08:20Z", "いぬログ", 500, "http://inu.example/entry/90.html", "日付の崩れた記事");
		MatomeActivity activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.listNinki);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("2015/4/1 1:10", text(row, R.id.item_date));
		// An empty date is expected at row 1, as for the seconds-less date in the new tab.
		assertEquals("", text(list.getAdapter().getView(1, row, list), R.id.item_date));

		addArticle("2015-04-02T00:00:00Z", "ねこ速報", 1, "http://neko.example/archives/103.html", "新しい猫");
		// TaskNinki runs directly on the popular adapter and list, with the other arguments at
		// null and zeros, as a refresh from position zero.
		new TaskNinki(activity, (RssListNinkiAdapter) list.getAdapter(), list, null, 0, 0, 0).execute("http://matome-server.example/ninki");
		settle();
		// Here the whole count is compared, with no footer subtracted, and the 1-user article
		// lands at row 0 after this refresh.
		assertEquals(16, list.getCount());
		assertEquals("新しい猫", item(list, 0).getTitle());
	}

	@Test
	public void popularTabRanksByUsers() {
		MatomeActivity activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.listNinki);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("2位", text(row, R.id.item_ranking));
		assertEquals("犬と猫が仲良く昼寝する動画", text(row, R.id.item_title));
		assertEquals("210 users", text(row, R.id.item_users));
		assertEquals("2015/3/6 23:15", text(row, R.id.item_date));
		tap(list, 0);
		assertEquals("http://ramen.example/news/55.html", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void keywordTabOpensASearchForTheKeyword() {
		MatomeActivity activity = launch();
		AbsListView grid = (AbsListView) activity.findViewById(R.id.listKeyword);
		assertEquals("まとめ", item(grid, 0).getTitle());
		assertEquals("猫", item(grid, 1).getTitle());
		// Tapping a keyword tile opens SearchActivity with the tile's title as the keyword extra.
		tap(grid, 1);
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("猫", search.getStringExtra("keyword"));
	}

	@Test
	public void linkTabOpensTheSite() {
		MatomeActivity activity = launch();
		AbsListView grid = (AbsListView) activity.findViewById(R.id.listLink);
		assertEquals(5, grid.getCount());
		tap(grid, 1);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://inu.example/", web.getStringExtra("url"));
		// Tile 3 opens outside the app as ACTION_VIEW, unlike tile 1, which opens in WebActivity.
		tap(grid, 3);
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void failedConnectionToastsOnEmptyTabs() {
		// Stopping the server before launch makes the fetches fail; the new list then holds only
		// its footer, hence a count of 1.
		feeds.stop();
		MatomeActivity activity = launch();
		assertTrue(ShadowToast.showedToast("接続できませんでした"));
		assertEquals(1, ((ListView) activity.findViewById(R.id.listNew)).getCount());
	}
}
