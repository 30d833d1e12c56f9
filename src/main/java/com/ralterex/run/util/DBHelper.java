package com.ralterex.run.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of GPS runs that DBManager works on.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "gps_sport.db";
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No table is made here. DBManager.create() makes "lbs" when a run starts and drop()
		// removes it once the run is uploaded or given up, so an existing "lbs" marks a run that
		// was not sent yet.
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
