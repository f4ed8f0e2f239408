/*
 * Finds the launcher activity through the package manager rather than naming it, and starts it
 * with the feed server running. It then lets the queued feed tasks finish and prints each tab's
 * title followed by the text of its rows with non-null items.
 */
package com.elvirel.matome;

import android.app.Activity;
import android.app.ActionBar;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start as its host gives it: launches the manifest's MAIN/LAUNCHER activity with the
 * feed stand-in answering, waits for the feeds and prints each tab's rows.
 * Run: mvn -B -q test -Dtest=MatomeStart
 */
public class MatomeStart extends FeedTestBase {
	/**
	 * Indexed by tab position, so it needs one id per action bar tab, in tab order.
	 */
	private static final int[] LISTS = { R.id.listNew, R.id.listNinki, R.id.listKeyword, R.id.listLink };

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.elvirel.matome");
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		settle();
		ActionBar bar = activity.getActionBar();
		for (int tab = 0; tab < bar.getTabCount(); tab++) {
			System.out.println("== " + bar.getTabAt(tab).getText());
			AbsListView list = (AbsListView) activity.findViewById(LISTS[tab]);
			ListAdapter adapter = list.getAdapter();
			for (int row = 0; row < adapter.getCount(); row++) {
				// Rows whose adapter item is null are not printed.
				if (adapter.getItem(row) != null) {
					System.out.println("  " + text(adapter.getView(row, null, list)));
				}
			}
		}
	}

	/**
	 * Walks the view tree depth first: a TextView gives its text, and any other view is treated as
	 * a ViewGroup whose children's texts are joined with " | ". For example, a title and a date
	 * TextView give "title | date".
	 */
	private static String text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			line.append(i > 0 ? " | " : "").append(text(((ViewGroup) view).getChildAt(i)));
		}
		return line.toString();
	}
}
