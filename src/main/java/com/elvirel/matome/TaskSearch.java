/*
 * Runs a feed search request in the background, parses its <item> elements into Items, and adds
 * them to the search list's adapter. onPreExecute shows the footer progress bar, doInBackground
 * fetches and parses, and onPostExecute hides the bar, sets the footer text, updates the adapter
 * and calls SearchActivity.stopSearch when the search produced nothing more. The hosting Activity
 * must be a SearchActivity, since onPostExecute casts to it. errorResult is written during the
 * background work and read afterwards to choose the footer message.
 */
package com.elvirel.matome;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Xml;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TaskSearch extends AsyncTask<String, Integer, List<Item>> {

	private int offset = 0;
	private int addMode = 0;
	/**
	 * Set by a failure in the request or in parseXml.
	 */
	private boolean errorResult = false;
	private Activity mActivity;
	private RssListNewAdapter mAdapter;
	private int currentView;
	private ListView list;
	private ProgressBar progressBarMain;

	public TaskSearch(Activity activity, RssListNewAdapter adapter,
			ListView list, View footer, int position, int offset, int addMode) {
		this.mActivity = activity;
		this.mAdapter = adapter;
		this.list = list;
		this.currentView = position;
		this.offset = offset;
		this.addMode = addMode;
	}

	@Override
	protected void onPreExecute() {

		// findViewById returns null when the current layout lacks this id, hence the check.
		ProgressBar progressBar = (ProgressBar) mActivity
				.findViewById(R.id.fotterProgressBar);

		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected List<Item> doInBackground(String... url) {
		InputStream in = null;
		List<Item> items = null;
		try {
			// URL
			URL u;
			if (offset > 0) {
				// The page is joined with "+" rather than "?": base query Q with offset 3 becomes
				// Q + "+searchpage3".
				u = new URL(url[0] + "+searchpage"
						+ new Integer(offset).toString());
			} else {
				u = new URL(url[0]);
			}
			// Connecting to URL
			URLConnection httpurlc = u.openConnection();
			in = httpurlc.getInputStream();

			// Parsing RSS XML
			items = parseXml(in);
			in.close();

		} catch (Exception e) {
			errorResult = true;
		}
		return items;
	}

	@Override
	protected void onPostExecute(List<Item> result) {

		// Clears the title-bar spinner of the Activity, separate from the footer bar hidden below.
		mActivity.setProgressBarIndeterminateVisibility(false);

		TextView fotterText = (TextView) mActivity
				.findViewById(R.id.fotterText);
		ProgressBar progressBar = (ProgressBar) mActivity
				.findViewById(R.id.fotterProgressBar);
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
		// errorResult is set when the request or parseXml hits an exception. AsyncTask makes that
		// background write visible here.
		if ((fotterText != null) && (errorResult == true)) {
			// An error both shows this message and ends the search, even when some items were
			// parsed.
			fotterText.setText("記事が見つかりません");
			((SearchActivity) mActivity).stopSearch();
		} else if (fotterText != null) {
			fotterText.setText("もっと読む");
		}

		// A null result means the request itself failed; an empty one means no more items, and
		// both end the search.
		if (result == null) {
			((SearchActivity) mActivity).stopSearch();
		} else {
			if (result.size() < 1) {
				((SearchActivity) mActivity).stopSearch();
			}

			// A follow-on page is appended; a fresh load is inserted at the top in feed order.
			if (addMode == 1) {
				for (int i = 0; i < result.size(); i++) {
					mAdapter.add(result.get(i));
				}
			} else {
				for (int i = 0; i < result.size(); i++) {
					mAdapter.insert(result.get(i), i);
				}
			}

			mAdapter.notifyDataSetChanged();
			// Skipped for null results, so a failed fresh load does not scroll.
			if (addMode == 0) {
				list.setSelection(0);
			}
		}
	}

	/**
	 * Same parsing and date filter as TaskNinki.parseXml, but a failure here also sets
	 * errorResult, and the items gathered before it are still returned.
	 */
	public List<Item> parseXml(InputStream in) throws IOException,
			XmlPullParserException {
		List<Item> itemList = new ArrayList<Item>();

		XmlPullParser xpp = Xml.newPullParser();
		Item currentItem = null;
		try {
			// XMLデータをセット
			xpp.setInput(in, null);
			// タグの種類を格納する
			int eventType = xpp.getEventType();
			// ドキュメントの一番下に到達するまでループ
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				// 開始タグ
				case XmlPullParser.START_TAG:
					String tagname = xpp.getName();

					// 開始タグの名稱がitemの場合は、新たなItemクラスのインスタンスを生成
					if (tagname.equals("item")) {
						currentItem = new Item();
					} else if (currentItem != null) {
						if (tagname.equals("title")) {
							currentItem.setTitle(xpp.nextText());
						} else if (tagname.equals("creator")) {
							currentItem.setSite(xpp.nextText());
						} else if (tagname.equals("description")) {
							currentItem.setDescription(xpp.nextText());
						} else if (tagname.equals("link")) {
							currentItem.setLink(xpp.nextText());
						} else if (tagname.equals("date")) {
							currentItem.setDate(xpp.nextText());
						}
					}
					break;

				// 終了タグ
				case XmlPullParser.END_TAG:
					// 終了タグの名稱がitemの場合は、今まで格納したtitleとlinkをlistに追加
					if (xpp.getName().equals("item")) {
						// With rows present on position 0, only items dated beyond the current
						// rows are kept; an unparseable date drops just that item.
						if (mAdapter.getCount() > 0 && currentView == 0) {
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd'T'HH:mm:SS'Z'");
							Item firstItem;

							if (addMode == 1) {
								// A follow-on page compares against the last row and keeps
								// strictly older items.
								firstItem = mAdapter
										.getItem(mAdapter.getCount() - 1);
								try {
									Date date = sdf.parse(currentItem.getDate()
											.toString());
									Date firstdate = sdf.parse(firstItem
											.getDate().toString());

									if (firstdate.after(date)) { // リスト入ってるより後ろの日付
										itemList.add(currentItem);
									}
								} catch (ParseException e) {
								}
							} else {
								// A fresh load compares against the top row and keeps strictly
								// newer items.
								firstItem = mAdapter.getItem(0);
								try {
									Date date = sdf.parse(currentItem.getDate()
											.toString());
									Date firstdate = sdf.parse(firstItem
											.getDate().toString());

									if (date.after(firstdate)) { // リスト入ってるより後ろの日付
										itemList.add(currentItem);
									}
								} catch (ParseException e) {
								}
							}
						} else {
							itemList.add(currentItem);
						}
					}
					break;
				}

				// 次のタグに進む
				eventType = xpp.next();
			}
		} catch (Exception e) {
			errorResult = true;
		}
		return itemList;
	}
}
