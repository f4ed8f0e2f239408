/*
 * Fetches a page with a GET request on a background thread and keeps its URL and decoded body in
 * fields. On the main thread it hands both to WebActivity through an Intent, unless the
 * checkbox_key preference is false. AsyncTask runs doInBackground before onPostExecute, so url and
 * html are set before they are read. Any failure during the download is swallowed and the activity
 * still starts with whatever html holds. That is null if the connection failed before reading
 * began, and empty if reading failed.
 */
package com.elvirel.matome;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {
	private Activity activity;
	private String url;
	private String html;

	public DownloadTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... args) {
		url = args[0];
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			connection.connect();

			in = connection.getInputStream();
			this.html = new String();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			while (true) {
				// Reading stops on the first read that returns 0 or -1. The bytes are decoded
				// together at the end with the platform default charset, so no character is split.
				int length = in.read(b);
				if (length > 0) {
					body.write(b, 0, length);
				} else {
					break;
				}
			}
			this.html = body.toString();
		} catch (Exception e) {

		} finally {
			try {
				if (connection != null) {
					connection.disconnect();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {

			}
		}
		// The result is always OK, so onPostExecute cannot tell a successful download from a
		// failed one.
		return "OK";
	}

	/**
	 * 
	 * バックグランド終了して呼ばれる
	 * 
	 */
	@Override
	protected void onPostExecute(String result) {
		// ここでメインスレッド処理できます。基本的にUI操作で使用
		// アプリの表示状態を管理する情報を保持するオブジェクト、設定ファイルの読み取りに必要
		SharedPreferences sp =
				PreferenceManager.getDefaultSharedPreferences(activity);
		// Defaults to true, so the page opens when the preference has never been saved.
		boolean flag = sp.getBoolean("checkbox_key", true);

		if (flag) {
		Intent intent = new Intent();
		intent.putExtra("url", url);
		intent.putExtra("html", html);
		intent.setClassName("com.elvirel.matome", "com.elvirel.matome.WebActivity");
		activity.startActivity(intent);}
	}
}
