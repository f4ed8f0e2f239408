/*
 * Main screen: applies the theme chosen in the default SharedPreferences, builds one action-bar
 * tab per page of a ViewPagerAdapter and keeps tabs and pages in step, and offers an options menu
 * for reload, keyword search, favorites, settings, privacy policy and review. Each onCreate also
 * reads and bumps launch counters: count triggers one-off share or review prompts on fixed launch
 * numbers, while created and the review flag drive a prompt that repeats on every launch. The back
 * key goes through an optional exit confirmation. The search dialog and its EditText are created
 * once and reused.
 */
package com.elvirel.matome;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

public class MatomeActivity extends FragmentActivity implements ActionBar.TabListener{

	private ViewPagerAdapter viewPagerAdapter = null;
	private ViewPager viewPager = null;
	/**
	 * Built on the first use of the search item and then reused, so the dialog keeps the text left
	 * from the previous search.
	 */
	private AlertDialog alert;
	/**
	 * Created in onCreate and placed inside the search dialog; the Search button reads its text,
	 * so onCreate must have run before the menu is used.
	 */
	private EditText edit;
	/**
	 * Shared by onCreate, onKeyDown and the dialog listeners for all preference reads and writes.
	 */
	private SharedPreferences sp;
	private static final String APP_SHORT_LINK = "http://bit.ly/1pVy1Pi";
	private static final String PRIVACY_POLICY = "https://matome-server.example/";
	/**
	 * Menu.FIRST is 1, so these ids run 2 to 9.
	 */
	private static final int ONE_ID = Menu.FIRST + 1;
	private static final int TWO_ID = Menu.FIRST + 2;
	private static final int THREE_ID = Menu.FIRST + 3;
	private static final int FOUR_ID = Menu.FIRST + 4;
	private static final int SIX_ID = Menu.FIRST + 6;
	private static final int SEVEN_ID = Menu.FIRST + 7;
	private static final int EIGHT_ID = Menu.FIRST + 8;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Window features have to be requested before setContentView, which is why this comes
		// first; the spinner it allows is hidden again further down.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// setTheme runs here, before setContentView inflates the layout, so the views pick it up.
		// Any value not listed below falls back to DeviceDefault.
		String theme = sp.getString("theme_color", "hl");
		if (theme.equalsIgnoreCase("hl")) {
			setTheme(R.style.Theme_Hololightkai);
		} else if (theme.equalsIgnoreCase("hlp")) {
			setTheme(R.style.Theme_Hololightpink);
		} else if (theme.equalsIgnoreCase("hld")) {
			setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
		} else if (theme.equalsIgnoreCase("ld")) {
			setTheme(android.R.style.Theme_DeviceDefault_Light);
		} else if (theme.equalsIgnoreCase("hd")) {
			setTheme(android.R.style.Theme_Holo);
		} else {
			setTheme(android.R.style.Theme_DeviceDefault);
		}

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.main);

		getActionBar().setIcon(android.R.color.transparent);
		Toast.makeText(MatomeActivity.this, "記事を読み込み中", Toast.LENGTH_SHORT)
				.show();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(viewPagerAdapter);
		// Keeps up to three pages on each side of the current one alive, so switching between
		// nearby tabs does not rebuild them.
		viewPager.setOffscreenPageLimit(3);

		// Tabs are added in page order, so a tab's position equals its page index, which both
		// listeners rely on.
		for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab()
					.setText(viewPagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}

		// Swiping selects the matching tab; onTabSelected handles the other direction, tab to
		// page.
		viewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						actionBar.setSelectedNavigationItem(position);
					}
				});

		edit = new EditText(MatomeActivity.this);
		edit.setInputType(InputType.TYPE_CLASS_TEXT);

		setProgressBarIndeterminateVisibility(false);

		// jsUpdate3 stays false until OK is pressed, so this notice appears on every launch until
		// the user confirms it.
		if (!sp.getBoolean("jsUpdate3", false)) {
			new AlertDialog.Builder(MatomeActivity.this)
			// 通知ダイアログ表示
					.setTitle("高速表示の設定")
					.setMessage("一部の記事や動画が適切に表示されない場合があります")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								// OK選択ここから
								public void onClick(DialogInterface dialog,
										int which) {
									SharedPreferences.Editor editor = sp
											.edit();
									editor.putBoolean("jsUpdate3", true);
									editor.commit();
								}
							}).create().show();
		}
		// count is the number of this launch: the first launch reads the default 1 and stores 2,
		// so the 50th launch reads 50. Each case below therefore fires on one launch only.
		int count = sp.getInt("count", 1);
		switch (count) {
		case 50:
			new AlertDialog.Builder(MatomeActivity.this)
					.setTitle("ｷﾀ━(ﾟ∀ﾟ)━!")
					.setMessage(
							"いつも使ってくれてありがとう！twitterなどでアプリを紹介していただけたら幸いです！")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_SUBJECT, "");
									intent.putExtra(Intent.EXTRA_TEXT,
											"まとめアプリならこれで決まり！ " + MatomeActivity.APP_SHORT_LINK);
									// startActivity throws ActivityNotFoundException when no app
									// accepts the share; it is swallowed so the screen stays open.
									try {
										startActivity(intent);
									} catch (Exception e) {

									}
								}
							}).create().show();

			break;
			case 150:
			new AlertDialog.Builder(MatomeActivity.this)
					.setTitle("v(´∀｀*v)")
					.setMessage(
							"いつも使ってくれてありがとう。ぜひ感想聞かせてね！")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse(MatomeActivity.APP_SHORT_LINK)));
									// Setting review here also stops the repeating review prompt
									// further down.
									SharedPreferences.Editor editor = sp
											.edit();
									editor.putBoolean("review", true);
									editor.commit();
								}
							}).create().show();
			break;
		case 250:
			new AlertDialog.Builder(MatomeActivity.this)
					.setTitle("ｷﾀ━(ﾟ∀ﾟ)━!")
					.setMessage(
							"いつも使ってくれてありがとう！twitterなどでアプリを紹介していただけたら幸いです！")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_SUBJECT, "");
									intent.putExtra(Intent.EXTRA_TEXT,
											"まとめアプリならこれで決まり！！ " + MatomeActivity.APP_SHORT_LINK);
									try {
										startActivity(intent);
									} catch (Exception e) {

									}
								}
							}).create().show();
			break;
		case 350:
			new AlertDialog.Builder(MatomeActivity.this)
					.setTitle("(・∀・)")
					.setMessage(
							"いつも使ってくれてありがとう。ぜひ感想聞かせてね！")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse(MatomeActivity.APP_SHORT_LINK)));
									SharedPreferences.Editor editor = sp
											.edit();
									editor.putBoolean("review", true);
									editor.commit();
								}
							}).create().show();
			break;
		case 450:
			new AlertDialog.Builder(MatomeActivity.this)
					.setTitle("ｷﾀ━(ﾟ∀ﾟ)━!")
					.setMessage(
							"いつも使ってくれてありがとう！twitterなどでアプリを紹介していただけたら幸いです！")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_SUBJECT, "");
									intent.putExtra(Intent.EXTRA_TEXT,
											"まとめアプリならこれで決まり！！！ " + MatomeActivity.APP_SHORT_LINK);
									try {
										startActivity(intent);
									} catch (Exception e) {

									}
								}
							}).create().show();
		}

		// Counting stops at 30000, so count never grows further and the int cannot overflow.
		if (count < 30000) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("count", count + 1);
			editor.commit();
		}

		boolean review = sp.getBoolean("review", false);
		// created counts launches up to 15: launch 14 reads 14 and stores 15, and from launch 15
		// on it stays at 15, so the prompt shows on every launch until review is set by this OK or
		// by the 150 or 350 dialog.
		int created = sp.getInt("created", 1);
		if (review == false) {
			if (created < 15) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("created", created + 1);
				editor.commit();
			} else {
				new AlertDialog.Builder(MatomeActivity.this)
						.setTitle("(´▽｀)ｱﾘｶﾞﾄ!")
						.setMessage(
								"いつもご利用いただきありがとうございます。たいへんお手数ですが、アプリのレビューをしていただければ幸いです！今後の開発の参考にさせていただきます")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										startActivity(new Intent(
												Intent.ACTION_VIEW, Uri
														.parse(MatomeActivity.APP_SHORT_LINK)));
										SharedPreferences.Editor editor = sp
												.edit();
										editor.putBoolean("review", true);
										editor.commit();
									}
								}).create().show();
			}
		}
	}

	// バックボタン適用
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both branches return true and consume the back key, so the default handling never runs;
		// with enddialogk on (its default) the activity closes only after the positive answer.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// alertの設定。アラートが出るように設定し、アプリを終了する
			if (sp.getBoolean("enddialogk", true)) {
				new AlertDialog.Builder(MatomeActivity.this)
						.setTitle("確認")
						.setMessage("アプリを終了しますか？")
						.setPositiveButton("はい",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										finish();
									}
								})
						.setNegativeButton("いいえ",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// nothing
									}
								}).create().show();
				// onKeyDownからリターンする
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		populateMenu(menu);
		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only ids added in populateMenu can be looked up here; ONE_ID is never added.
		menu.findItem(TWO_ID).setEnabled(true);
		menu.findItem(THREE_ID).setEnabled(true);
		menu.findItem(FOUR_ID).setEnabled(true);
		menu.findItem(SIX_ID).setEnabled(true);
		menu.findItem(SEVEN_ID).setEnabled(true);
		menu.findItem(EIGHT_ID).setEnabled(true);
		return (true);
	}

	private void populateMenu(Menu menu) {
		// All items use order NONE, so they appear in the order added; favorites and reload go
		// into the action bar when there is room.
		menu.add(Menu.NONE, FOUR_ID, Menu.NONE, "お気に入り").setIcon(R.drawable.ic_menu_star).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, TWO_ID, Menu.NONE, "再読み込み").setIcon(R.drawable.ic_menu_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, THREE_ID, Menu.NONE, "フリーワード検索").setIcon(android.R.drawable.ic_menu_search);

		menu.add(Menu.NONE, SEVEN_ID, Menu.NONE, "プライバシーポリシー").setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, EIGHT_ID, Menu.NONE, "レビュー").setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, SIX_ID, Menu.NONE, "設定").setIcon(android.R.drawable.ic_menu_preferences);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// applyMenuChoice returns false for ids it does not handle, which passes them on to the
		// superclass.
		return (applyMenuChoice(item) || super.onOptionsItemSelected(item));
	}

	private boolean applyMenuChoice(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {

		case ONE_ID:
			return (true);

		case TWO_ID:
			Toast.makeText(MatomeActivity.this, "記事を読み込み中",
					Toast.LENGTH_SHORT).show();
			// Only asks the pager to re-query the adapter; any reloading of pages happens through
			// ViewPagerAdapter's response to this.
			viewPagerAdapter.notifyDataSetChanged();
			return (true);

		case THREE_ID:

			if (alert == null) {
				alert = new AlertDialog.Builder(MatomeActivity.this)
						.setTitle("フリーワード検索")
						.setMessage("複数ワードでの検索ができます")
						.setView(edit)
						.setPositiveButton("検索",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {
										// OKボタン押下
										if (!edit.getText().toString()
												.equalsIgnoreCase("")) {
											Intent intent = new Intent(
													MatomeActivity.this,
													com.elvirel.matome.SearchActivity.class);

											intent.putExtra("keyword", edit
													.getText().toString());
											intent.setClassName(
													"com.elvirel.matome",
													"com.elvirel.matome.SearchActivity");
											startActivity(intent);
										}
									}

								})
						.setNegativeButton("キャンセル",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Cancelボタン押下
									}
								}).create();
			}
			alert.show();
			return (true);

		case FOUR_ID:
			intent = new Intent(this, FavoriteActivity.class);
			intent.setClassName("com.elvirel.matome",
					"com.elvirel.matome.FavoriteActivity");
			startActivity(intent);
			return (true);
		case SIX_ID:
			intent = new Intent();
			intent.setClassName("com.elvirel.matome",
					"com.elvirel.matome.SettingActivity");
			startActivity(intent);
			// Closing this screen means onCreate, the only place theme_color is read, runs again
			// the next time it is started.
			finish();
			return (true);
		case SEVEN_ID:
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY));
			startActivity(intent);
			return (true);
		case EIGHT_ID:
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(MatomeActivity.APP_SHORT_LINK)));
			return (true);
		}
		return (false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Moves the pager to the page with the tab's index.
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

}
