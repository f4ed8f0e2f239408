/*
 * Fetches a page of feed items for a ListView. It shows the footer progress bar while running and
 * puts the footer label back to "もっと読む" when done. When the view code is 0 and the adapter has
 * rows, parsing keeps items strictly older than the last row if addMode is 1, and otherwise items
 * strictly newer than the first row. Both checks compare dates parsed with one pattern.
 * onPostExecute appends the items in addMode 1. Otherwise it inserts them at the top in feed
 * order, trims the list to 30 rows and scrolls to the top.
 */
package com.elvirel.matome;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Xml;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TaskNew extends AsyncTask<String, Integer, List<Item>>{
    private Activity mActivity;
    private RssListNewAdapter mAdapter;
	private ProgressBar progressBarMain;
    private int currentView;
    private int offset = 0;
	private int addMode = 0;
	private ListView list;
    
    public TaskNew(Activity activity, RssListNewAdapter adapter, ListView list, View footerView, int view, int offset, int addMode){
	    this.mActivity = activity;
	    this.mAdapter = adapter;
	    this.list = list;
	    this.currentView = view;
	    this.offset = offset;
		this.addMode = addMode;
	}
    @Override
    protected void onPreExecute() {
    	// The progress bar is looked up in the activity's layout and skipped when that layout has
    	// none.
    	ProgressBar progressBar = (ProgressBar)mActivity.findViewById(R.id.fotterProgressBar);
    	if (progressBar != null){
    		progressBar.setVisibility(ProgressBar.VISIBLE);
    	}
    }
    protected List<Item> doInBackground(String... urlString) {
		List<Item> result = null;
        try {
        	URL targetUrl;
	        //URLを作成
        	if (offset > 0){
        		// A positive offset is appended as a page number: offset 2 requests the URL
        		// followed by "?searchpage2".
        		targetUrl = new URL(urlString[0] + "?searchpage" + new Integer(offset).toString());
        	} else {
        		targetUrl = new URL(urlString[0]);
        	}
	        InputStream is;
	        //URLに対し接続し、InputStreamに入力
			is = targetUrl.openConnection().getInputStream();

	        //解析したデータをArraylistで渡す
	        result = parseXml(is);
	        is.close();
        } catch (Exception e) {
        }
	    // Any exception is swallowed and yields null, which onPostExecute reports as a failed
	    // connection.
	    return result;
    }

    protected void onPostExecute(List<Item> xmlList) {
    	ProgressBar progressBar = (ProgressBar)mActivity.findViewById(R.id.fotterProgressBar);
    	if (progressBar != null){
    		progressBar.setVisibility(ProgressBar.INVISIBLE);
    	}
    	TextView footerText = (TextView)mActivity.findViewById(R.id.fotterText);
    	if (footerText != null){
    		footerText.setText("もっと読む");
    	}
    	// A failed fetch always shows the connection toast when the list is still empty.
    	if (xmlList == null) {
			if (mAdapter.getCount() < 1) {
				Toast.makeText(mActivity, "接続できませんでした", Toast.LENGTH_SHORT).show();
			} else if (addMode == 0 && progressBarMain != null){
				Toast.makeText(mActivity, "接続できませんでした", Toast.LENGTH_SHORT).show();	
			}
			
		} else {
			int size = xmlList.size();
			if (addMode == 1){
				for(int i = 0; i < xmlList.size(); i++){
					mAdapter.add(xmlList.get(i));
				}
			} else {
				for(int i = 0; i < xmlList.size(); i++){
					// Inserting at index i keeps feed order at the top: new A and B ahead of old X
					// give A, B, X.
					mAdapter.insert(xmlList.get(i), i);
				}
			    // Trims from the bottom: with 35 rows, i runs 35 down to 31 and removes indices 34
			    // to 30, leaving 30.
			    int limit = mAdapter.getCount();
			    if (mAdapter.getCount() > 30){
			    	for(int i = limit; i > 30; i--){
			    		mAdapter.remove(mAdapter.getItem(i - 1));
			    	}
			    }
	   		}
	        mAdapter.notifyDataSetChanged();
	        if (addMode == 0){
	        	// After a refresh, the list returns to the top so the newest rows are visible.
	        	list.setSelection(0);
	        }
		}
    }
    /**
     * 取得したXMLをパースして、Listに返す
     */
    public List<Item> parseXml(InputStream is) throws IOException, XmlPullParserException {
        //返却用
        List<Item> arrayList = new ArrayList<Item>();
        //POJOクラスを入れるためのオブジェクト
        Item info = null;
        try {
            //Pull解析を行う
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(is, null);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG://開始タグを見つけたら
                    String name = xpp.getName();//その名前を取得します
                    if ("item".equals(name)) {//itemタグが見つかったら、POJOクラスのオブジェクト生成
                        info = new Item();
                    } else if ( info != null) {
                        if ("title".equals(name)){//titleが見つかったら、POJOクラスのオブジェクトにセットします
                            info.setTitle(xpp.nextText());
                        }else if ("creator".equals(name)){
                        	info.setSite(xpp.nextText());
                        }else if ("description".equals(name)){
                            info.setDescription(xpp.nextText());
                        }else if ("link".equals(name)){
                            info.setLink(xpp.nextText());
                        }else if ("date".equals(name)){
                            info.setDate(xpp.nextText());
                        }
                    }
                    break;
                case XmlPullParser.END_TAG://終了タグを見つけたら
                	name = xpp.getName();
                    if ("item".equals(name) == true) {
                    	if (mAdapter.getCount() > 0 && currentView == 0){
                    		// The 'Z' is matched as literal text and both dates go through the
                    		// same pattern, so the comparison is consistent. A date that fails to
                    		// parse throws ParseException, and that item is skipped.
                    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    		if (addMode == 1){
                    			//最後の項目より古ければaddする
                    			Item last = mAdapter.getItem(mAdapter.getCount() - 1);	
                    			Date utDate;
                                try {
                                	utDate = sdf.parse(info.getDate().toString());
									// The comparison is strict, so an item with the same date as
									// the last row is dropped.
									if (sdf.parse(last.getDate().toString()).getTime() > utDate.getTime()){
										arrayList.add(info);
									}
								} catch (ParseException e2) {
								}
							} else {
								//先頭の項目より新しければaddする
								Item first = mAdapter.getItem(0);	
                    			Date infDate;
								try {
									infDate = sdf.parse(info.getDate().toString());
									Date firstDate = sdf.parse(first.getDate().toString());
									// The comparison is strict, so an item dated the same as the
									// current first row is not inserted again.
									if ( infDate.getTime() > firstDate.getTime() ){
										arrayList.add(info);
									}
								} catch (ParseException e1) {
								}
							}
                    	} else {
                    		// With an empty adapter or a view code other than 0, every parsed item
                    		// is kept.
                    		arrayList.add(info);
                    	}
                    }
                    break;
                }
                eventType = xpp.next();//次の項目へ            
            }
        } catch (Exception e) {
        }
        
        // Errors outside the date checks end the parse, and the items gathered so far are
        // returned.
        return arrayList;
    }	

}
