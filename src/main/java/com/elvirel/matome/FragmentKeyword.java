/*
 * Shows the keyword ranking feed in a grid. Each onCreateView inflates a theme-dependent layout,
 * attaches an adapter over itemKeyword and starts a TaskKeyword to fill it from the feed URL.
 * Tapping a cell opens SearchActivity with the item's title as the search keyword, then marks the
 * item read and redraws that cell.
 */
package com.elvirel.matome;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * キーワードランキング
 * 
 */
public class FragmentKeyword extends Fragment {

	private Activity activity;
	private static final String RSS_FEED_KEYWORD_URL = "http://feeds.example/ranking";
	private GridView listViewKeyword;
	private RssListKeywordAdapter adapterKeyword;
	private TaskKeyword taskKeyword;
	private ArrayList<Item> itemKeyword;
	private View layout;
	private SharedPreferences sp;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.activity = getActivity();
		sp = PreferenceManager.getDefaultSharedPreferences(this.activity);
		String th = sp.getString("theme_color", "hl");
		
		// The four light theme codes use the light layout; any other theme_color value uses the
		// black one.
		if(th.equalsIgnoreCase("hl")
				|| th.equalsIgnoreCase("hlp")
				|| th.equalsIgnoreCase("hld")
				|| th.equalsIgnoreCase("ld")) {
			layout = inflater.inflate(R.layout.keyword, container, false);
		} else {
			layout = inflater.inflate(R.layout.keyword_black, container, false);
		}
		listViewKeyword = (GridView) layout.findViewById(R.id.listKeyword);
		// アダプタの初期化
		if (adapterKeyword == null || adapterKeyword.getCount() < 1) {
			itemKeyword = new ArrayList<Item>();
			adapterKeyword = new RssListKeywordAdapter(this.activity, itemKeyword);
		}
		listViewKeyword.setAdapter(adapterKeyword);
		listViewKeyword.setScrollingCacheEnabled(false);
		taskKeyword = new TaskKeyword(this.activity, adapterKeyword, listViewKeyword, null, 2,
				0, 1);
		// A new download starts on every view creation, even when the existing adapter was kept.
		taskKeyword.execute(RSS_FEED_KEYWORD_URL);
		listViewKeyword.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Item item = itemKeyword.get(position);
				Intent intent = new Intent(activity, SearchActivity.class);
				intent.putExtra("TITLE", item.getTitle());
				intent.putExtra("DESCRIPTION", item.getDescription());
				intent.putExtra("keyword", item.getTitle());
				intent.setClassName("com.elvirel.matome", "com.elvirel.matome.SearchActivity");
				startActivity(intent);
				// Passing the tapped view back to getView lets the adapter update that cell in
				// place after its read state changes.
				item.setReadState(true);
				adapterKeyword.getView(position, view, adapterView);
			}
		});
		return layout;
	}

}
