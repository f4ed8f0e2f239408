/*
 * Settings screen built from R.xml.pref, whose values go into the default shared preferences that
 * the list screens read. Both the Back key and the action-bar home button start MatomeActivity and
 * finish this screen, instead of simply returning to the previous one.
 */
package com.elvirel.matome;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MenuItem;

public class SettingActivity extends PreferenceActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);
		// Hides the app icon and shows the up arrow.
		getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle("設定");
	}
	@Override
    public void onResume() {
    	super.onResume();
    }
	
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	// Back opens MatomeActivity explicitly, so the main screen is rebuilt with any changed
        	// theme or text size.
        	Intent intent = new Intent(this, MatomeActivity.class);
            startActivity(intent);
            finish();
            break;
        }
        // Only Back is handled here; volume and other keys keep their default.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
	 
	 //アクションバーのホームボタンで戻る
	 public boolean onOptionsItemSelected(MenuItem item) {
		 if (item.getItemId() == android.R.id.home) {
	            Intent intent = new Intent(this, MatomeActivity.class);
	            startActivity(intent);
	            finish();
	            return true;
	        }
		 // Items other than home are left unhandled.
		 return false;
	 }
}
