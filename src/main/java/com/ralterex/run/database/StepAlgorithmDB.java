/*
 * Stores one step counter per user per calendar day in SQLite, with the day stored as the
 * local-midnight milliseconds from getToday. getStepAlgorithmDB hands out a single shared instance
 * and counts its callers, so close only really closes after every caller has closed. insertNewDay
 * creates today's row with a count of zero; after that, updateSteps writes to that row and
 * getSteps reads it. DeleteDate removes rows for every other day.
 */
package com.ralterex.run.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 計步算法SQLite Database
 * 
 * 
 */
public class StepAlgorithmDB extends SQLiteOpenHelper {

	/** DB Name **/
	private static final String DB_NAME = "STEPALGORITHM.db";
	/** DB Version **/
	private static final int DB_VERSION = 1;

	/** Table Name **/
	private static final String TABLE_NAME = "STEPALGORITHM";
	/** User Data Option **/
	private static final String UserID = "_USERID";
	private static final String StepCounter = "_StepCounter";
	private static final String StepDate = "_StepDate";

	/** DataBase **/
	private static StepAlgorithmDB mStepAlgorithmDB;
	/**
	 * Counts getStepAlgorithmDB calls that have not yet been matched by close.
	 */
	private static final AtomicInteger mAtomicInteger = new AtomicInteger();

	/**
	 * This method is synchronized so two threads cannot create two instances; the instance is
	 * built with the Context from the first call.
	 */
	public synchronized static StepAlgorithmDB getStepAlgorithmDB(Context mContext) {
		if (mStepAlgorithmDB == null) {
			mStepAlgorithmDB = new StepAlgorithmDB(mContext);
		}
		// The counter goes up on every call, including calls that return the existing instance.
		mAtomicInteger.incrementAndGet();
		return mStepAlgorithmDB;
	}

	public StepAlgorithmDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String mSQL = "CREATE TABLE " + TABLE_NAME + " (" + UserID + " TEXT," + StepCounter
				+ " INTEGER," + StepDate + " INTEGER)";
		db.execSQL(mSQL);
	}

	/**
	 * The method does nothing, so raising DB_VERSION would leave the existing table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public synchronized void close() {
		// Example: if two callers got the instance, the first close leaves 1 and keeps the
		// database open, and the second brings the count to 0 and closes it.
		if (mAtomicInteger.decrementAndGet() == 0)
			super.close();
	}

	/**
	 * 新增一天資料
	 */
	public boolean insertNewDay(String mUserId){
		boolean is_successful;
		// The existence check and the insert run in one transaction, so they are applied together.
		getWritableDatabase().beginTransaction();
		try{
			Cursor mCursor=getReadableDatabase().query(TABLE_NAME,
					new String[] { UserID }, UserID + " = ? AND " + StepDate
					+ " = ?",
					new String[] { String.valueOf(mUserId), String.valueOf(getToday()) }, null, null, null);
			// A row is inserted only when this user has none for today; an existing row gives
			// false, so repeated calls on the same day add no duplicates.
			if(mCursor.getCount()==0){
				ContentValues mContentValues=new ContentValues();
				mContentValues.put(UserID, mUserId);
				mContentValues.put(StepCounter, 0);
				mContentValues.put(StepDate, getToday());
				is_successful = (getReadableDatabase().insert(TABLE_NAME, null, mContentValues) != 0) ? true
						: false;
			}else{
				is_successful = false;
			}
			mCursor.close();
			// Marking the transaction successful lets endTransaction commit it; an exception
			// thrown before this point rolls it back instead.
			getWritableDatabase().setTransactionSuccessful();
		}finally{
			getWritableDatabase().endTransaction();
		}
		return is_successful;
	}
	
	/**
	 * 更新步數
	 */
	public boolean updateSteps(String mUserId,int mStep){
		ContentValues mContentValues=new ContentValues();
		mContentValues.put(StepCounter, mStep);
		// Only today's row for the user is changed; the result is false when no such row exists
		// yet.
		boolean is_successful = (getWritableDatabase().update(TABLE_NAME,
				mContentValues, UserID + " = ? AND " + StepDate
						+ " = ?",
				new String[] { String.valueOf(mUserId), String.valueOf(getToday()) }) != 0) ? true
				: false;
		return is_successful;
	}
	
	/**
	 * 讀取步數
	 */
	public int getSteps(String mUserId){
		Cursor mCursor = getReadableDatabase().query(TABLE_NAME,
				new String[] { StepCounter }, UserID + " = ? AND " + StepDate
						+ " = ?",
				new String[] { String.valueOf(mUserId), String.valueOf(getToday()) }, null, null, null);
		// Precondition: today's row must already exist, created by insertNewDay, because the
		// cursor is read without checking that it has rows.
		mCursor.moveToFirst();
		int stepssetting=mCursor.getInt(0);
		mCursor.close();
		return stepssetting;
	}
	
	/**
	 * 刪除非當天資料
	 */
	public boolean DeleteDate(){
		// Deletes rows for all users whose date is not today's midnight; the result is true when
		// at least one row was removed.
		boolean mSuccessful=(getWritableDatabase().delete(TABLE_NAME, StepDate+" != ?", new String[]{String.valueOf(getToday())})!=0)?true:false;
		return mSuccessful;
	}

	/**
	 * 取得今天時間
	 */
	public long getToday() {
		// Example: a call at 15:30 returns the milliseconds for 00:00:00.000 of that day in the
		// default time zone, so every call on the same day gives the same key.
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		mCalendar.set(Calendar.HOUR_OF_DAY, 0);
		mCalendar.set(Calendar.MINUTE, 0);
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
		return mCalendar.getTimeInMillis();
	}

	/**
	 * Logs up to the five newest rows under the tag Type, each row written as name=value pairs.
	 */
	private void logDB(String Type) {
		Cursor mCursor = getReadableDatabase().query(TABLE_NAME, null, null,
				null, null, null, StepDate + " DESC", "5");
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			StringBuffer mStringBuffer = new StringBuffer();
			for (int i = 0; i < mCursor.getColumnCount(); i++) {
				mStringBuffer.append(mCursor.getColumnName(i) + "="
						+ mCursor.getString(i) + ";");
			}
			Log.v(Type, mStringBuffer.toString());
			mCursor.moveToNext();
		}
		mCursor.close();
	}
}
