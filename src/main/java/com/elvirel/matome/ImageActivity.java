/*
 * Previews one image URL, received as the url extra, in a WebView with zoom controls and a
 * progress bar shown while the page loads. The save menu item first checks for external storage
 * write permission and only asks for it when it is missing. With permission, it downloads the URL
 * on a worker thread into a Matome folder on external storage, registers the file with MediaStore,
 * and reports the outcome by toast on the UI thread through the shared result flag. Up closes the
 * screen, and onDestroy tears down the WebView.
 */
package com.elvirel.matome;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.regex.Pattern;

public class ImageActivity extends Activity {
	/**
	 * Save outcome written by the worker thread and read by the toast it posts to the UI thread
	 * afterwards. Being static, it is shared by all instances.
	 */
	private static boolean result = true;
	private String url;
	private ContentResolver contentResolver;
	private ContentValues values;
	/**
	 * Target folder under the external storage root, computed once when the class loads. It ends
	 * with a slash so a file name can be appended directly.
	 */
	private static final String SD_FILEPATH = Environment.getExternalStorageDirectory().getPath() + "/Matome/";
	private Bundle extras;
	/**
	 * Menu id of the save item, matched in applyMenuChoice.
	 */
	private static final int ONE_ID = 2;
	private ProgressBar progressBar;
    private WebView webView;

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	    // Window features must be requested before setContentView, so this call comes first.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

	    // 設定取得
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String Theme_color = sp.getString("theme_color", "hl");

        // テーマ設定
        if (Theme_color.equalsIgnoreCase("hl")
                || Theme_color.equalsIgnoreCase("hlp")) {
            setTheme(android.R.style.Theme_Holo_Light);
        } else {
            if (Theme_color.equalsIgnoreCase("hld")) {
                setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
            }
            else if (Theme_color.equalsIgnoreCase("ld")) {
                setTheme(android.R.style.Theme_DeviceDefault_Light);
            }
            else if (Theme_color.equalsIgnoreCase("hd")) {
                setTheme(android.R.style.Theme_Holo);
            } else {
                setTheme(android.R.style.Theme_DeviceDefault);
            }
        }

        setContentView(R.layout.image);

        mContentView = ((FrameLayout)findViewById(R.id.L2));
        // Hides the home icon and shows the up arrow, which applyMenuChoice handles as
        // android.R.id.home.
        getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("プレビュー");
        progressBar = (ProgressBar) findViewById(R.id.ProgressBarImage);
	    setProgressBarIndeterminateVisibility(false);

		extras = this.getIntent().getExtras();
		if (extras != null) {
			url = extras.getString("url");
		}


	    // A single ContentValues is reused for every save; each save overwrites the same three
	    // keys before the insert.
	    values = new ContentValues();
		contentResolver = getApplicationContext().getContentResolver();

	    webView = (WebView)findViewById(R.id.webviewImage);

        // 暗色テーマでは背景を黒にする
        if (Theme_color.equalsIgnoreCase("hd")
                || Theme_color.equalsIgnoreCase("dd")) {
            webView.setBackgroundColor(Color.BLACK);
        }
	    webView.setWebViewClient(new MyWebViewClient());
        webView.getSettings().setBuiltInZoomControls(true);
	    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    webView.loadUrl(url);
	    Toast.makeText(this, "メニューボタンで画像の保存ができます", Toast.LENGTH_SHORT).show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		populateMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	}

    // 権限処理
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Shown whatever the grant result is. The save is not retried here, so the user must tap
        // save again.
        Toast.makeText(ImageActivity.this, "アクセスを許可した後に再度お試しください", Toast.LENGTH_LONG).show();
    }

	private boolean applyMenuChoice(MenuItem item) {

        // Saving only requests permission until write access is granted. Up always closes.
        int permissionCheck = ContextCompat.checkSelfPermission(ImageActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 権限をチェックする
        if (item.getItemId() == ONE_ID && permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE);
            return true;
        }

        switch (item.getItemId()) {
	    case ONE_ID:
	    	// Network and file work runs off the UI thread. result is set first, then the toast is
	    	// posted back with runOnUiThread.
	    	new Thread(new Runnable() {
	   	       	 public void run() {
	   	 	       	try {
	   		       	saveFile();
	          		result = true;
	   	       		} catch (Exception e) {
	   	       		result = false;
	   	       		}
	   	       		// 保存の結果を画面に通知する
	   	       		runOnUiThread(new Runnable() {
	   	       			public void run() {
	   	       				if(result)
	   	       				Toast.makeText(ImageActivity.this, "画像を保存しました", Toast.LENGTH_SHORT).show();
	   	       				else
	   	       				Toast.makeText(ImageActivity.this, "画像の保存に失敗しました", Toast.LENGTH_SHORT).show();
	   	       			}
	   	       		});
	   	       	}
	   	        }).start();
             return true;
	    case android.R.id.home:
		    finish();
            return true;

	    }
		// Returning false lets onOptionsItemSelected fall back to the superclass.
		return false;
	}

	private void populateMenu(Menu menu) {
        menu.add(Menu.NONE, ONE_ID, Menu.NONE, "保存").setIcon(android.R.drawable.ic_menu_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	private void saveFile() throws Exception {

        // mkdir creates only the final folder. If that folder is still missing afterwards, opening
        // the output file throws and the save reports failure.
        File objFile = new File(SD_FILEPATH);
		if(!objFile.exists()){
			objFile.mkdir();
		}

        String fileName = Pattern.compile("^https?://.+/").matcher(url).replaceAll("");
        String SD_FILEPATH_NAME = SD_FILEPATH + fileName;
        InputStream in =  null;
        OutputStream out =  null;
		try {
			in = new URL(url).openStream();
			out = new FileOutputStream(SD_FILEPATH_NAME);
		    // Copies in 1024-byte chunks until read returns -1 at the end of the stream. An
		    // existing file with the same name is overwritten.
		    byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
			   out.write(buf, 0, len);
			}
			out.flush();
			// The extension comes from the URL text, not from the downloaded bytes. An unknown
			// extension yields an empty MIME type rather than null.
			String extension = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase();
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if (mimeType == null) {
				mimeType = "";
			}
			values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
			values.put(MediaStore.Images.Media.TITLE, fileName);
			// DATA gives MediaStore the path of the file just written.
			values.put(MediaStore.Images.Media.DATA, SD_FILEPATH_NAME);
			contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		} finally {
				// Both streams are closed whether the copy succeeded or threw. Errors from close
				// are ignored, so they do not change the save result.
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Shows the progress bar while a page loads and hides it when loading finishes.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);

		}

    }

	@Override
	public void onResume() {
    	super.onResume();

	}

	@Override
	public void onDestroy() {
	    	// Empties the L2 frame, then stops loading, removes the client so page callbacks no
	    	// longer touch the progress bar, and destroys the WebView before super.onDestroy.
	    	mContentView.removeAllViews();
	    	this.webView.stopLoading();
	        this.webView.setWebViewClient(null);
	        this.webView.destroy();
	        this.webView = null;
	    	super.onDestroy();

    }

    /**
     * Frame from the layout, looked up in onCreate and emptied in onDestroy.
     */
    private FrameLayout mContentView = null;

}
