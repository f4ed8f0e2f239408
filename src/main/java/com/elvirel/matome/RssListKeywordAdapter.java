/*
 * Renders keyword rows from Item objects: it inflates a light or dark row layout according to
 * theme_color, resizes the keyword TextView according to charsize, and sets the title color from
 * the item's read state and the theme. charsize and screen density are read once in the
 * constructor, so a changed size preference only takes effect with a new adapter. theme is reread
 * only when a row view is inflated; recycled views reuse the last value read.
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

public class RssListKeywordAdapter extends ArrayAdapter<Item> {
    private LayoutInflater mInflater;
    private TextView mTitle;
    private String theme;
    /**
     * The default "m" matches none of the size branches in getView, so the layout's own text size
     * and height are kept.
     */
    private String charsize = "m";
    private SharedPreferences sp;
    /**
     * Pixels per dp, used to turn the dp row heights into pixels.
     */
    private float scale = 0;
    private Context contextTemp = null;

    public RssListKeywordAdapter(Context context, List<Item> items) {
        super(context, 0, items);
        this.contextTemp = context;
        sp = PreferenceManager.getDefaultSharedPreferences(contextTemp);
        charsize = sp.getString("charsize", "m");
        mInflater = (LayoutInflater) context
                                              .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        scale = context.getResources().getDisplayMetrics().density;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        View view;
        Item item;
        String title = null;
        view = convertView;

        // A recycled convertView already has a row layout and is reused as it is.
        if (view == null) {
        	theme = sp.getString("theme_color", "hl");
    		if (theme.equalsIgnoreCase("hl") || theme.equalsIgnoreCase("hlp") || theme.equalsIgnoreCase("hld") || theme.equalsIgnoreCase("ld")) {
    			view = mInflater.inflate(R.layout.griddata_keyword, null);
    		} else {
    			view = mInflater.inflate(R.layout.griddata_keyword_black, null);
    		}
        }

        item = getItem(pos);
        if (item != null) {
        	mTitle = (TextView) view.findViewById(R.id.keyword);
        	// Heights convert dp to pixels, rounded to the nearest pixel: for "l" at density 2.0,
        	// 48 * 2.0 + 0.5 = 96.5, truncated to 96. Text sizes are in sp.
        	if(charsize.equalsIgnoreCase("lll")) {
        		mTitle.setTextSize(22);
        		mTitle.setLayoutParams(new LinearLayout.LayoutParams(
            			LinearLayout.LayoutParams.WRAP_CONTENT, (int) (52 * scale + 0.5f)));
        	} else if (charsize.equalsIgnoreCase("ll")) {
        		mTitle.setTextSize(20);
        		mTitle.setLayoutParams(new LinearLayout.LayoutParams(
            			LinearLayout.LayoutParams.WRAP_CONTENT, (int) (50 * scale + 0.5f)));
        	} else if (charsize.equalsIgnoreCase("l")) {
        		mTitle.setTextSize(18);
        		mTitle.setLayoutParams(new LinearLayout.LayoutParams(
            			LinearLayout.LayoutParams.WRAP_CONTENT, (int) (48 * scale + 0.5f)));
        	} else if (charsize.equalsIgnoreCase("s")) {
        		mTitle.setTextSize(15);
        		mTitle.setLayoutParams(new LinearLayout.LayoutParams(
            			LinearLayout.LayoutParams.WRAP_CONTENT, (int) (37 * scale + 0.5f)));
        	} else if (charsize.equalsIgnoreCase("ss")) {
        		mTitle.setTextSize(14);
        		mTitle.setLayoutParams(new LinearLayout.LayoutParams(
            			LinearLayout.LayoutParams.WRAP_CONTENT, (int) (36 * scale + 0.5f)));
        	} else if (charsize.equalsIgnoreCase("sss")) {
        		mTitle.setTextSize(13);
        		mTitle.setLayoutParams(new LinearLayout.LayoutParams(
            			LinearLayout.LayoutParams.WRAP_CONTENT, (int) (35 * scale + 0.5f)));
        	}
            // A null title leaves title null, so setText shows an empty row.
            if (item.getTitle() != null) {
            	title = item.getTitle().toString();
            }
            // On dark themes read items turn grey; unread items get dark text on the four light
            // themes and light grey text on the others.
            if (item.getReadState()) {
            	if (!(theme.equalsIgnoreCase("hl") || theme.equalsIgnoreCase("hlp") || theme.equalsIgnoreCase("hld") || theme.equalsIgnoreCase("ld"))) {
					// 読んだ記事の文字色
					mTitle.setTextColor(Color.rgb(150, 150, 150));
				}
            } else {
            	if (theme.equalsIgnoreCase("hl") || theme.equalsIgnoreCase("hlp") || theme.equalsIgnoreCase("hld") || theme.equalsIgnoreCase("ld")) {
					mTitle.setTextColor(Color.rgb(40, 40, 40));
				} else {
					// 読んでいない記事の文字色
					mTitle.setTextColor(Color.rgb(220, 220, 220));
				}
            }
            if (mTitle != null) {
            	mTitle.setText(title);
            }
        }
        return view;
    }
}
