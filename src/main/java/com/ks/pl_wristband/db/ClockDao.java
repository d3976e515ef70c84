/*
 * Stores alarm clocks in TB_CLOCK through the shared DBOpenHelper, with each boolean flag written
 * as 1 or 0. insert gives a clock the lowest free id (from getNewId, which reads the sorted ids
 * through getStoreId) before writing the row. update rewrites the row whose CLOCK_ID matches.
 * selectAll reads the rows in id order; when the table is empty, it seeds five default alarms
 * through insert and returns those instead.
 */
package com.ks.pl_wristband.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.ks.pl_wristband.vo.Clock;

import java.util.ArrayList;

public class ClockDao {

	private static final String TAG = "ClockDao";

	private static ClockDao instance = null;

	/**
	 * Resolved when the single instance is built, so DBOpenHelper.createInstance must already have
	 * run; otherwise getInstance throws IllegalArgumentException and construction fails.
	 */
	private DBOpenHelper dbOpenHelper = DBOpenHelper.getInstance();

	private ClockDao() {
	};

	public static synchronized ClockDao getInstance() {
		if (instance == null) {
			instance = new ClockDao();
		}
		return instance;
	}

	public boolean insert(Clock data) {
		boolean isInsert = false;
		// The id is written into data before the check, so when all ten ids are taken the caller's
		// object keeps -1, nothing is stored and false is returned.
		data.setClockId(getNewId());
		if (data.getClockId() != -1) {
			isInsert = true;
			Log.i(TAG, "插入：" + data.toString());
			ContentValues cv = new ContentValues();
			cv.put("CLOCK_ID", data.getClockId());
			cv.put("CLOCK_TIME", data.getTime());
			cv.put("CLOCK_AM", data.isAm() ? 1 : 0);
			cv.put("CLOCK_CYCLE", data.getCycle());
			cv.put("CLOCK_OPEN", data.isOpen() ? 1 : 0);
			cv.put("CLOCK_SMART", data.isSmart() ? 1 : 0);
			dbOpenHelper.getWritableDatabase().insert("TB_CLOCK",
					null, cv);
		}
		return isInsert;
	}

	public boolean update(Clock data) {
		Log.i(TAG, "更新：" + data.toString());
		ContentValues cv = new ContentValues();
		cv.put("CLOCK_ID", data.getClockId());
		cv.put("CLOCK_TIME", data.getTime());
		cv.put("CLOCK_AM", data.isAm() ? 1 : 0);
		cv.put("CLOCK_CYCLE", data.getCycle());
		cv.put("CLOCK_OPEN", data.isOpen() ? 1 : 0);
		cv.put("CLOCK_SMART", data.isSmart() ? 1 : 0);
		Log.v(TAG, "update --> " + data.toString());
		// Returns true whatever the number of rows matched; an id with no stored row changes
		// nothing.
		dbOpenHelper.getWritableDatabase().update("TB_CLOCK", cv,
				"CLOCK_ID = ?", new String[] { data.getClockId() + "" });

		return true;
	}

	/**
	 * True when any stored row has the same time string (exact equals) and the same AM flag; the
	 * cursor is closed on both the early and the normal return.
	 */
	private boolean judgeTimeConflict(Clock data) {
		boolean isConflict = true;
		String sql = "SELECT CLOCK_TIME,CLOCK_AM FROM TB_CLOCK";
		Cursor cursor = dbOpenHelper.getReadableDatabase().rawQuery(sql, null);
		while (cursor.moveToNext()) {
			if (cursor.getString(0).equals(data.getTime())
					&& cursor.getInt(1) == (data.isAm() ? 1 : 0)) {
				Log.v(TAG, "cursor.getString(0) = " + cursor.getString(0)
						+ "-------time = " + data.getTime());
				cursor.close();
				return isConflict;
			}

		}
		cursor.close();
		isConflict = false;
		return isConflict;
	}

	public ArrayList<Clock> selectAll() {
		ArrayList<Clock> list = new ArrayList<Clock>();
		Cursor cursor = dbOpenHelper.getReadableDatabase().query(
				"TB_CLOCK", null, null, null, null, null,
				"CLOCK_ID ASC");
		if (cursor.getCount() != 0) {
			while (cursor.moveToNext()) {
				Clock clock = new Clock();
				clock.setClockId(cursor.getInt(cursor
						.getColumnIndex("CLOCK_ID")));
				clock.setAm(cursor.getInt(cursor.getColumnIndex("CLOCK_AM")) == 1);
				// Only the low 8 bits survive the byte cast, so a stored cycle above 127 comes
				// back negative.
				clock.setCycle((byte) cursor.getInt(cursor
						.getColumnIndex("CLOCK_CYCLE")));
				clock.setSmart(cursor.getInt(cursor
						.getColumnIndex("CLOCK_SMART")) == 1);
				clock.setTime(cursor.getString(cursor
						.getColumnIndex("CLOCK_TIME")));
				list.add(clock);
			}
		} else {
			// fills the list with default alarms and stores them
			initDataBase(list);
		}
		cursor.close();
		return list;
	}

	/**
	 * The table is empty here, so insert assigns ids 1 to 5 in order and sets them on the same
	 * objects held in list. Callers use the filled list; the null return is ignored.
	 */
	private ArrayList<Clock> initDataBase(ArrayList<Clock> list) {
		Clock c1 = new Clock("07:10", true, new int[] { 1, 2, 5, 7 }, true);
		c1.setOpen(false);
		list.add(c1);
		insert(c1);
		Clock c2 = new Clock("07:15", true, new int[] { 1, 2, 5, 7 }, true);
		c2.setOpen(false);
		list.add(c2);
		insert(c2);
		Clock c3 = new Clock("07:30", true, new int[] { 1, 2, 3, 4, 5 }, false);
		c3.setOpen(false);
		list.add(c3);
		insert(c3);
		Clock c4 = new Clock("07:40", true, new int[] { 1, 2, 3, 4, 5, 6, 7 },
				true);
		c4.setOpen(false);
		list.add(c4);
		insert(c4);
		Clock c5 = new Clock("10:30", true, new int[] { 6, 7 }, false);
		c5.setOpen(false);
		list.add(c5);
		insert(c5);
		return null;
	}

	/**
	 * Returns null, not an empty array, when the table has no rows; getNewId relies on that to
	 * pick 1.
	 */
	private int[] getStoreId() {
		int[] storeIds = null;
		String sql = "SELECT CLOCK_ID FROM TB_CLOCK ORDER BY CLOCK_ID ASC";
		Cursor cursor = dbOpenHelper.getReadableDatabase().rawQuery(sql, null);
		if (cursor.getCount() != 0) {
			storeIds = new int[cursor.getCount()];
			for (int i = 0; i < storeIds.length; i++) {
				cursor.moveToNext();
				storeIds[i] = cursor.getInt(0);
			}
		}
		cursor.close();
		return storeIds;
	}

	/**
	 * Example: stored ids [1, 2, 4] give 3 at i = 2, because 3 != 4; [1, 2, 3] has no gap and
	 * gives 4; ids 1 to 10 give -1, which caps the table at ten clocks.
	 */
	private int getNewId() {
		int[] storeIds = getStoreId();
		if (storeIds != null) {
			// first free id in the sorted sequence 1, 2, 3...
			for (int i = 0; i < storeIds.length; i++) {
				if (i + 1 != storeIds[i]) {
					return i + 1;
				}
			}
			if (storeIds.length < 10) {
				return storeIds.length + 1;
			}
			return -1;
		}
		return 1;
	}
}
