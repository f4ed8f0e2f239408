/*
 * Supplies a ViewPager with four fixed pages, mapping positions 0 to 3 to new fragment instances
 * and Japanese tab titles.
 */
package com.elvirel.matome;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

	public ViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {

		Fragment ret = null;
		// A position outside 0 to 3 yields null.
		switch (position) {
		case 0:
			ret = new FragmentNew();
			break;
		case 1:
			ret = new FragmentNinki();
			break;
		case 2:
			ret = new FragmentKeyword();
			break;
		case 3:
			ret = new FragmentLink();
			break;
		}
		return ret;
	}

	// キャッシュせず毎回フラグメントを作り直す
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes notifyDataSetChanged treat every page as removed, so the pager asks
		// getItem again.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		// Must match the cases handled in getItem and getPageTitle.
		return 4;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
		case 0:
			return "新着";
		case 1:
			return "人気";
		case 2:
			return "検索";
		case 3:
			return "リンク";
		}
		return null;
	}

}
