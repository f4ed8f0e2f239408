/*
 * Builds the rows of a ranked article list. Each row shows a title, a site name, a rank derived
 * from its position, a user count taken from the item's description and a formatted date. The
 * constructor reads the text-size preference and the inflater once. getView inflates a light or
 * dark row by the theme preference and, for a non-null item, fills each text view in order,
 * scaling it from the size key. Because the rank comes from the list position, the order of the
 * backing list is the ranking shown.
 */
package com.elvirel.matome;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ParseException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rssリストのアダプタークラス 各記事の配置処理を行う
 */
public class RssListNinkiAdapter extends ArrayAdapter<Item> {

	private LayoutInflater mInflater;
	private TextView mTitle;
	private TextView mSite;
	private TextView date;
	/**
	 * Shows the row position plus one, followed by the rank suffix.
	 */
	private TextView ranking;
	/**
	 * Shows the item's description as a user count.
	 */
	private TextView discription;
	private Context contextTemp;
	/**
	 * Size key read once at construction. Only "lll" through "sss" change text sizes, and other
	 * values keep the layout's sizes.
	 */
	private String charsize = "m";
	/**
	 * Set only when a new row is inflated; the title colors below read it.
	 */
	private String theme;
	private SharedPreferences sp;

	public RssListNinkiAdapter(final Context context, final List<Item> objects) {
		super(context, 0, objects);
		this.contextTemp = context;
		this.sp = PreferenceManager.getDefaultSharedPreferences(this.contextTemp);
		this.charsize = sp.getString("charsize", "m");
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		// 行ビューセットアップ
		if (convertView == null) {

			// Read only for a new row, so a reused row keeps the light or dark layout it was
			// created with.
			this.theme = sp.getString("theme_color", "hl");

			// テーマによって分岐
			if( this.theme.equalsIgnoreCase("hl") || theme.equalsIgnoreCase("hlp") || theme.equalsIgnoreCase("hld") || theme.equalsIgnoreCase("ld") ) {
				convertView = mInflater.inflate(R.layout.item_row_ranking, null);
			} else {
				convertView = mInflater.inflate(R.layout.item_row_ranking_black, null);
			}
		}

		// 対象行のアイテムを取得
		final Item item = this.getItem(position);

		if (item != null) {

			// タイトル
			mTitle = (TextView) convertView.findViewById(R.id.item_title);

			// Title sizes in sp, from 22 for "lll" down to 13 for "sss".
			if( charsize.equalsIgnoreCase("lll") ) {
				mTitle.setTextSize(22);
			} else if( charsize.equalsIgnoreCase("ll") ) {
				mTitle.setTextSize(20);
			} else if( charsize.equalsIgnoreCase("l") ) {
				mTitle.setTextSize(18);
			} else if( charsize.equalsIgnoreCase("s") ) {
				mTitle.setTextSize(15);
			} else if( charsize.equalsIgnoreCase("ss") ) {
				mTitle.setTextSize(14);
			} else if( charsize.equalsIgnoreCase("sss") ) {
				mTitle.setTextSize(13);
			}

			String title = null;
			if (item.getTitle() != null) {
				title = item.getTitle().toString();
			}

			// タイトル値設定
			if (mTitle != null) {
				mTitle.setText(title);
			}

			// サイト名
			mSite = (TextView) convertView.findViewById(R.id.item_site);

			// Site and date text share one scale, from 16 sp for "lll" down to 9 sp for "sss".
			if( charsize.equalsIgnoreCase("lll") ) {
				mSite.setTextSize(16);
			} else if( charsize.equalsIgnoreCase("ll") ) {
				mSite.setTextSize(14);
			} else if( charsize.equalsIgnoreCase("l") ) {
				mSite.setTextSize(12);
			} else if( charsize.equalsIgnoreCase("s") ) {
				mSite.setTextSize(11);
			} else if( charsize.equalsIgnoreCase("ss") ) {
				mSite.setTextSize(10);
			} else if( charsize.equalsIgnoreCase("sss") ) {
				mSite.setTextSize(9);
			}

			String site = null;
			if (item.getSite() != null) {
				site = item.getSite().toString();
			}

			// 既読を色反映
			if (item.getReadState()) {
				// ブラックベースのみ
				if( !this.theme.equalsIgnoreCase("hl") && !this.theme.equalsIgnoreCase("hlp") && !theme.equalsIgnoreCase("hld") && !this.theme.equalsIgnoreCase("ld")) {
					// Read titles turn grey only on black-base themes. On white-base themes they
					// keep whatever color the row already had.
					mTitle.setTextColor(Color.rgb(150, 150, 150));
				}
			} else {
				// ホワイトベースかどうか
				if( this.theme.equalsIgnoreCase("hl") || this.theme.equalsIgnoreCase("hlp") || theme.equalsIgnoreCase("hld") || this.theme.equalsIgnoreCase("ld") ) {
					mTitle.setTextColor(Color.rgb(40, 40, 40));
				} else {
					mTitle.setTextColor(Color.rgb(220, 220, 220));
				}
			}

			// サイト名値設定
			if (mSite != null) {
				mSite.setText(site);
			}

			// 順位
			ranking = (TextView) convertView.findViewById(R.id.item_ranking);

			// Rank and user count share one scale, always 2 sp below the title for the same key.
			// The rank is the zero-based position plus one, so position 0 shows "1位".
			if( charsize.equalsIgnoreCase("lll") ) {
				ranking.setTextSize(20);
			} else if( charsize.equalsIgnoreCase("ll") ) {
				ranking.setTextSize(18);
			} else if( charsize.equalsIgnoreCase("l") ) {
				ranking.setTextSize(16);
			} else if( charsize.equalsIgnoreCase("s") ) {
				ranking.setTextSize(13);
			} else if( charsize.equalsIgnoreCase("ss") ) {
				ranking.setTextSize(12);
			} else if( charsize.equalsIgnoreCase("sss") ) {
				ranking.setTextSize(11);
			}

			// 順位値設定
			this.ranking.setText(new Integer((position+1)).toString() + "位");

			// ユーザー数
			discription = (TextView) convertView.findViewById(R.id.item_users);

			if( charsize.equalsIgnoreCase("lll") ) {
				discription.setTextSize(20);
			} else if( charsize.equalsIgnoreCase("ll") ) {
				discription.setTextSize(18);
			} else if( charsize.equalsIgnoreCase("l") ) {
				discription.setTextSize(16);
			} else if( charsize.equalsIgnoreCase("s") ) {
				discription.setTextSize(13);
			} else if( charsize.equalsIgnoreCase("ss") ) {
				discription.setTextSize(12);
			} else if( charsize.equalsIgnoreCase("sss") ) {
				discription.setTextSize(11);
			}

			// Stays null for a missing or empty description, so no lone " users" suffix is shown.
			// A description of "120" becomes "120 users".
			String pubusers = null;
			if (item.getDescription() != null && !"".equalsIgnoreCase(item.getDescription().toString())) {
				pubusers = item.getDescription().toString() + " users";
			}

			this.discription.setText(pubusers);

			// 作成日時
			date = (TextView) convertView.findViewById(R.id.item_date);

			if( charsize.equalsIgnoreCase("lll") ) {
				date.setTextSize(16);
			} else if( charsize.equalsIgnoreCase("ll") ) {
				date.setTextSize(14);
			} else if( charsize.equalsIgnoreCase("l") ) {
				date.setTextSize(12);
			} else if( charsize.equalsIgnoreCase("s") ) {
				date.setTextSize(11);
			} else if( charsize.equalsIgnoreCase("ss") ) {
				date.setTextSize(10);
			} else if( charsize.equalsIgnoreCase("sss") ) {
				date.setTextSize(9);
			}

			Date dateTemp;
			// The trailing Z is matched as literal text, so the stamp is read in the device's
			// default time zone, and the Date getters below report it in that zone.
			SimpleDateFormat sdfTemp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:SS'Z'");

			// A recycled row is cleared first, so an item with no date or a bad one shows none.
			date.setText("");
			if (item.getDate() != null) {
				try {

					dateTemp = sdfTemp.parse(item.getDate().toString());

					// 24時以降は翌日扱い
					int hours = dateTemp.getHours();
					boolean nextDay = false;
					if (hours >= 24) {
						hours = hours - 24;
						nextDay = true;
					}

					// getYear counts from 1900 and getMonth from 0, hence the added 1900 and 1.
					// The string stops after the month, and the day is appended only after the
					// next-day step below.
					String datestr = new Integer(dateTemp.getYear() + 1900)
							.toString()
							+ "/"
							+ new Integer((dateTemp.getMonth() + 1))
									.toString()
							+ "/";
					String dateMin = "";
					// Only the minutes are zero-padded, so 7 minutes becomes "07" while the hour
					// is written as is.
					if (dateTemp.getMinutes() < 10) {
						dateMin = "0"
								+ new Integer(dateTemp.getMinutes()).toString();
					} else {
						dateMin = new Integer(dateTemp.getMinutes()).toString();
					}

					// The day comes from the parsed Date, like the year and month, so an hour of 24
					// or later, which the lenient parse has already moved to the next day, shows
					// a matching day and month.
					int dateTempNum = dateTemp.getDate();

					if (nextDay) {
						dateTempNum = dateTempNum + 1;
					}

					// The final text is year/month/day hour:minutes, with the day taken after any
					// next-day step.
					date.setText(datestr + new Integer(dateTempNum).toString() + " "
							+ new Integer(hours).toString() + ":"
							+ dateMin);
				} catch (ParseException e) {
				} catch (java.text.ParseException e) {
					// Only the text parse failure is logged, and the android.net.ParseException
					// catch is empty. Other exceptions are not caught here and propagate out of
					// getView.
					e.printStackTrace();
				}
			}

		}

		return convertView;

	}

}
