package com.elvirel.matome;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends FeedTestBase {

	@Test
	public void showsFourTabsTiedToThePager() {
		MatomeActivity activity = Robolectric.buildActivity(MatomeActivity.class).setup().get();
		settle();
		ActionBar bar = activity.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals(4, bar.getTabCount());
		String[] titles = { "新着", "人気", "検索", "リンク" };
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], bar.getTabAt(i).getText());
		}
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		bar.selectTab(bar.getTabAt(2));
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(3);
		assertEquals(3, bar.getSelectedNavigationIndex());
	}
}
