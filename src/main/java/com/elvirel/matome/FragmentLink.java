/*
 * Shows the link feed in a grid. Each time the view is created it inflates a theme-dependent
 * layout, attaches an adapter over itemLink, kept while it has items, and starts a TaskLink on the
 * feed URL. A tap sends links with one prefix to an external viewer through ACTION_VIEW and opens
 * the rest in WebActivity, then marks the item read and redraws its cell.
 */
package com.elvirel.matome;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
 * リンク表示
 * 
 */
public class FragmentLink extends Fragment {

	private Activity activity;
	private static final String RSS_FEED_LINK_URL = "http://feeds.example/link";
	private GridView listViewLink;
	private RssListLinkAdapter adapterLink;
	private TaskLink taskLink;
	private ArrayList<Item> itemLink;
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
			layout = inflater.inflate(R.layout.link, container, false);
		} else {
			layout = inflater.inflate(R.layout.link_black, container, false);
		}
		listViewLink = (GridView) layout.findViewById(R.id.listLink);
		// アダプタの初期化
		if (adapterLink == null || adapterLink.getCount() < 1) {
			itemLink = new ArrayList<Item>();
			adapterLink = new RssListLinkAdapter(this.activity, itemLink);
		}
		listViewLink.setAdapter(adapterLink);
		listViewLink.setScrollingCacheEnabled(false);
		taskLink = new TaskLink(this.activity, adapterLink, listViewLink, null, 3,
				0, 1);
		// A fresh fetch runs on every view creation, including when the existing adapter was kept.
		taskLink.execute(RSS_FEED_LINK_URL);
		listViewLink.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Item item = itemLink.get(position);
				if (item != null && item.getLink() != null && item.getLink().toString().startsWith("http://adservice223")) {
					Uri uri = Uri.parse(item.getLink().toString());	
					Intent it = new Intent(Intent.ACTION_VIEW,uri);
					startActivity(it);
				} else {
					Intent intent = new Intent(activity, WebActivity.class);
					intent.putExtra("TITLE", item.getTitle());
					intent.putExtra("url", item.getLink());
					intent.setClassName("com.elvirel.matome", "com.elvirel.matome.WebActivity");
					startActivity(intent);
				}
				// The read state is set after either branch, so links opened externally are marked
				// read too.
				item.setReadState(true);
				// Passing the tapped view back to getView lets the adapter update that cell in
				// place.
				adapterLink.getView(position, view, adapterView);
			}
		});
		return layout;
	}

}
