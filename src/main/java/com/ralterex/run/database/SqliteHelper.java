/*
 * Keeps step counts for a user and a day-text value in one SQLite table: it inserts rows, updates
 * them by user and day, and reads a count back, returning -1 when there is none. Each read or
 * write method opens the writable database itself and closes it before returning, so callers need
 * no setup. Updates change only rows that already exist, so a day's row has to be inserted before
 * it can be updated.
 */
package com.ralterex.run.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.ref.WeakReference;

public class SqliteHelper extends SQLiteOpenHelper {
	/** 数据库版本 */
	private final static int DATABASE_VERSION = 2;
	/** 数据库名称 */
	private final static String DATABASE_NAME = "STEP.db";
	/** 表名 */
	private final static String TABLE_NAME = "step_table";
	/** 主键ID */
	private final static String STEP_ID = "step_id";
	/** 用户 */
	private final static String STEP_USER = "step_user";
	/** 步数 */
	private final static String STEP = "step";
	/** 步数时间 */
	private final static String STEP_TIME = "step_time";

	public SqliteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + TABLE_NAME + "(" + STEP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ STEP_USER + " TEXT," + STEP + " INTEGER," + STEP_TIME + " TEXT)";
		db.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change, for example from 1 to 2, drops the table and creates it again empty,
		// so every stored count is discarded.
		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(sql);
		onCreate(db);
	}

	/**
	 * 插入一条新步数
	 */
	public long InsertToDayStep(String User, int Step, String Time) {
		WeakReference<SQLiteDatabase> sQLiteDatabase = new WeakReference<SQLiteDatabase>(this.getWritableDatabase());
		ContentValues contentValues = new ContentValues();
		contentValues.put(STEP_USER, User);
		contentValues.put(STEP, Step);
		contentValues.put(STEP_TIME, Time);
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
		long num = sQLiteDatabase.get().insert(TABLE_NAME, null, contentValues);
		sQLiteDatabase.get().close();
		return num;
	}

	/**
	 * 更新步数
	 */
	public int UpdateToDayStep(String User, int Step, String Time) {
		WeakReference<SQLiteDatabase> sQLiteDatabase = new WeakReference<SQLiteDatabase>(this.getWritableDatabase());
		ContentValues contentValues = new ContentValues();
		contentValues.put(STEP_USER, User);
		contentValues.put(STEP, Step);
		contentValues.put(STEP_TIME, Time);
		// Rows match only when both the user and the time string are exactly equal; the return is
		// the number of rows changed, and 0 means nothing was written.
		int num = sQLiteDatabase.get().update(TABLE_NAME, contentValues, "step_user=? and step_time=?", new String[] { User, Time });
		sQLiteDatabase.get().close();
		return num;
	}

	/**
	 * 读取步数，没有记录时返回-1
	 */
	public int SelectToDay(String User, String Time) {
		WeakReference<SQLiteDatabase> sQLiteDatabase = new WeakReference<SQLiteDatabase>(this.getWritableDatabase());
		Cursor cursor = sQLiteDatabase
				.get().query(TABLE_NAME,
						new String[] { STEP }, STEP_USER + "=? and " + STEP_TIME + "=?",
						new String[] { User, Time }, null, null, null);
		int Steps;
		// Only the first matching row is read, so if more than one row exists for that user and
		// day, the others are ignored.
		if (cursor.moveToFirst()) {
			int num = cursor.getInt(0);
			cursor.close();
			sQLiteDatabase.get().close();
			Steps = num;
		}else{
			cursor.close();
			sQLiteDatabase.get().close();
			// Returning -1 lets callers tell a missing day apart from a stored count of 0.
			Steps=-1;
		}
		return Steps;
	}
}
