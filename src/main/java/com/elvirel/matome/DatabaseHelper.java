/*
 * Stores bookmarks in one SQLite table, bookmarklist, where each row has an auto-numbered _id, a
 * title and a url. Callers get a database from this helper and pass it back into insert and
 * delete, which act only on that table.
 */
package com.elvirel.matome;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "matome";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE bookmarklist (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "title TEXT, url TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops every stored bookmark before the table is recreated empty.
		db.execSQL("DROP TABLE IF EXISTS bookmarklist");
		onCreate(db);
	}

	public void insert(SQLiteDatabase db, String title, String url) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("url", url);

		db.insert("bookmarklist", "", values);
	}

	public void delete(SQLiteDatabase db, String id) {
		db.delete("bookmarklist", "_id = ?", new String[] { id });
	}
}
