/*
 * Fetches one page of an RSS feed in the background, turns each <item> element into an Item, and
 * merges the result into a ListView adapter on the UI thread. doInBackground builds the URL from
 * its first argument and offset, opens it and passes the stream to parseXml. onPostExecute then
 * edits the adapter and may scroll to the top. When the pager position is 0 and the adapter
 * already has rows, parseXml reads those rows from the background thread to keep only items dated
 * beyond them, so it filters against the rows as they stand at that moment.
 */
package com.elvirel.matome;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Xml;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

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

/**
 * Loads one RSS page off the UI thread and replaces the adapter's rows with the result, or adds to
 * them at position 0. addMode 1 marks a follow-on page and 0 a fresh load.
 */
public class TaskNinki extends AsyncTask<String, Integer, List<Item>> {

        /**
         * Page number for the request; only a positive value changes the URL, so 0 and negatives
         * both load the base feed.
         */
        private int offset = 0;
        private int addMode = 0;
        private Activity mActivity;
        private RssListNinkiAdapter mAdapter;
        /**
         * Pager position passed in; position 0 turns on date filtering in parseXml and keeps the
         * existing rows in onPostExecute.
         */
        private int currentView;
        private ListView list;

        /**
         * position is stored as currentView; the footer argument is not kept.
         */
        public TaskNinki(Activity activity, RssListNinkiAdapter adapter, ListView list, View footer, int position, int offset, int addMode) {
            this.mActivity = activity;
            this.mAdapter = adapter;
            this.list = list;
            this.currentView = position;
            this.offset = offset;
            this.addMode = addMode;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<Item> doInBackground(String... url) {
            InputStream in = null;
            List<Item> items = null;
            try {
                // URL
                URL u;
                // With offset 2 and base feed F, the request goes to F + "?searchpage2".
                if (offset > 0) {
                    u = new URL(url[0] + "?searchpage" + new Integer(offset).toString());
                } else {
                    u = new URL(url[0]);
                }
                // Connecting to URL
                URLConnection httpurlc = u.openConnection();
                in = httpurlc.getInputStream();

                // Parsing RSS XML
                items = parseXml(in);
                // Any exception from building the URL or connecting skips this and leaves items
                // null, which onPostExecute treats as a failed load.
                in.close();

            } catch (Exception e) {
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<Item> result) {

            if (result == null) {
                // The toast shows only on a fresh load with no rows displayed, so a failed
                // follow-on page fails silently.
                if (mAdapter.getCount() < 1 && addMode == 0) {
                    Toast.makeText(mActivity, "接続できませんでした", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Position 0 keeps only items beyond the rows shown, so they are added to those
                // rows: a fresh load on top, a follow-on page below. Other positions replace the
                // rows, even in addMode 1, and an empty result list leaves the list empty.
                if (currentView != 0) {
                    mAdapter.clear();
                }
                for (int i = 0; i < result.size(); i++) {
                    if (currentView == 0 && addMode == 0) {
                        // Inserting at index i keeps the feed's own order while placing the whole
                        // block above the existing rows: results A, B over row X give A, B, X.
                        mAdapter.insert(result.get(i), i);
                    } else {
                        mAdapter.add(result.get(i));
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
            // Runs whether or not the load succeeded, so a fresh load always returns to the top
            // row.
            if (addMode == 0) {
                list.setSelection(0);
            }
        }

        /**
         * Called on the background thread. Exceptions inside are caught below, so the list
         * returned holds every item collected before the failure and is never null.
         */
        public List<Item> parseXml(InputStream in) throws IOException, XmlPullParserException {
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
                                // Tags met before the first <item>, such as the channel's own
                                // title, are skipped because currentItem is still null.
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
                                // Filtering applies only on position 0 with rows already shown;
                                // otherwise every parsed item is kept.
                                if (mAdapter.getCount() > 0 && currentView == 0) {
                                    // Both dates go through this same pattern. If either fails to
                                    // parse, the ParseException drops just this item; a missing
                                    // date instead throws from toString and ends parsing at the
                                    // outer catch.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:SS'Z'");
                                    Item firstItem;

                                    if (addMode == 1) {
                                        // A follow-on page is compared against the last row and
                                        // keeps only items strictly older: if the last row is
                                        // dated T, an item dated T is dropped.
                                        firstItem = mAdapter.getItem(mAdapter.getCount() - 1);
                                        try {
                                            Date date = sdf.parse(currentItem.getDate().toString());
                                            Date firstdate = sdf.parse(firstItem.getDate().toString());

                                            if (firstdate.after(date)) { // リスト入ってるより後ろの日付
                                                itemList.add(currentItem);
                                            }
                                        } catch (ParseException e) {
                                        }
                                    } else {
                                        // A fresh load is compared against the top row and keeps
                                        // only items strictly newer than it.
                                        firstItem = mAdapter.getItem(0);
                                        try {
                                            Date date = sdf.parse(currentItem.getDate().toString());
                                            Date firstdate = sdf.parse(firstItem.getDate().toString());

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

            }
            return itemList;
        }
    }
