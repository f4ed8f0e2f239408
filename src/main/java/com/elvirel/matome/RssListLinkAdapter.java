/*
 * Builds the rows of a list of linked article titles, one row per Item. The constructor reads the
 * text-size preference, the inflater and the screen density once. getView then inflates a light or
 * dark row layout by the theme preference, sizes the title text and its row height from the stored
 * size key, colors the title by read state and sets its text. The theme is read only when a new
 * row is inflated, and the color checks below rely on that field already being set.
 */
package com.elvirel.matome;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Rssリストのアダプタークラス 各記事の配置処理を行う
 */
public class RssListLinkAdapter extends ArrayAdapter<Item> {

	private LayoutInflater mInflater;
	private TextView mTitle;
	private Context contextTemp;
	/**
	 * Size key read once in the constructor. "lll", "ll", "l", "s", "ss" and "sss" change the
	 * title, and any other value, including the default "m", keeps the layout's own sizes.
	 */
	private String charsize = "m";
	/**
	 * Display density, used to turn the dp row heights below into pixels.
	 */
	private float scale = 0.0f;
	/**
	 * Theme key from the last row inflated. "hl", "hlp", "hld" and "ld" select the white-base
	 * layout and colors, and any other value selects the black-base ones.
	 */
	private String theme;
	private SharedPreferences sp;

	public RssListLinkAdapter(final Context context, final List<Item> objects) {
		super(context, 0, objects);
		this.contextTemp = context;
		this.sp = PreferenceManager.getDefaultSharedPreferences(this.contextTemp);
		// Read only here, so a change to the preference reaches rows only through a newly built
		// adapter.
		this.charsize = sp.getString("charsize", "m");
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		scale = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		// 行ビューセットアップ
		if (convertView == null) {

			// Read only for a new row, so a reused row keeps the light or dark layout it was
			// created with.
			this.theme = sp.getString("theme_color", "hl");

			// テーマによって分岐
			if( this.theme.equalsIgnoreCase("hl") || theme.equalsIgnoreCase("hlp") || theme.equalsIgnoreCase("hld") || theme.equalsIgnoreCase("ld")) {
				// ホワイトベース
				convertView = mInflater.inflate(
						R.layout.griddata_link, null);
			} else {
				// ブラックベース
				convertView = mInflater.inflate(
						R.layout.griddata_link_black, null);
			}

		}



		// 対象行のアイテムを取得
		final Item item = this.getItem(position);

		if (item != null) {


			// タイトル
			mTitle = (TextView) convertView.findViewById(R.id.keyword);

			// Each size sets the text in sp and a fixed row height in dp, converted to pixels with
			// rounding. With density 2.0 the "lll" height is 2.0 * 58 + 0.5 = 116.5, truncated to
			// 116 px.
			if( charsize.equalsIgnoreCase("lll") ) {
				mTitle.setTextSize(22);
				mTitle.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, (int) (scale * 58 + 0.5f)));
			} else if( charsize.equalsIgnoreCase("ll") ) {
				mTitle.setTextSize(20);
				mTitle.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, (int) (scale * 54 + 0.5f)));
			} else if( charsize.equalsIgnoreCase("l") ) {
				mTitle.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, (int) (scale * 52 + 0.5f)));
				mTitle.setTextSize(18);
			} else if( charsize.equalsIgnoreCase("s") ) {
				mTitle.setTextSize(15);
				mTitle.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, (int) (scale * 42 + 0.5f)));
			} else if( charsize.equalsIgnoreCase("ss") ) {
				mTitle.setTextSize(14);
				mTitle.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, (int) (scale * 39 + 0.5f)));
			} else if( charsize.equalsIgnoreCase("sss") ) {
				mTitle.setTextSize(13);
				mTitle.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, (int) (scale * 38 + 0.5f)));
			}

			String title = null;
			if (item.getTitle() != null) {
				title = item.getTitle().toString();
			}

			// 既読を色反映
			if (item.getReadState()) {

				// ブラックベースのみ
				if( !this.theme.equalsIgnoreCase("hl") && !this.theme.equalsIgnoreCase("hlp") && !theme.equalsIgnoreCase("hld") && !this.theme.equalsIgnoreCase("ld")) {
					// On white-base themes a read title gets no new color and keeps whatever color
					// the row already had.
					mTitle.setTextColor(Color.rgb(150, 150, 150));
				}

			} else {

				// ホワイトベースかどうか
				if( this.theme.equalsIgnoreCase("hl") || this.theme.equalsIgnoreCase("hlp") || theme.equalsIgnoreCase("hld") || this.theme.equalsIgnoreCase("ld")) {
					mTitle.setTextColor(Color.rgb(40, 40, 40));
				} else {
					mTitle.setTextColor(Color.rgb(220, 220, 220));
				}

			}

			// タイトル値設定
			if (mTitle != null) {
				mTitle.setText(title);
			}

		}

		return convertView;

	}

}
