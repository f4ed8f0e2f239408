/*
 * Builds the rows of a list of new articles, each showing a title, a formatted date and a site
 * name from an Item. The constructor reads the text-size preference and the inflater once. getView
 * inflates a light or dark row by the theme preference, then, for a non-null item, fills the three
 * text views in turn, scaling each from the same size key and coloring the title by read state.
 * The date step parses the item's timestamp and leaves the date blank if any part of that fails.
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
public class RssListNewAdapter extends ArrayAdapter<Item> {

	private LayoutInflater mInflater;
	private TextView mTitle;
	private TextView mSite;
	private TextView date;
	private Context contextTemp;
	/**
	 * Size key read once at construction. Only "lll" through "sss" change text sizes, and other
	 * values, including the default "m", keep the layout's sizes.
	 */
	private String charsize = "m";
	/**
	 * Set only when a new row is inflated; the title colors below read it.
	 */
	private String theme;
	private SharedPreferences sp;

	public RssListNewAdapter(final Context context, final List<Item> objects) {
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
				convertView = mInflater.inflate(R.layout.item_row, null);
			} else {
				convertView = mInflater.inflate(R.layout.item_row_black, null);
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

			// 既読を色反映
			if (item.getReadState()) {
				// ブラックベースのみ
				if( !this.theme.equalsIgnoreCase("hl") && !this.theme.equalsIgnoreCase("hlp") && !theme.equalsIgnoreCase("hld") && !this.theme.equalsIgnoreCase("ld")) {
					// On white-base themes a read title keeps whatever color the row already had.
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

			// タイトル値設定
			if (mTitle != null) {
				mTitle.setText(title);
			}

			// 作成日時
			date = (TextView) convertView.findViewById(R.id.item_date);

			// Date text runs 6 sp below the title for "lll", "ll" and "l", and 4 sp below for "s",
			// "ss" and "sss".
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
			// default time zone, and the Date getters below report it in that same zone.
			SimpleDateFormat sdfTemp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:SS'Z'");

			// A recycled row is cleared first, so an item with no date or a bad one shows none.
			date.setText("");
			if (item.getDate() != null) {
				try {
					dateTemp = sdfTemp.parse(item.getDate().toString());

					int hours = dateTemp.getHours();
					if (hours >= 24) {
						hours = hours - 24;
					}

					// getYear counts from 1900 and getMonth from 0, hence the added 1900 and 1.
					// Year, month, day and hour are written without padding, giving year/month/day
					// hour: with the minutes added next.
					String datestr = new Integer(dateTemp.getYear() + 1900)
							.toString()
							+ "/"
							+ new Integer((dateTemp.getMonth() + 1))
									.toString()
							+ "/"
							+ new Integer(dateTemp.getDate()).toString()
							+ " "
							+ new Integer(hours).toString()
							+ ":";
					String dateMin = "";

					// Only the minutes are zero-padded, so 7 minutes becomes "07" while an hour of
					// 9 stays "9".
					if (dateTemp.getMinutes() < 10) {
						dateMin = "0"
								+ new Integer(dateTemp.getMinutes()).toString();
					} else {
						dateMin = new Integer(dateTemp.getMinutes()).toString();
					}
					datestr = datestr + dateMin;

					// 日付文字列の日の部分が数値であるかを確認する
					new Integer(item.getDate().toString()
							.substring(8, 10)).intValue();

					// The text is set only after characters 8–9 of the raw stamp parse as a
					// number. A short or non-numeric stamp throws before this point, the exception
					// is swallowed, and the view stays empty.
					date.setText(datestr);

				} catch (ParseException e) {
				} catch (java.text.ParseException e) {
					// Only this text parse failure is logged. The android.net.ParseException catch
					// and the general catch drop their exceptions silently, and in every case the
					// date stays blank.
					e.printStackTrace();
				} catch (Exception e) {
				}
			}

			// サイト名
			mSite = (TextView) convertView.findViewById(R.id.item_site);

			// Site text uses the same size steps as the date.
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

			// サイト名値設定
			if (mSite != null) {
				mSite.setText(site);
			}

		}

		return convertView;

	}

}
