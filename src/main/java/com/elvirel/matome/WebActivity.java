/*
 * Shows a web page in a WebView, taking its first title and URL from the launching Intent's
 * extras, with an options menu to reload or stop, page down, open in a browser, save to favorites
 * and share. MyWebViewClient keeps urlbase and pageTitle current as pages load, hands some links
 * to other activities, and flips the second menu item between stop and reload through loadFlag.
 * MyWebChromeClient replaces the whole content view with a full-screen custom view. The Back
 * branch of onKeyDown or onHideCustomView puts the saved L2 layout back. The load callbacks can
 * only relabel the menu after onCreateOptionsMenu has stored it; until then they skip it.
 */
package com.elvirel.matome;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class WebActivity extends Activity {
    /**
     * Appended after the hashtag in shared text when the "share" preference is true, which is the
     * default.
     */
    private static final String APP_SHORT_LINK = "http://bit.ly/1pVy1Pi";
    /**
     * Only ONE, TWO, FOUR, SEVEN, EIGHT and NINE are added in populateMenu, and
     * onPrepareOptionsMenu looks up exactly those six.
     */
    private static final int ONE_ID = Menu.FIRST + 1;
    private static final int TWO_ID = Menu.FIRST + 2;
    private static final int THREE_ID = Menu.FIRST + 3;
    private static final int FOUR_ID = Menu.FIRST + 4;
    private static final int FIVE_ID = Menu.FIRST + 5;
    private static final int SIX_ID = Menu.FIRST + 6;
    private static final int SEVEN_ID = Menu.FIRST + 7;
    private static final int EIGHT_ID = Menu.FIRST + 8;
    private static final int NINE_ID = Menu.FIRST + 9;
    private static final int TEN_ID = Menu.FIRST + 10;

    /**
     * True from onPageStarted to onPageFinished, but set only while menu exists. TWO_ID reads it
     * to choose between stopLoading and reload.
     */
    private boolean loadFlag = false;
    /**
     * Starts as the TITLE extra, or empty without extras, and is replaced by each finished page's
     * title. Favorites and sharing read it.
     */
    private String pageTitle = null;
    private WebView mWebView;
    /**
     * Starts as the url extra, then is overwritten at every page start and finish, so the browser,
     * favorites and share actions act on the latest page.
     */
    private String urlbase;
    /**
     * Stored by populateMenu so the WebView callbacks can relabel item 1. It stays null until the
     * options menu is first created.
     */
    private Menu menu;
    /**
     * Read from the hs preference. True turns JavaScript off.
     */
    private boolean hspeed = true;
    private EditText edit;
    /**
     * Opened lazily on the first favorites save and then reused.
     */
    private SQLiteDatabase db = null;
    private Bundle extras;
    private DatabaseHelper dbHelper = null;

    /**
     * These four are set together by onShowCustomView. A non-null mCustomViewContainer marks
     * full-screen mode for onKeyDown.
     */
    private View mVideoView = null;
    private FrameLayout mContentView = null;
    private FrameLayout mCustomViewContainer = null;
    private CustomViewCallback mCustomViewCallback = null;

    @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Window features must be requested before setContentView adds content, or
        // Android throws; setTheme must also run before the layout is inflated.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // The theme preference defaults to hl. For example, hl or hlp give Holo Light, and any
        // unmatched value such as dd falls to the device default theme.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WebActivity.this);
        String themeColor = pref.getString("theme_color", "hl");
        if (themeColor.equalsIgnoreCase("hl") || themeColor.equalsIgnoreCase("hlp")) {
            this.setTheme(android.R.style.Theme_Holo_Light);
        } else if (themeColor.equalsIgnoreCase("hld")) {
            this.setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
        } else if (themeColor.equalsIgnoreCase("ld")) {
            this.setTheme(android.R.style.Theme_DeviceDefault_Light);
        } else if (themeColor.equalsIgnoreCase("hd")) {
            this.setTheme(android.R.style.Theme_Holo);
        } else {
            this.setTheme(android.R.style.Theme_DeviceDefault);
        }

        setContentView(R.layout.web);

        // Kept so the layout can be put back after a full-screen view replaces it.
        mContentView = (FrameLayout) findViewById(R.id.L2);

        // This hides the app icon, while setDisplayHomeAsUpEnabled still shows the up arrow.
        getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);

        // HOME キーの表示切替
        getActionBar().setDisplayHomeAsUpEnabled(true);

        extras = getIntent().getExtras();

        // With extras but no TITLE key, getString returns null, and the share case checks for
        // that.
        if (extras == null) {
            pageTitle = "";
        } else {
            pageTitle = extras.getString("TITLE");
        }

        this.setTitle(pageTitle);

        // Bundle値をIntentから取り出す

        extras = getIntent().getExtras();

        if (extras != null) {
            urlbase = extras.getString("url");
        }
        edit = new EditText(this);
        edit.setInputType(InputType.TYPE_CLASS_TEXT);

        mWebView = (WebView) findViewById(R.id.webExternal);

        // Only hd and dd get a black page background; hd is Holo and dd falls to the device
        // default theme above.
        if (themeColor.equalsIgnoreCase("hd") || themeColor.equalsIgnoreCase("dd")) {
            mWebView.setBackgroundColor(Color.BLACK);
        }

        mWebView.setWebViewClient(new MyWebViewClient());
        // The default is true, so JavaScript stays off unless the user clears the hs preference.
        hspeed = pref.getBoolean("hs", true);

        if (hspeed) {
            mWebView.getSettings().setJavaScriptEnabled(false);
        } else {
            mWebView.getSettings().setJavaScriptEnabled(true);
        }
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        mWebView.setWebChromeClient(new MyWebChromeClient());
        // After a rotation the saved page and its history come back instead of the first URL.
        if (icicle == null || mWebView.restoreState(icicle) == null) {
            mWebView.loadUrl(urlbase);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // While a full-screen view is shown, Menu is consumed so the options menu cannot open
            // over it.
            case KeyEvent.KEYCODE_MENU:
                if (mCustomViewContainer != null
                        && mCustomViewContainer.isShown()) {
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            case KeyEvent.KEYCODE_BACK:
                // Back first leaves full-screen mode. If a child view was captured, it is removed
                // and the callback is told. In every case L2 is shown again and the container is
                // cleared, so this press is consumed and the next Back reaches page history.
                if (mCustomViewContainer != null) {
                    mCustomViewContainer.setVisibility(View.GONE);
                    if (mVideoView != null) {
                        mVideoView.setVisibility(View.GONE);
                        mCustomViewContainer.removeView(mVideoView);
                        mVideoView = null;
                        mCustomViewContainer.setVisibility(View.GONE);
                        mCustomViewCallback.onCustomViewHidden();
                    }
                    mContentView.setVisibility(View.VISIBLE);
                    setContentView(mContentView);
                    this.mCustomViewContainer = null;

                    return true;
                }
                // With no history, Back closes the activity; otherwise it steps back one page.
                if (!mWebView.canGoBack()) {
                    finish();
                    return true;
                } else {
                    mWebView.goBack();
                    return true;
                }
            default:
                return super.onKeyDown(keyCode, event);

        }
    }

    @SuppressLint("NewApi")
    private class MyWebViewClient extends WebViewClient {

        ProgressDialog progressDialog;

        public MyWebViewClient() {

            progressDialog = new ProgressDialog(WebActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("読み込み中...");
            progressDialog.setCancelable(true);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Recorded at start, so menu actions use the page being loaded even if it never
            // finishes.
            urlbase = url;
            String test = url.toLowerCase();

            // Matching is by substring on the lowercased URL, so a listed host anywhere in the URL
            // counts. Such URLs, and store app-details pages over http or https, go to whatever
            // app handles ACTION_VIEW while this WebView keeps loading.
            if (test.contains("imgur.com") || test.contains("instagram.com")
                    || test.contains("twitter.com")
                    || test.contains("youtube.com")
                    || test.contains("nicovideo.jp")
                    || test.startsWith("http://play.google.com/store/apps/details")
                    || test.startsWith("https://play.google.com/store/apps/details")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if (test.endsWith(".jpeg") || test.endsWith(".jpg") || test.endsWith(".png") || test.endsWith(".gif")) {
                Intent i = new Intent();

                i.putExtra("url", url);

                i.setClassName("com.elvirel.matome", "com.elvirel.matome.ImageActivity");
                startActivity(i);

            }

            WebActivity.this.setProgressBarIndeterminateVisibility(true);

            // Index 1 is the reload item because populateMenu adds it second. A load that starts
            // before the menu exists leaves loadFlag false.
            if (menu != null) {

                menu.getItem(1)
                        .setTitle("停止")
                        .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
                loadFlag = true;
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            urlbase = url;

            if (menu != null) {
                menu.getItem(1)
                        .setTitle("再読み込み")
                        .setIcon(R.drawable.ic_menu_refresh);
                loadFlag = false;
            }

            String test = url.toLowerCase();

            // Same hosts and image endings as onPageStarted, but without the store pages, so the
            // WebView steps back from a page that was already handed off.
            if (test.contains("imgur.com") || test.contains("instagram.com")
                    || test.contains("twitter.com")
                    || test.contains("youtube.com")
                    || test.contains("nicovideo.jp") || test.endsWith(".jpeg")
                    || test.endsWith(".jpg") || test.endsWith(".png")
                    || test.endsWith(".gif")) {
                view.goBack();
            }

            // If the page has no title, the previous pageTitle is kept, and share and favorites use it.
            if (view.getTitle() != null) {
                WebActivity.this.setTitle(view.getTitle());
                pageTitle = view.getTitle();
            }

            // Ends the title-bar spinner that onPageStarted turned on, using the feature requested
            // in onCreate.
            WebActivity.this.setProgressBarIndeterminateVisibility(false);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        populateMenu(menu);

        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to show. Returning true lets the menu be displayed.
        menu.findItem(ONE_ID).setEnabled(true);
        menu.findItem(TWO_ID).setEnabled(true);
        menu.findItem(FOUR_ID).setEnabled(true);
        menu.findItem(SEVEN_ID).setEnabled(true);
        menu.findItem(EIGHT_ID).setEnabled(true);
        menu.findItem(NINE_ID).setEnabled(true);
        return true;
    }

    private void populateMenu(Menu menu) {

        // The add order matters: the reload item must be second, because the load callbacks
        // address it as getItem(1). Only share asks for a place in the action bar.
        menu.add(Menu.NONE, ONE_ID, Menu.NONE, "記事一覧")
                .setIcon(android.R.drawable.ic_menu_revert);
        menu.add(Menu.NONE, TWO_ID, Menu.NONE, "再読み込み").setIcon(
                R.drawable.ic_menu_refresh);

        menu.add(Menu.NONE, NINE_ID, Menu.NONE, "ボトム").setIcon(
                R.drawable.ic_menu_download);
        menu.add(Menu.NONE, EIGHT_ID, Menu.NONE, "ブラウザで開く").setIcon(
                android.R.drawable.ic_menu_view);
        menu.add(Menu.NONE, FOUR_ID, Menu.NONE, "お気に入りに登録").setIcon(
                R.drawable.ic_menu_star);

        menu.add(Menu.NONE, SEVEN_ID, Menu.NONE, "共有").setIcon(
                android.R.drawable.ic_menu_share).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);

        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // IDs not handled by applyMenuChoice fall through to the superclass.
        return (applyMenuChoice(item) || super.onOptionsItemSelected(item));
    }

    private boolean applyMenuChoice(MenuItem item) {
        int action;
        action = item.getItemId();

        switch (action) {
            // The up arrow and the article-list item both just close this activity.
            case android.R.id.home:
                finish();
                return true;

            case ONE_ID: {
                finish();
                return true;
            }

            case TWO_ID: {
                // For example, a tap mid-load, with loadFlag true, stops the load; after
                // onPageFinished the same item reloads the page.
                if (loadFlag) {
                    mWebView.stopLoading();
                } else {
                    mWebView.reload();
                }
                return true;
            }

            case NINE_ID: {
                // Passing true scrolls straight to the bottom of the page rather than one screen
                // down.
                mWebView.pageDown(true);
                return true;
            }

            case EIGHT_ID:
                // Hands the current page URL to an external ACTION_VIEW handler.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse(urlbase)));
                return true;

            case FOUR_ID:
                try {
                    // The helper and database are opened only once. An error while opening is
                    // swallowed here, and any exception from the insert below turns into the
                    // failure toast.
                    if (dbHelper == null || db == null) {
                        try {
                            dbHelper = new DatabaseHelper(this);
                            db = dbHelper.getWritableDatabase();
                        } catch (Exception e) {

                        }
                    }

                    dbHelper.insert(db, pageTitle, urlbase);
                    Toast.makeText(this, "お気に入りに登録しました", Toast.LENGTH_SHORT)
                            .show();
                } catch (Exception e) {
                    Toast.makeText(this, "お気に入りの登録に失敗しました。しばらくたってからやり直してみてください",
                            Toast.LENGTH_SHORT).show();
                }
                return (true);

            case SEVEN_ID: {

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");

                // The share preference defaults to true, which appends APP_SHORT_LINK. For
                // example, title T and URL u give "T u #まとめx3 " followed by the link.
                boolean share = PreferenceManager.getDefaultSharedPreferences(
                        WebActivity.this).getBoolean("share", true);

                // pageTitle can be null or the literal text "null". Either way the share text leaves out
                // the title.
                if (pageTitle == null || pageTitle.equalsIgnoreCase("null")) {
                    if (share == false) {
                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                        intent.putExtra(Intent.EXTRA_TEXT, urlbase + " #まとめx3"
                        );

                    } else {
                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                        intent.putExtra(Intent.EXTRA_TEXT, urlbase + " #まとめx3 " + APP_SHORT_LINK);

                    }
                } else {
                    if (share == false) {
                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                        intent.putExtra(Intent.EXTRA_TEXT, pageTitle
                                + " " + urlbase + " #まとめx3");

                    } else {
                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                        intent.putExtra(Intent.EXTRA_TEXT, pageTitle
                                + " " + urlbase + " #まとめx3 " + APP_SHORT_LINK);

                    }
                }

                // If no app accepts ACTION_SEND, the page is opened with ACTION_VIEW instead. Any
                // other exception from starting the share is ignored.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlbase));
                    startActivity(i);

                } catch (Exception e) {

                }
            }

            // The share case returns true on every path, even when nothing was started.
            return true;

        }
        return (false);
    }

    /**
     * Both onShowCustomView overloads do the same swap. A view that is not a FrameLayout is
     * ignored, and the page stays visible.
     */
    private class MyWebChromeClient extends WebChromeClient {

        @SuppressWarnings("deprecation")
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            if (view instanceof FrameLayout) {

                mCustomViewContainer = (FrameLayout) view;
                mCustomViewCallback = callback;

                mContentView = (FrameLayout) findViewById(R.id.L2);

                // The focused child is taken as the video view. If nothing has focus, it stays
                // null: onHideCustomView then does nothing, while Back still restores L2 without
                // calling the callback.
                mVideoView = mCustomViewContainer.getFocusedChild();

                mContentView.setVisibility(View.GONE);
                mCustomViewContainer.setVisibility(View.VISIBLE);
                // Replaces the whole window content with the full-screen view; L2 is only hidden,
                // and it is kept in mContentView.
                setContentView(mCustomViewContainer);
            }
        }

        /**
         * This overload also receives a requested orientation, which is ignored here.
         */
        public void onShowCustomView(View view, int requestedOrientation,
                CustomViewCallback callback) {

            if (view instanceof FrameLayout) {
                mCustomViewContainer = (FrameLayout) view;
                mCustomViewCallback = callback;

                mContentView = (FrameLayout) findViewById(R.id.L2);

                mVideoView = mCustomViewContainer.getFocusedChild();

                mContentView.setVisibility(View.GONE);
                mCustomViewContainer.setVisibility(View.VISIBLE);
                setContentView(mCustomViewContainer);
            }
        }

        @Override
        public void onHideCustomView() {

            // Without a captured child, nothing is undone and full-screen mode stays.
            if (mVideoView == null) {
                return;
            }

            mVideoView.setVisibility(View.GONE);

            mCustomViewContainer.removeView(mVideoView);
            mVideoView = null;

            mCustomViewContainer.setVisibility(View.GONE);
            // The WebView is told that the custom view is gone, after the view has been removed
            // from the container.
            mCustomViewCallback.onCustomViewHidden();

            mContentView.setVisibility(View.VISIBLE);
            // As with Back, the original layout is set again and Back goes to the page history.
            setContentView(mContentView);
            mCustomViewContainer = null;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Stores the WebView's pages and history in the bundle that onCreate passes to
        // restoreState. pageTitle and urlbase are rebuilt from the Intent and the next load
        // callbacks.
        mWebView.saveState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // WebView.onResume is looked up and called by reflection. If the method is missing or
            // the call fails, the exception is ignored and the WebView is left as it was.
            WebView.class.getMethod("onResume").invoke(mWebView);
        } catch (IllegalArgumentException e) {
            ;
        } catch (SecurityException e) {
            ;
        } catch (IllegalAccessException e) {
            ;
        } catch (InvocationTargetException e) {
            ;
        } catch (NoSuchMethodException e) {
            ;
        }
    }

    @Override
    protected void onPause() {

        try {
            // Mirrors onResume: the WebView is paused by reflection before super.onPause.
            WebView.class.getMethod("onPause").invoke(mWebView);
        } catch (IllegalArgumentException e) {
            ;
        } catch (SecurityException e) {
            ;
        } catch (IllegalAccessException e) {
            ;
        } catch (InvocationTargetException e) {
            ;
        } catch (NoSuchMethodException e) {
            ;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Teardown order: empty the layout, stop loading, and drop both clients so no callback
        // reaches this activity, then destroy the WebView. The helper is closed only if a
        // favorites save created it.
        mContentView.removeAllViews();
        mWebView.stopLoading();
        mWebView.setWebViewClient(null);
        mWebView.setWebChromeClient(null);
        mWebView.destroy();
        mWebView = null;
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }
}
