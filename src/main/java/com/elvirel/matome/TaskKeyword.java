/*
 * Downloads an XML feed in the background and turns each item element into an Item with title,
 * creator as site, description, link and date. It then fills a grid adapter on the UI thread. When
 * the view code is 0 and the adapter already holds rows, parsing keeps only items whose date, read
 * as a whole number, is smaller than the last row's, and onPostExecute appends those. Any other
 * view code replaces the adapter contents. A failed download gives null, which shows a toast only
 * if the adapter is empty and addMode is 0.
 */
package com.elvirel.matome;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Xml;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TaskKeyword extends AsyncTask<String, Integer, List<Item>>{
    private Activity mActivity;
    private RssListKeywordAdapter mAdapter;
    private int currentView;
    int offset = 0;
	private int addMode = 0;
  
    /**
     * The grid and footer arguments are not kept; only the activity, adapter, view code, offset
     * and addMode are stored.
     */
    public TaskKeyword(Activity activity, RssListKeywordAdapter adapter, GridView list, View footerView, int view, int offset, int addMode){
	    this.mActivity = activity;
	    this.mAdapter = adapter;
	    this.currentView = view;
	    this.offset = offset;
		this.addMode = addMode;
	}
    @Override
    protected void onPreExecute() {
    }
    protected List<Item> doInBackground(String... urlString) {
    	List<Item> result = null;
	    // A connection or URL failure leaves result null, which onPostExecute treats as a failed
	    // connection.
	    try {
	        //URLを作成
	        URL rssUrl = new URL(urlString[0]);
	        //URLに対し接続し、InputStreamに入力
	        InputStream is = rssUrl.openConnection().getInputStream();
	        //解析したデータをArraylistで渡す
	        result = parseXml(is);
	        is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
	    return result;
    }

    protected void onPostExecute(List<Item> xmlList) {
    	if (xmlList == null) {
			if (mAdapter.getCount() < 1 && addMode == 0) {
				Toast.makeText(mActivity, "接続できませんでした", Toast.LENGTH_SHORT).show();		
			}
			
		} else {
			// View 0 keeps only items older than the last row, so they are added after it.
			if (currentView != 0) {
				mAdapter.clear();
			}
	        for(int i = 0; i < xmlList.size(); i++){
				mAdapter.add(xmlList.get(i));
		    }
        mAdapter.notifyDataSetChanged();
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
        // Parse errors are caught inside this method, so the items collected so far are returned
        // rather than null.
        try {
            //Pull解析を行う
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(is, null);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG://開始タグを見つけたら
                    String name = xpp.getName();//その名前を取得します
                    // Fields are recorded only after the first item starts, so channel-level title
                    // and link tags before it are ignored.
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
    					//最後の項目より古ければaddする
                    	if (mAdapter.getCount() > 0 && currentView == 0){
                    		Item last = mAdapter.getItem(mAdapter.getCount() - 1);	
                            // Dates are compared as decimal longs: a last row of 20130105 keeps a
                            // new item of 20130104 but drops one of 20130105. A date that is not a
                            // whole number throws and ends the parse with what was gathered so
                            // far.
                            if (Long.valueOf(last.getDate().toString()).longValue() > Long.valueOf(info.getDate().toString()).longValue()){
                            	arrayList.add(info);
                            }
                    	} else {
                    		// With an empty adapter or a view code other than 0, every item is
                    		// kept.
                    		arrayList.add(info);
                    	}
                    }
                    break;
                }
                eventType = xpp.next();//次の項目へ            
            }
        } catch (Exception e) {
        	
           e.printStackTrace();
        }
        return arrayList;
    }	

}
