/*
 * Stores track points in an SQLite table named lbs and reads them back as Lbs objects. The
 * constructor opens a writable database through DBHelper and keeps it in one field that every
 * method shares until closeDB closes it. Queries and inserts need the lbs table to exist, which
 * create ensures, while drop removes the table with all its rows. add writes one row per call in
 * its own transaction, and query and queryCache copy cursor rows column by column into new Lbs
 * objects.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DBManager {

	private Context context;
	private DBHelper helper;
	private SQLiteDatabase db;

	public DBManager(Context context) {
		this.context = context;
		helper = new DBHelper(context);
		db = helper.getWritableDatabase();
	}

	public void create() {
		// The column order here must match the positional values in add, since its INSERT names no
		// columns.
		String createLbsTable = "CREATE TABLE IF NOT EXISTS lbs(_id INTEGER PRIMARY KEY AUTOINCREMENT,latitude VARCHAR,longitude VARCHAR,speed VARCHAR,locus_section INTEGER,usetime VARCHAR,cal VARCHAR,step VARCHAR,type VARCHAR,distance VARCHAR,start_time VARCHAR,current_end_time VARCHAR)";
		db.execSQL(createLbsTable);
	}

	/**
	 * Checks for a table by name in sqlite_master, not for a database file; a null name or any
	 * exception gives false.
	 */
	public boolean checkDbIsExists(String lbsTable) {
		boolean isExist = false;
		try {
			if (lbsTable != null) {
				String sql = "SELECT COUNT(*) FROM sqlite_master where type='table' and name=?";
				Cursor c = db.rawQuery(sql, new String[] { lbsTable.trim() });
				// COUNT(*) yields exactly one row, so only that first row is read before breaking
				// out.
				while (c.moveToNext()) {
					int count = c.getInt(0);
					if (count > 0) {
						isExist = true;
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isExist;
	}

	public void add(Lbs lbs) {
		db.beginTransaction();
		try {
			// The leading null lets SQLite assign the next _id, and the eleven values must follow
			// the table's column order after _id.
			db.execSQL(
					"INSERT INTO lbs VALUES(null,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { lbs.latitude, lbs.longitude, lbs.speed, lbs.locus_section, lbs.useTime, lbs.cal, lbs.step, lbs.type, lbs.distance, lbs.start_time, lbs.current_end_time });
			// Without this mark, endTransaction rolls the insert back; a failed insert is only
			// printed, so the caller cannot tell it failed.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public List<Lbs> query() {
		ArrayList<Lbs> lbss = new ArrayList<Lbs>();
		Cursor c = queryTheCursor();
		// A fresh cursor sits before the first row, so this leaves it there and the loop then
		// visits every row from the first.
		c.moveToPrevious();
		while (c.moveToNext()) {
			Lbs lbs = new Lbs();
			lbs._id = c.getInt(c.getColumnIndex("_id"));
			lbs.latitude = c.getString(c.getColumnIndex("latitude"));
			lbs.longitude = c.getString(c.getColumnIndex("longitude"));
			lbs.speed = c.getString(c.getColumnIndex("speed"));
			lbs.locus_section = c.getInt(c.getColumnIndex("locus_section"));
			lbs.useTime = c.getString(c.getColumnIndex("usetime"));
			lbs.cal = c.getString(c.getColumnIndex("cal"));
			lbs.step = c.getString(c.getColumnIndex("step"));
			lbs.type = c.getString(c.getColumnIndex("type"));
			lbs.distance = c.getString(c.getColumnIndex("distance"));
			lbs.start_time = c.getString(c.getColumnIndex("start_time"));
			lbs.current_end_time = c
					.getString(c.getColumnIndex("current_end_time"));
			lbss.add(lbs);
		}
		c.close();
		return lbss;
	}

	/**
	 * The section is bound as a text parameter, so only rows of that one track section come back.
	 */
	public List<Lbs> queryCache(String locus_section) {
		ArrayList<Lbs> lbss = new ArrayList<Lbs>();
		Cursor c = queryTheCacheCursor(locus_section);
		c.moveToPrevious();
		while (c.moveToNext()) {
			Lbs lbs = new Lbs();
			lbs._id = c.getInt(c.getColumnIndex("_id"));
			lbs.latitude = c.getString(c.getColumnIndex("latitude"));
			lbs.longitude = c.getString(c.getColumnIndex("longitude"));
			lbs.speed = c.getString(c.getColumnIndex("speed"));
			lbs.locus_section = c.getInt(c.getColumnIndex("locus_section"));
			lbs.useTime = c.getString(c.getColumnIndex("usetime"));
			lbs.cal = c.getString(c.getColumnIndex("cal"));
			lbs.step = c.getString(c.getColumnIndex("step"));
			lbs.type = c.getString(c.getColumnIndex("type"));
			lbs.distance = c.getString(c.getColumnIndex("distance"));
			lbs.start_time = c.getString(c.getColumnIndex("start_time"));
			lbs.current_end_time = c.getString(c.getColumnIndex("current_end_time"));
			lbss.add(lbs);
		}
		c.close();
		return lbss;
	}

	/**
	 * Averages the speed column as floats, e.g. speeds "2.0" and "4.0" give 6.0 / 2 = 3.0; with no
	 * rows the float division 0/0 gives NaN, and a non-numeric speed throws NumberFormatException.
	 */
	public float queryAvgSpeed() {
		int speed_count = 0;
		float speed_sum = 0;
		Cursor c = querySpeed();
		c.moveToPrevious();
		while (c.moveToNext()) {
			speed_count++;
			float speed = Float.parseFloat(c.getString(c.getColumnIndex("speed")));
			speed_sum += speed;
		}
		return speed_sum / speed_count;
	}

	public void drop() {
		String dropLbsTable = "DROP TABLE IF EXISTS lbs";
		db.execSQL(dropLbsTable);
	}

	private Cursor queryTheCursor() {
		String sSQL = "SELECT * FROM lbs";
		return db.rawQuery(sSQL, null);
	}

	private Cursor queryTheCacheCursor(String locus_section) {
		String sSQL = "SELECT * FROM lbs WHERE locus_section = ?";
		return db.rawQuery(sSQL, new String[] { locus_section });
	}

	private Cursor querySpeed() {
		String sSQL = "SELECT speed FROM lbs";
		return db.rawQuery(sSQL, null);
	}

	/**
	 * Returns the highest locus_section stored, or 0 when the cursor has no rows.
	 */
	public int queryMaxSection() {
		int maxLocusSection = 0;
		Cursor raw_data = db.query("lbs", new String[] { "MAX(locus_section)" },null, null, null, null, null);
		if (raw_data.getCount() == 0) {
			maxLocusSection = 0;
		} else {
			raw_data.moveToFirst();
			maxLocusSection = raw_data.getInt(0);
		}
		return maxLocusSection;
	}

	/**
	 * Closes the shared database; this manager cannot be used afterwards, so a new DBManager is
	 * needed.
	 */
	public void closeDB() {
		db.close();
	}
}
