/*
 * Lists stored bookmarks newest first. A tap opens an entry in WebActivity, or in an external
 * viewer for one URL prefix, and a long press deletes one after confirmation. Three parallel lists
 * hold each row's _id, title and url at the same index as the adapter's title, so reloads and
 * removals touch them together. The database opened in onCreate stays open until onDestroy closes
 * the helper, and onResume reloads from it whenever the adapter exists. Theme, page layout and row
 * layout are all chosen from the theme_color preference, which defaults to hl.
 */
package com.elvirel.matome;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * 
 * お気に入り画面を表示させるActivityクラス
 * 
 */
public class FavoriteActivity extends Activity {

	/**
	 * Parallel lists indexed by list position: bookmarksId holds each row's _id as text for
	 * delete, bookmarks the title, bookmarksUrl the url.
	 */
	private ArrayList<String> bookmarksId = new ArrayList<String>();
	private ArrayList<String> bookmarks = new ArrayList<String>();
	private ArrayList<String> bookmarksUrl = new ArrayList<String>();
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;
	/**
	 * Position saved by the long-press listener and read later by the confirmation dialog, whose
	 * callback does not receive the position itself.
	 */
	private int deletePosition = 0;
	private ArrayAdapter<String> adapter;
	private static final int ONE_ID = Menu.FIRST + 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme is chosen before setContentView inflates anything; hl and hlp share Holo
		// Light, and any unrecognised value falls through to the dark device default.
		String th = sp.getString("theme_color", "hl");
		if (th.equalsIgnoreCase("hl") || th.equalsIgnoreCase("hlp")) {
			setTheme(android.R.style.Theme_Holo_Light);
		} else if (th.equalsIgnoreCase("hld")) {
			setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
		} else if (th.equalsIgnoreCase("ld")) {
			setTheme(android.R.style.Theme_DeviceDefault_Light);
		} else if (th.equalsIgnoreCase("hd")) {
			setTheme(android.R.style.Theme_Holo);
		} else {
			setTheme(android.R.style.Theme_DeviceDefault);
		}

		// Hides the home icon and shows the up arrow, which applyMenuChoice handles as
		// android.R.id.home by finishing.
		getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setOrientation();

		// The four light theme codes get the light layouts; every other value gets the black
		// variants.
		if (th.equalsIgnoreCase("hl") || th.equalsIgnoreCase("hlp")
				|| th.equalsIgnoreCase("hld") || th.equalsIgnoreCase("ld")) {
			setContentView(R.layout.list_favorite2);
		} else {
			setContentView(R.layout.list_favorite2_black);
		}

		try {
			dbHelper = new DatabaseHelper(this);
			// The writable database is kept in db and reused by the delete dialog and onResume
			// until onDestroy closes the helper.
			db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
		}
		// Descending _id puts the most recently inserted bookmark at position 0.
		Cursor cursor = db.rawQuery("select _id, title, url from bookmarklist order by _id desc", null);
		if (th.equalsIgnoreCase("hl") || th.equalsIgnoreCase("hlp")
				|| th.equalsIgnoreCase("hld") || th.equalsIgnoreCase("ld")) {
			adapter = new ArrayAdapter<String>(this, R.layout.item_row_favorite);
		} else {
			adapter = new ArrayAdapter<String>(this, R.layout.item_row_favorite_black);
		}
		// With no rows the screen closes right after a toast instead of showing an empty list.
		boolean hasRow = cursor.moveToFirst();
		if (!hasRow) {
			cursor.close();
			Toast.makeText(this, "お気に入りが登録されていません", Toast.LENGTH_SHORT)
					.show();
			this.finish();
			return;
		}
		while (hasRow) {
			adapter.add(cursor.getString(1));
			this.bookmarksId.add(cursor.getString(0));
			this.bookmarks.add(cursor.getString(1));
			this.bookmarksUrl.add(cursor.getString(2));
			hasRow = cursor.moveToNext();
		}
		cursor.close();
		// Warns once the list passes 300 entries, for example at 301, unless the user has chosen
		// never to see it again via bookmarkover.
		if (sp.getBoolean("bookmarkover", false) == false && bookmarks.size() > 300) {
			new AlertDialog.Builder(this)
					.setTitle("注意：お気に入りが300件を超えました")
					.setMessage("件数が多くなるとパフォーマンスの低下や、予期せぬエラーが発生します。定期的に整理、削除しましょう")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int whichButton) {
								}
							})
					.setNegativeButton("次回から表示しない",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int whichButton) {
									SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FavoriteActivity.this);
									SharedPreferences.Editor editor = sp
											.edit();
									editor.putBoolean("bookmarkover", true);
									// commit writes the flag synchronously before the dialog
									// closes.
									editor.commit();
								}
							}).create().show();
		}
		ListView listFavoriteView = (ListView) findViewById(R.id.listFavorite);
		listFavoriteView.setAdapter(adapter);
		listFavoriteView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// URLs with this prefix leave the app through ACTION_VIEW; all others open
						// in WebActivity with the title and url as extras.
						if (bookmarksUrl.get(position) != null && bookmarksUrl.get(position).startsWith("http://adservice223")) {
							Uri uri =
									Uri.parse(bookmarksUrl.get(position));
							Intent it =
									new Intent(Intent.ACTION_VIEW, uri);
							startActivity(it);
						} else {
							Intent intent = new Intent(
									FavoriteActivity.this,
									WebActivity.class);
							intent.putExtra("TITLE",
									bookmarks.get(position));
							intent.putExtra("url",
									bookmarksUrl.get(position));
							intent.setClassName("com.elvirel.matome",
									"com.elvirel.matome.WebActivity");
							startActivity(intent);
						}
					}
				});
		listFavoriteView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					// Title of the pressed row, used only in the confirmation message.
					String item;

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						deletePosition = position;
						ListView listView = (ListView) parent;
						// クリックされたアイテムの取得
						item = (String) listView
								.getItemAtPosition(position);
						new AlertDialog.Builder(FavoriteActivity.this)
								.setTitle("削除")
								.setMessage("「" + item + "」を削除しますか？")
								.setPositiveButton("はい",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// The saved position selects the row _id to delete;
												// if the delete throws, a toast is shown and none of
												// the lists change.
												try {
													FavoriteActivity.this.dbHelper
															.delete(FavoriteActivity.this.db,
																	FavoriteActivity.this.bookmarksId
																			.get(FavoriteActivity.this.deletePosition));
												} catch (Exception e) {
													Toast.makeText(
															FavoriteActivity.this,
															"お気に入りの削除に失敗しました。しばらくたってからやり直してみてください",
															Toast.LENGTH_SHORT)
															.show();
													return;
												}
												// Removing the same index from all three lists keeps
												// them aligned.
												FavoriteActivity.this.bookmarksId
														.remove(FavoriteActivity.this.deletePosition);
												FavoriteActivity.this.bookmarks
														.remove(FavoriteActivity.this.deletePosition);
												FavoriteActivity.this.bookmarksUrl
														.remove(FavoriteActivity.this.deletePosition);
												FavoriteActivity.this.adapter
														.notifyDataSetChanged();
												Cursor cursor = FavoriteActivity.this.db
														.rawQuery(
																"select _id, title, url from bookmarklist order by _id desc",
																null);
												boolean hasRow = cursor
														.moveToFirst();
												// If the table is empty after the delete, the screen
												// closes, as onCreate does when it finds no rows.
												if (!hasRow) {
													cursor.close();
													FavoriteActivity.this
															.finish();
													return;
												}
												FavoriteActivity.this.adapter
														.clear();
												while (hasRow) {
													FavoriteActivity.this.adapter
															.add(cursor
																	.getString(1));
													FavoriteActivity.this.bookmarksId
															.add(cursor
																	.getString(0));
													FavoriteActivity.this.bookmarks
															.add(cursor
																	.getString(1));
													FavoriteActivity.this.bookmarksUrl
															.add(cursor
																	.getString(2));
													hasRow = cursor
															.moveToNext();
												}
												cursor.close();
											}
										})
								.setNegativeButton("いいえ",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										}).create().show();
						return true;
					}
				});
	}

	/**
	 * When checkbox_rotate is false the current orientation is locked; when true, the default,
	 * rotation is left to the system. A configuration that is neither portrait nor landscape
	 * leaves the request unchanged.
	 */
	private void setOrientation() {
		String strBoolCheck = "checkbox_rotate";
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean flag = sp.getBoolean(strBoolCheck, true);

		if (flag == false) {
			Configuration config = getResources().getConfiguration();
			// 画面の向きを取得
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				// 縦画面に設定
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// 横画面に設定
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else {
			// オリエンテーション設定解除
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The hardware menu key shows the deletion hint and is consumed, so the options menu does
		// not open from it.
		case KeyEvent.KEYCODE_MENU:
			Toast.makeText(this, "ヒント：長押しでお気に入りを削除できます", Toast.LENGTH_SHORT)
					.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from the database on each resume so that changes made elsewhere appear; the
		// adapter and all three lists are cleared first so their indexes stay aligned. Unlike
		// onCreate, an empty result leaves an empty list open.
		if (adapter != null) {
			Cursor cursor = db.rawQuery("select _id, title, url from bookmarklist order by _id desc", null);
			boolean hasRow = cursor.moveToFirst();
			adapter.clear();
			bookmarksId.clear();
			bookmarks.clear();
			bookmarksUrl.clear();
			while (hasRow) {
				adapter.add(cursor.getString(1));
				this.bookmarksId.add(cursor.getString(0));
				this.bookmarks.add(cursor.getString(1));
				this.bookmarksUrl.add(cursor.getString(2));
				hasRow = cursor.moveToNext();
			}
			cursor.close();
		}
	}

	/**
	 * オプションメニュー作成時に呼ばれる
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		populateMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * ボタンが選択された時の呼ばれる
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Falls back to the superclass when applyMenuChoice does not handle the item.
		return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	}

	private boolean applyMenuChoice(MenuItem item) {
		switch (item.getItemId()) {
		case ONE_ID:
			Toast.makeText(this,
					"長押しでお気に入りを削除できます", Toast.LENGTH_SHORT).show();
			return true;
		case android.R.id.home:
			this.finish();
			return true;
		}
		return false;
	}

	@Override
	public void onDestroy() {
		// Closing the helper also closes the database it opened; dbHelper is null only if
		// constructing it failed.
		if (dbHelper != null) {
			dbHelper.close();
		}
		super.onDestroy();
	}

	private void populateMenu(Menu menu) {
		// Shown in the action bar when there is room; selecting it shows the same deletion hint as
		// the menu key.
		menu.add(Menu.NONE, ONE_ID, Menu.NONE,
				"ヒント")
				.setIcon(android.R.drawable.ic_menu_help)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
}
