/*
 * Shows a paged list of feed items from one fixed URL, and loads more pages when the list is
 * scrolled near its end or its footer is tapped. Each load is a TaskNew run against the shared
 * adapter and list view, and sogoOffset counts the pages requested. A new load starts only when no
 * earlier task is still running. A tap opens an item, and a long press saves its title and link as
 * a favorite in the SQLite database that is opened in onCreateView and closed in onDestroyView.
 */
package com.elvirel.matome;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class FragmentNew extends Fragment {

	// RSS アドレス
     private static final String RSS_FEED_SOGO_URL = "http://matome-server.example/sogo";


	private ListView listViewSogo;

	private ArrayList<Item> itemSogo;

	private RssListNewAdapter adapterSogo;

	private Activity activity;

	private View footer;

	/**
	 * Page counter passed to each TaskNew. The first load from onCreateView uses 0, and each
	 * footer tap or scroll-triggered load adds one before its task starts.
	 */
	private int sogoOffset = 0;

	/**
	 * The most recent load task. While its status is RUNNING, footer taps and scroll events return
	 * early, so only one load runs at a time.
	 */
	private TaskNew taskSogo;

	private View layout;

	private SQLiteDatabase db = null;

	private DatabaseHelper dbHelper;

    /**
     * Text size key from preferences, applied to the footer text. A value of "m", or any other
     * unmatched key, leaves the size as laid out.
     */
    private String charsize = "m";
    private SharedPreferences sp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.activity = getActivity();

        // 設定取得
        sp = PreferenceManager.getDefaultSharedPreferences(activity);
        charsize = sp.getString("charsize", "m");
        // Theme keys hl, hlp, hld and ld pick the light layout; every other value picks the black
        // layout.
        String Theme_color = sp.getString("theme_color", "hl");

        // 白色テーマ用レイアウト
        if (Theme_color.equalsIgnoreCase("hl")
                || Theme_color.equalsIgnoreCase("hlp")
                || Theme_color.equalsIgnoreCase("hld")
                || Theme_color.equalsIgnoreCase("ld")) {
            layout = inflater.inflate(R.layout.news, container, false);
        }
        // 黒色テーマ用レイアウト
        else {
            layout = inflater.inflate(R.layout.news_black, container, false);
        }

		// A failure to open the database is ignored and leaves db null, but the list still loads.
		try {
			this.dbHelper = new DatabaseHelper(activity);
			this.db = this.dbHelper.getWritableDatabase();
		} catch (Exception e) {
		}
		this.listViewSogo = ((ListView) this.layout.findViewById(R.id.listNew));

		// The adapter outlives view re-creation within the same fragment instance, so items
		// already loaded are kept; it is rebuilt with a fresh list only when missing or empty.
		// itemSogo must remain the list the adapter wraps, because the click handlers index into
		// it.
		if (this.adapterSogo == null || this.adapterSogo.getCount() < 1) {
			this.itemSogo = new ArrayList<Item>();
			this.adapterSogo = new RssListNewAdapter(this.activity, this.itemSogo);
		}

		// The footer is inflated with no parent and added as the last row of the list; tapping it
		// loads the next page.
		this.footer = this.activity.getLayoutInflater().inflate(R.layout.list_footer, null);
		this.footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if ((FragmentNew.this.taskSogo != null && FragmentNew.this.taskSogo.getStatus() == AsyncTask.Status.RUNNING)) {
					return;
				}
				TextView textView1 = (TextView) FragmentNew.this.layout.findViewById(R.id.fotterText);

                // 文字サイズ設定
                if (charsize.equalsIgnoreCase("lll")) {
                    textView1.setTextSize(22);
                } else if (charsize.equalsIgnoreCase("ll")) {
                    textView1.setTextSize(20);
                } else if (charsize.equalsIgnoreCase("l")) {
                    textView1.setTextSize(18);
                } else if (charsize.equalsIgnoreCase("s")) {
                    textView1.setTextSize(15);
                } else if (charsize.equalsIgnoreCase("ss")) {
                    textView1.setTextSize(14);
                } else if (charsize.equalsIgnoreCase("sss")) {
                    textView1.setTextSize(13);
                }

                textView1.setText("読み込み中...");
				// The offset is raised before the task is built, so the first footer tap after the
				// initial load requests offset 1.
				FragmentNew.this.sogoOffset += 1;
				FragmentNew.this.taskSogo = new TaskNew(FragmentNew.this.activity, FragmentNew.this.adapterSogo, FragmentNew.this.listViewSogo, null, 0,
						FragmentNew.this.sogoOffset, 1);
				FragmentNew.this.taskSogo.execute(RSS_FEED_SOGO_URL);
			}
		});

		// addFooterView is called before setAdapter, the order that older Android releases
		// require.
		this.listViewSogo.addFooterView(this.footer);
		this.listViewSogo.setAdapter(this.adapterSogo);
		this.listViewSogo.setScrollingCacheEnabled(false);

		// Initial load at offset 0, started each time the view is created.
		this.taskSogo = new TaskNew(this.activity, this.adapterSogo, this.listViewSogo, null, 0, 0, 1);
		this.taskSogo.execute(RSS_FEED_SOGO_URL);

		this.listViewSogo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
			    int i;
			    // Positions at or past the end of the item list, such as the footer row, are
			    // clamped to the last item. For example, with 20 items, position 20 becomes index
			    // 19.
			    if (position >= FragmentNew.this.itemSogo.size()) {
			        i = FragmentNew.this.itemSogo.size() - 1;
			      } else {
			        i = position;
			      }
				Item item = FragmentNew.this.itemSogo.get(i);
				// A link whose text starts with the fixed prefix opens in an external viewer
				// through ACTION_VIEW. Every other link opens in WebActivity, with the title,
				// description and link passed as extras.
				if ((item != null) && (item.getLink() != null) && (item.getLink().toString().startsWith("http://adservice223"))) {
					Uri uri = Uri.parse(item.getLink().toString());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					FragmentNew.this.startActivity(intent);
				} else {
					Intent intent = new Intent(FragmentNew.this.activity, WebActivity.class);
					intent.putExtra("TITLE", item.getTitle());
					intent.putExtra("DESCRIPTION", item.getDescription());
					intent.putExtra("url", item.getLink());
					intent.setClassName("com.elvirel.matome", "com.elvirel.matome.WebActivity");
					FragmentNew.this.startActivity(intent);
				}
				// Marks the item read, then passes the tapped row view to getView so that row is
				// rebound with its new state.
				item.setReadState(true);
				FragmentNew.this.adapterSogo.getView(i, view, listView);
			}
		});

		this.listViewSogo.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView list, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView list, int firstVisible, int visibleCount, int totalCount) {
				// 前処理の実装

				if ((FragmentNew.this.taskSogo != null && FragmentNew.this.taskSogo.getStatus() == AsyncTask.Status.RUNNING))
					return;

				// Fires when the visible rows end one short of totalCount, which includes the
				// footer. For example, firstVisible 10, visibleCount 5 and totalCount 16 match.
				// Because firstVisible must be above 0, the first screen never triggers a load.
				if (firstVisible > 0 && totalCount == firstVisible + visibleCount + 1) {
					TextView textView = (TextView) FragmentNew.this.layout.findViewById(R.id.fotterText);

	                // 文字サイズ設定
	                if (charsize.equalsIgnoreCase("lll")) {
	                    textView.setTextSize(22);
	                } else if (charsize.equalsIgnoreCase("ll")) {
	                    textView.setTextSize(20);
	                } else if (charsize.equalsIgnoreCase("l")) {
	                    textView.setTextSize(18);
	                } else if (charsize.equalsIgnoreCase("s")) {
	                    textView.setTextSize(15);
	                } else if (charsize.equalsIgnoreCase("ss")) {
	                    textView.setTextSize(14);
	                } else if (charsize.equalsIgnoreCase("sss")) {
	                    textView.setTextSize(13);
	                }

					textView.setText("読み込み中...");
					// Same paging step as the footer tap. The negative check resets the offset to
					// 0 if the increment ever wraps past the int maximum.
					FragmentNew.this.sogoOffset += 1;
					if (FragmentNew.this.sogoOffset < 0)
						FragmentNew.this.sogoOffset = 0;
					FragmentNew.this.taskSogo = new TaskNew(FragmentNew.this.activity, FragmentNew.this.adapterSogo, FragmentNew.this.listViewSogo, null, 0,
							FragmentNew.this.sogoOffset, 1);
					FragmentNew.this.taskSogo.execute(RSS_FEED_SOGO_URL);

				}
			}

		});

		listViewSogo.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // When the longclick preference is off (its default is on), the press is consumed
                // without saving. Returning true also keeps the tap handler from firing.
                if (sp.getBoolean("longclick", true) == false) {
                    return true;
                }
                int i;
                if (position >= FragmentNew.this.itemSogo.size()) {
                    i = FragmentNew.this.itemSogo.size() - 1;
                } else {
                    i = position;
                }
				Item item = FragmentNew.this.itemSogo.get(i);

				try {
					// Stores the title and link as a favorite. Any exception, including one from a
					// null title or link, shows the failure toast instead.
					FragmentNew.this.dbHelper.insert(FragmentNew.this.db, item.getTitle().toString(), item.getLink().toString());
					Toast.makeText(FragmentNew.this.activity, "お気に入りに登録しました", Toast.LENGTH_SHORT).show();
				} catch(Exception e) {
					Toast.makeText(FragmentNew.this.activity, "お気に入りの登録に失敗しました。しばらくたってからやり直してみてください。", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});


		return this.layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onCreateView opens the database again for the next view.
		if (this.dbHelper != null) {
			this.dbHelper.close();
		}
	}

}
