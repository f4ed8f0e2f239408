/*
 * Shows a list of items loaded once from a fixed feed URL by a TaskNinki that fills the shared
 * adapter; there is no footer and no loading on scroll. A tap opens the item in WebActivity and
 * marks it read. A long press, when the longclick preference allows it, saves the title and link
 * as a favorite in the database that is opened in onCreateView and closed in onDestroyView.
 */
package com.elvirel.matome;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class FragmentNinki extends Fragment {

	// RSS アドレス
     private static final String RSS_FEED_NINKI_URL = "http://matome-server.example/ninki";

     private ListView listViewNinki;

	private ArrayList<Item> itemNinki;

	private RssListNinkiAdapter adapterNinki;

	private Activity activity;

	private TaskNinki taskNinki;

	private View layout;

	private SQLiteDatabase db = null;

	private DatabaseHelper dbHelper;

    private SharedPreferences sp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.activity = getActivity();

        // 設定取得
        sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // hl, hlp, hld and ld select the light layout; any other value selects the black one.
        String Theme_color = sp.getString("theme_color", "hl");

        // 白色テーマ用レイアウト
        if (Theme_color.equalsIgnoreCase("hl")
                || Theme_color.equalsIgnoreCase("hlp")
                || Theme_color.equalsIgnoreCase("hld")
                || Theme_color.equalsIgnoreCase("ld")) {
            layout = inflater.inflate(R.layout.ninki, container, false);
        }
        // 黒色テーマ用レイアウト
        else {
            layout = inflater.inflate(R.layout.ninki_black, container, false);
        }
		// A failure to open the database is ignored and leaves db null.
		try {
			this.dbHelper = new DatabaseHelper(activity);
			this.db = this.dbHelper.getWritableDatabase();
		} catch (Exception e) {
		}
		this.listViewNinki = ((ListView)this.layout.findViewById(R.id.listNinki));

		// A non-empty adapter is reused when the view is re-created. itemNinki must remain the
		// list the adapter wraps, because both click handlers index into it.
		if (this.adapterNinki == null || this.adapterNinki.getCount() < 1) {
			this.itemNinki = new ArrayList<Item>();
			this.adapterNinki = new RssListNinkiAdapter(this.activity, this.itemNinki);
		}

		this.listViewNinki.setAdapter(this.adapterNinki);
		this.listViewNinki.setScrollingCacheEnabled(false);

		this.taskNinki = new TaskNinki(this.activity, this.adapterNinki, this.listViewNinki, null, 1, 0, 1);
		this.taskNinki.execute(RSS_FEED_NINKI_URL);

		this.listViewNinki.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id)
		    {

				// The row position indexes itemNinki directly; no footer row is added to this
				// list.
				Item item = FragmentNinki.this.itemNinki.get(position);
				Intent intent = new Intent(FragmentNinki.this.activity, WebActivity.class);
				intent.putExtra("TITLE", item.getTitle());
				intent.putExtra("DESCRIPTION", item.getDescription());
				intent.putExtra("url", item.getLink());
				intent.setClassName("com.elvirel.matome", "com.elvirel.matome.WebActivity");
				FragmentNinki.this.startActivity(intent);
				item.setReadState(true);
				FragmentNinki.this.adapterNinki.getView(position, view, listView);
              }
        });

      	listViewNinki.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    		@Override
    		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // With longclick off, the press is consumed without saving, which also keeps the
                // tap handler from running.
                if (sp.getBoolean("longclick", true) == false) {
                    return true;
                }

                int i;

                // Out-of-range positions are clamped to the last item; for example, position 5
                // with 5 items becomes index 4.
                if (position >= FragmentNinki.this.itemNinki.size()) {
                    i = FragmentNinki.this.itemNinki.size() - 1;
                } else {
                    i = position;
                }

    			Item item = FragmentNinki.this.itemNinki.get(i);

    			try {
    				// Any exception, such as one from a null title or link, shows the failure
    				// toast.
    				FragmentNinki.this.dbHelper.insert(FragmentNinki.this.db, item.getTitle().toString(), item.getLink().toString());
    				Toast.makeText(FragmentNinki.this.activity, "お気に入りに登録しました", Toast.LENGTH_SHORT).show();
    			} catch(Exception e) {
    				Toast.makeText(FragmentNinki.this.activity, "お気に入りの登録に失敗しました。しばらくたってからやり直してみてください。", Toast.LENGTH_SHORT).show();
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
