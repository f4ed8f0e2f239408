/*
 * Shows search results for a keyword passed in the launching Intent, loading them page by page
 * through TaskSearch into a list adapter. onCreate applies the theme and layout chosen in
 * preferences, wires the list listeners and starts the first fetch. Later pages are requested by
 * tapping the footer or scrolling to the bottom. Each of these raises the shared offset field, and
 * each runs only when no task is running. The stop flag set through stopSearch blocks
 * scroll-triggered loading until the footer is tapped again. A tap opens a row, a long press saves
 * it as a favourite, and the refresh menu item resets offset to zero and reloads.
 */
package com.elvirel.matome;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SearchActivity extends Activity {
	/**
	 * Set by stopSearch and cleared by a footer tap; while true, scrolling to the bottom fetches
	 * nothing.
	 */
	private boolean stop = false;
	private Bundle extras;
	private String keyword;
	private ArrayList<Item> itemSearch;
	private RssListNewAdapter adapterSearch;
	private ListView listViewSearch;
	private EditText edit;
	private View footer;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private SharedPreferences sp;
	private TaskSearch taskSearch;
	/**
	 * Page counter passed to each TaskSearch: 0 for the first load and for refresh, raised by one
	 * on each footer tap or bottom scroll.
	 */
	private int offset = 0;
	/**
	 * Preference code for the footer text size; "m" and any unlisted code keep the layout's size.
	 */
	private String charsize = "m";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sp = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this);
		String theme = sp.getString("theme_color", "hl");
		charsize = sp.getString("charsize", "m");
		// The theme has to be applied before setContentView below to take effect; "hl" and "hlp"
		// share the light Holo theme, and unknown values fall to DeviceDefault.
		if (theme.equalsIgnoreCase("hl") || theme.equalsIgnoreCase("hlp")){
			//ライトホロ
			setTheme(android.R.style.Theme_Holo_Light);
		} else if (theme.equalsIgnoreCase("hld")){
			//タイトルバー青 画面白
			setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
		} else if (theme.equalsIgnoreCase("ld")){
			setTheme(android.R.style.Theme_DeviceDefault_Light);
		} else if (theme.equalsIgnoreCase("hd")){
			setTheme(android.R.style.Theme_Holo);
		} else {
			setTheme(android.R.style.Theme_DeviceDefault);
		}
		// Keeps the soft keyboard hidden when the screen opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Window features have to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The four light themes get the light layout and every other theme gets the black one.
		if (theme.equalsIgnoreCase("hl") || theme.equalsIgnoreCase("hlp") || theme.equalsIgnoreCase("hld")
				|| theme.equalsIgnoreCase("ld")){
			setContentView(R.layout.list_search_layout);
		} else {
			setContentView(R.layout.list_search_layout_black);
		}
        
        // Clears only the show-home bit, which hides the app icon while the up arrow stays
        // enabled.
        getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// A failure here is swallowed and leaves dbHelper or db null; the long-press handler wraps
		// its insert in its own try.
		try{
			dbHelper = new DatabaseHelper(this);
			db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
		}
		
		// With no extras the keyword is empty, and that empty keyword is still searched and shown
		// in the title.
		extras = getIntent().getExtras(); 
		if(extras == null) {
			keyword = "";
		} else{
			keyword = extras.getString("keyword");
		}
		setTitle("「" + keyword + "」の検索結果");
		edit = new EditText(this);
		edit.setInputType(InputType.TYPE_CLASS_TEXT);
        listViewSearch = (ListView)findViewById(R.id.listSearch);
		//ArrayAdapterへArrayListを登録
		itemSearch = new ArrayList<Item>();
		adapterSearch = new RssListNewAdapter(this, itemSearch);

		// The footer doubles as a "load more" button and holds the status text and progress bar.
		footer = getLayoutInflater().inflate(R.layout.list_footer, null);
		footer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Taps are ignored while a fetch runs, so two pages are never requested at once.
				if(taskSearch != null && taskSearch.getStatus() == AsyncTask.Status.RUNNING ) {
					//何もしない
				} else {
					// Tapping the footer re-enables scroll loading after stopSearch.
					stop = false;
					TextView txt = (TextView)findViewById(R.id.fotterText);
					txt.setText("読み込み中...");
				    //オフセットをインクリメント
					offset++;
                    // Guards against the int wrapping to a negative value.
                    if ( offset < 0 ) offset = 0;// intのレンジ
					//オフセットを渡してTask動かす
					taskSearch = new TaskSearch(SearchActivity.this, adapterSearch, listViewSearch, null, 0, offset, 1);
					try {
						// The keyword is URL-encoded as UTF-8; every Java runtime supports UTF-8,
						// so the catch is not expected to run.
						taskSearch.execute("http://matome-server.example/search?" + URLEncoder.encode(keyword, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		// The footer is added before setAdapter, which older ListView versions require.
		listViewSearch.addFooterView(footer);
		listViewSearch.setAdapter(adapterSearch);
		//リスナーを登録して、スクロールイベントを感知させます
		listViewSearch.setScrollingCacheEnabled(false);
			listViewSearch.setOnScrollListener(new OnScrollListener(){
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,	int totalItemCount) {
					// onScroll fires repeatedly during a scroll, so the running-task check keeps
					// it to one fetch at a time.
					if(taskSearch != null && taskSearch.getStatus() == AsyncTask.Status.RUNNING ) {
		                //何もしない
		            } else {
		                if ( stop ) return;
		                // Past 1000 pages, scrolling stops fetching. A load also needs
		                // firstVisibleItem > 0 and totalItemCount, which counts the footer, equal
		                // to first + visible + 1. For example, 20 rows plus the footer make 21,
		                // and first 12 with 8 visible gives 21, so the last data row has reached
		                // the bottom.
		                if ( offset > 1000 ) return;// ないだろうけど
		                //スクロールにより、画面上に見えていないアイテムが存在していて、かつ、
		                if (firstVisibleItem > 0) {
		                    //最新のデータを読み込んでいた場合は末尾にフッターが付く(=一番下までスクロールされてしまった)
		                    if (totalItemCount == firstVisibleItem + visibleItemCount + 1) {
		                        //一番下までスクロールされていたら、さらに過去の記事を取得しに行く
		                        TextView txt = (TextView)findViewById(R.id.fotterText);
		                        txt.setText("読み込み中...");
                                //オフセットをインクリメント
                                offset++;
                                taskSearch = new TaskSearch(SearchActivity.this, adapterSearch, listViewSearch, null, 0, offset, 1);
                                try {
                                    taskSearch.execute("http://matome-server.example/search?" + URLEncoder.encode(keyword, "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
		                    }
		                }
		            }
				}
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
			});
		
		// First page request, with offset 0.
		taskSearch = new TaskSearch(this, adapterSearch, listViewSearch, null, 0, 0, 1);
		try {
			taskSearch.execute("http://matome-server.example/search?" + URLEncoder.encode(keyword, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		listViewSearch.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A position at or past the end of the data, such as the footer row, is mapped to
				// the last item.
				if (position >= itemSearch.size()){
					position = itemSearch.size() - 1;
				}
				Item item = itemSearch.get(position);
				// Links with the hard-coded prefix open in an external app through ACTION_VIEW;
				// all other links go to WebActivity with their title, description and link.
				if ((item != null) && (item.getLink() != null) && item.getLink().toString().startsWith("http://adservice223")){
					Uri uri = Uri.parse(item.getLink().toString());
					Intent intentSearch = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intentSearch);
				} else {
					Intent webIntent = new Intent(SearchActivity.this,WebActivity.class);
					webIntent.putExtra("TITLE", item.getTitle());
					webIntent.putExtra("DESCRIPTION", item.getDescription());
					webIntent.putExtra("url", item.getLink());
					// Names the same WebActivity by package and class, replacing the component set
					// by the constructor.
					webIntent.setClassName("com.elvirel.matome", "com.elvirel.matome.WebActivity");
					startActivity(webIntent);
				}
				// The tapped view is passed as convertView, so the adapter can rebind that row
				// with the new read state without a full refresh.
				item.setReadState(true);
				adapterSearch.getView(position, v, parent);
			}
		});

		listViewSearch.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
				// When the preference is off, returning true still consumes the long press, so no
				// save happens and no click follows.
				if (!sp.getBoolean("longclick", true)){
					return true;
				}
				if (position >= itemSearch.size()){
					position = itemSearch.size() - 1;
				}
				Item item = itemSearch.get(position);
				try{
					// Saves the title and link as a favourite; any exception, including one from a
					// database that failed to open, shows the failure toast instead.
					dbHelper.insert(db, item.getTitle().toString(), item.getLink().toString());
					Toast.makeText(SearchActivity.this, "お気に入りに登録しました", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(SearchActivity.this, "お気に入りの登録に失敗しました。しばらくたってからやり直してみてください", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
		// Footer text size in sp by charsize, from 22 for "lll" down to 13 for "sss".
		TextView txt2 = (TextView)findViewById(R.id.fotterText);
		if (charsize.equalsIgnoreCase("lll")){
			txt2.setTextSize(22.0f);
		} else if (charsize.equalsIgnoreCase("ll")){
			txt2.setTextSize(20.0f);
		} else if (charsize.equalsIgnoreCase("l")){
			txt2.setTextSize(18.0f);
		} else if (charsize.equalsIgnoreCase("s")){
			txt2.setTextSize(15.0f);
		} else if (charsize.equalsIgnoreCase("ss")){
			txt2.setTextSize(14.0f);
		} else if (charsize.equalsIgnoreCase("sss")){
			txt2.setTextSize(13.0f);
		}
		// Status text shown while the first load runs.
		txt2.setText("読み込み中...");
	}
	
	/**
	 * Back finishes this screen and consumes the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
			SearchActivity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	/**
	 * Adds the refresh item, id 3, to the action bar.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //これを呼ばないとメニューが表示されない!?
		populateMenu(menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Re-enables item 3 each time the menu is prepared, and returns true so the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //選択可能/表示可能にする
        menu.findItem(3).setEnabled(true);

        return true;
    }

    /*
     * 再読み込み
     * アイコンの位置(ActionBar)
     * */
    private void populateMenu(Menu menu) {
    	//grouId,itemId,order,title
    	menu.add(Menu.NONE, 3, Menu.NONE, "再読み込み").setIcon(R.drawable.ic_menu_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * 選択イベント
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // applyMenuChoice handles the home and refresh items; any other item goes to the
        // superclass.
        return applyMenuChoice(item) || super.onOptionsItemSelected(item);
    }

    /**
     * メニューアイテムを選択したときの処理
     */
    private boolean applyMenuChoice(MenuItem item) {
           int itemId = item.getItemId();//MenuItemから選択されたアイテムのIDを取得
           switch(itemId){//IDで分岐
			case android.R.id.home:
				SearchActivity.this.finish();
				return true;
            // Refresh resets paging to the first page. It is the only request that passes 0 as the
            // last TaskSearch argument.
            case 3://再読み込み
            	Toast.makeText(SearchActivity.this, "記事を読み込み中", Toast.LENGTH_SHORT).show();
				offset = 0;
            	taskSearch = new TaskSearch(this, adapterSearch, listViewSearch, null, 0, 0, 0);
            	try {
					taskSearch.execute("http://matome-server.example/search?" + URLEncoder.encode(keyword, "UTF-8"));
					// Jumps to the top right after the task starts, before its results arrive.
					listViewSearch.setSelection(0);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
                return true;
           }
           return false;
    }
	
	@Override
	public void onDestroy() {
		// dbHelper is null when its constructor threw in onCreate.
		if (dbHelper != null) {
			dbHelper.close();
		}
		super.onDestroy();
	}
    @Override
    protected void onPause() {
    	super.onPause();
    }
    public void onRestart() {
    	super.onRestart();
    }
    @Override
    public void onResume() {
    	super.onResume();
    }

    /**
     * Public, so other code can end scroll paging; only a footer tap clears the flag again.
     */
    public void stopSearch(){
    	stop = true;
    }
}
