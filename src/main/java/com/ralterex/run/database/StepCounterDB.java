/*
 * Records, for each user and day, a step count and a step start value in SQLite, with the day
 * stored as local-midnight milliseconds. getStepCounterDB returns a shared instance with a
 * reference count, and close releases the connection only once every holder has closed.
 * AddDBColumn creates today's row with a count of 0 and the given start value. GetDBSteps and
 * GetDBStepStart read that row and return -1 when it is missing. UpdateSteps and UpdateStepStart
 * change only an existing row for today, and DeleteDate clears rows for other days.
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
 * 計步SQLite Database
 * 
 * 
 */
public class StepCounterDB extends SQLiteOpenHelper {

	/** DB Name **/
	private static final String DB_NAME = "STEPCOUNTER.db";
	/** DB Version **/
	private static final int DB_VERSION = 1;

	/** Table Name **/
	private static final String TABLE_NAME = "STEPCOUNTER";
	/** User Data Option **/
	private static final String UserID = "_USERID";
	private static final String StepCounter = "_StepCounter";
	private static final String StepDate = "_StepDate";
	/**
	 * Holds the start value given to AddDBColumn, which UpdateStepStart can later replace.
	 */
	private static final String StepSetting = "_StepSetting";

	/** DataBase **/
	private static StepCounterDB mStepCounterDB;
	/**
	 * Counts getStepCounterDB calls that have not yet been matched by close.
	 */
	private static final AtomicInteger mAtomicInteger = new AtomicInteger();

	/**
	 * The instance is created lazily the first time this is called; the method is synchronized so
	 * concurrent callers share that one instance.
	 */
	public synchronized static StepCounterDB getStepCounterDB(Context mContext) {
		if (mStepCounterDB == null) {
			mStepCounterDB = new StepCounterDB(mContext);
		}
		mAtomicInteger.incrementAndGet();
		return mStepCounterDB;
	}

	public StepCounterDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table has no key or unique constraint, so one row per user and day depends only on
		// the check in AddDBColumn.
		String mSQL = "CREATE TABLE " + TABLE_NAME + " (" + UserID + " TEXT," + StepCounter
				+ " INTEGER," + StepDate + " INTEGER," + StepSetting
				+ " INTEGER)";
		db.execSQL(mSQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public synchronized void close() {
		// The connection closes only when the count reaches 0. Example: with three holders, the
		// first two close calls keep it open and the third closes it.
		if (mAtomicInteger.decrementAndGet() == 0)
			super.close();
	}

	/**
	 * 新增一天資料
	 */
	public boolean AddDBColumn(String mUserId,int mStep){
		boolean mSuccessful=false;
		// The query and the insert run in one transaction, so the check and the write are
		// committed together.
		getWritableDatabase().beginTransaction();
		try{
			Cursor mCursor=getReadableDatabase().query(TABLE_NAME,
					new String[] { UserID }, UserID + " = ? AND " + StepDate
					+ " = ?",
					new String[] { String.valueOf(mUserId), String.valueOf(getToday()) }, null, null, null);
			// When a row for today already exists, nothing is written and false is returned, so
			// the existing start value is kept.
			if(mCursor.getCount()==0){
				ContentValues mContentValues=new ContentValues();
				mContentValues.put(UserID, mUserId);
				mContentValues.put(StepCounter, 0);
				mContentValues.put(StepDate, getToday());
				// The caller's value becomes the start value, while the counter itself begins at
				// 0.
				mContentValues.put(StepSetting, mStep);
				mSuccessful = (getReadableDatabase().insert(TABLE_NAME, null, mContentValues) != 0) ? true
						: false;
			}else{
				mSuccessful = false;
			}
			mCursor.close();
			getWritableDatabase().setTransactionSuccessful();
		}finally{
			getWritableDatabase().endTransaction();
		}
		return mSuccessful;
	}
	
	/**
	 * 撈DB步數，沒有資料時回傳-1
	 */
	public int GetDBSteps(String mUserId){
		int DBStep;
		Cursor mCursor = getReadableDatabase().query(TABLE_NAME,
				new String[] { StepCounter  }, UserID + " = ? AND " + StepDate
						+ " = ?",
				new String[] { String.valueOf(mUserId), String.valueOf(getToday()) }, null, null, null);
		// An empty cursor gives -1, which lets callers tell a missing row apart from a stored
		// count of 0.
		if(mCursor.getCount()==0){
			DBStep=-1;
			mCursor.close();
		}else{
			mCursor.moveToFirst();
			DBStep=mCursor.getInt(0);
			mCursor.close();
		}
		return DBStep;
	}
	
	/**
	 * 撈步數起始值，沒有資料時回傳-1
	 */
	public int GetDBStepStart(String mUserId){
		int StepStart;
		Cursor mCursor = getReadableDatabase().query(TABLE_NAME,
				new String[] { StepSetting  }, UserID + " = ? AND " + StepDate
						+ " = ?",
				new String[] { String.valueOf(mUserId), String.valueOf(getToday()) }, null, null, null);
		// This follows the same rule as GetDBSteps but reads the start column instead of the
		// count.
		if(mCursor.getCount()==0){
			StepStart=-1;
			mCursor.close();
		}else{
			mCursor.moveToFirst();
			StepStart=mCursor.getInt(0);
			mCursor.close();
		}
		return StepStart;
	}
	
	/**
	 * 更新步數起始值
	 */
	public boolean UpdateStepStart(String mUserId,int mStepStart){
		ContentValues mContentValues=new ContentValues();
		mContentValues.put(StepSetting, mStepStart);
		// The result is false when there is no row for today, for example before AddDBColumn runs
		// or after midnight, when getToday moves to the next day.
		boolean is_successful = (getWritableDatabase().update(TABLE_NAME,
				mContentValues, UserID + " = ? AND " + StepDate
						+ " = ?",
				new String[] { String.valueOf(mUserId), String.valueOf(getToday()) }) != 0) ? true
				: false;
		return is_successful;
	}
	
	/**
	 * 更新步數
	 */
	public boolean UpdateSteps(String mUserId,int mStep){
		ContentValues mContentValues=new ContentValues();
		mContentValues.put(StepCounter, mStep);
		// Only today's row is updated, so a count written after midnight fails until a new row
		// exists for the new day.
		boolean is_successful = (getWritableDatabase().update(TABLE_NAME,
				mContentValues, UserID + " = ? AND " + StepDate
						+ " = ?",
				new String[] { String.valueOf(mUserId), String.valueOf(getToday()) }) != 0) ? true
				: false;
		return is_successful;
	}
	
	/**
	 * 刪除非當天資料
	 */
	public boolean DeleteDate(){
		// This affects every user: each row dated anything other than today's midnight is removed.
		boolean mSuccessful=(getWritableDatabase().delete(TABLE_NAME, StepDate+" != ?", new String[]{String.valueOf(getToday())})!=0)?true:false;
		return mSuccessful;
	}

	/**
	 * 取得今天時間
	 */
	public long getToday() {
		// Example: at 23:59 this returns the same midnight as at 00:01 on that day, so every call
		// within a day matches the same rows.
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		mCalendar.set(Calendar.HOUR_OF_DAY, 0);
		mCalendar.set(Calendar.MINUTE, 0);
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
		return mCalendar.getTimeInMillis();
	}

	/**
	 * Logs up to the five newest rows, ordered by date, under the tag Type, with each column
	 * written as name=value.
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
