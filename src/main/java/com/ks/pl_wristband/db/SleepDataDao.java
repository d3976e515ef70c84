/*
 * Reads and writes nightly sleep summaries in TB_SLEEP_DATA and their segments in TB_SLEEP_ITEM,
 * taking row ids from IdGenerator. insert replaces a day: it deletes both tables' rows for the
 * summary's SLEEP_DATE, then writes the summary and each item linked by SLEEP_ID. Reads map cursor
 * columns by name through resolveCursor and resolveItemCursor, which close the cursor they are
 * given. Only seleteByDay attaches items to the summary it returns.
 */
package com.ks.pl_wristband.db;

import android.database.Cursor;
import android.util.Log;

import com.ks.pl_wristband.common.Env;
import com.ks.pl_wristband.vo.SleepData;
import com.ks.pl_wristband.vo.SleepItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SleepDataDao {

	private static final String TAG = "SleepDataDao";

	private static SleepDataDao instance = null;

	private DBOpenHelper dbOpenHelper = DBOpenHelper.getInstance();

	private SleepDataDao() {
	};

	public static synchronized SleepDataDao getInstance() {
		if (instance == null) {
			instance = new SleepDataDao();
		}
		return instance;
	}

	public void insert(SleepData data) {
		// The id is generated before the old day is deleted, so replacing a day always uses a
		// fresh id and advances the counter.
		data.setId(IdGenerator.getInstance().generate(Env.Table.TB_SLEEP_DATA));
		Log.i(TAG, "插入：" + data.toString());
		delete(data.getSleepDate());
		StringBuilder sql = new StringBuilder();
		// Values are positional and follow the column order of the TB_SLEEP_DATA definition, 15
		// placeholders for 15 columns, with REMARK stored as an empty string; a schema change must
		// update both.
		sql.append("INSERT INTO TB_SLEEP_DATA values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		Object[] objs = { data.getId(), data.getSleepDate(),
				data.getSyncDate(), data.getStartHour(), data.getStartMin(),
				data.getEndHour(), data.getEndMin(), data.getFallSleepTime(),
				data.getSleepTime(), data.getTotalTime(), data.getDeepTime(),
				data.getLowTime(), data.getAwakeTime(), data.getAwakeCount(),
				"" };
		dbOpenHelper.getWritableDatabase().execSQL(sql.toString(), objs);
		// Items take the summary's new id as SLEEP_ID. delete matches items by their own
		// SLEEP_DATE, so items must carry the summary's date to be removed when that day is
		// replaced.
		for (SleepItem item : data.getItems()) {
			insertItem(data.getId(), item);
		}
	}

	/**
	 * Overwrites the item's id with a newly generated one.
	 */
	private void insertItem(int sleepId, SleepItem data) {
		data.setId(IdGenerator.getInstance().generate(Env.Table.TB_SLEEP_ITEM));
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO TB_SLEEP_ITEM values(?, ?, ?, ?, ?, ?)");
		Object[] objs = { data.getId(), sleepId, data.getSleepDate(),
				data.getType(), data.getOffset(), data.getDuration() };
		dbOpenHelper.getWritableDatabase().execSQL(sql.toString(), objs);
	}

	/**
	 * Both tables are matched by date, items by their own SLEEP_DATE column rather than by
	 * SLEEP_ID.
	 */
	public void delete(String sleepDate) {
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM TB_SLEEP_DATA WHERE SLEEP_DATE=?");
		dbOpenHelper.getWritableDatabase().execSQL(sql.toString(),
				new Object[] { sleepDate });

		sql = new StringBuilder();
		sql.append("DELETE FROM TB_SLEEP_ITEM WHERE SLEEP_DATE=?");
		dbOpenHelper.getWritableDatabase().execSQL(sql.toString(),
				new Object[] { sleepDate });
	}

	/**
	 * Returns null when no row has that date; if several do, the first one the cursor yields is
	 * used and its items are loaded by id.
	 */
	public SleepData seleteByDay(String date) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM TB_SLEEP_DATA WHERE SLEEP_DATE = ? ");
		Log.i(TAG, "Sql : " + sql.toString() + ", Value : " + date);
		Cursor cursor = dbOpenHelper.getReadableDatabase().rawQuery(
				sql.toString(), new String[] { date });
		List<SleepData> result = resolveCursor(cursor);
		SleepData data = null;
		if (result.size() > 0) {
			data = result.get(0);
			data.setItems(seleteItemBySleepId(data.getId()));
		}
		return data;
	}

	/**
	 * 根据起始时间获取睡眠数据，前闭后闭
	 */
	public Map<String, Integer> selectTotalByDay(String startDate,
			String endDate) {
		Log.i(TAG, "selectTotalByDay > startDate : " + startDate
				+ ", endDate : " + endDate);
		Map<String, Integer> result = new HashMap<String, Integer>();
		StringBuilder sql = new StringBuilder();
		// Bounds are inclusive and compared as text, which matches date order only for zero-padded
		// year-month-day strings. Duplicate dates leave the last row read in the map.
		sql.append("SELECT SLEEP_DATE, TOTAL_TIME FROM TB_SLEEP_DATA WHERE SLEEP_DATE >= ? and SLEEP_DATE <= ? ");

		Cursor cursor = dbOpenHelper.getReadableDatabase().rawQuery(
				sql.toString(), new String[] { startDate, endDate });
		String date;
		int total_time;
		while (cursor.moveToNext()) {
			date = cursor.getString(cursor.getColumnIndex("SLEEP_DATE"));
			total_time = cursor.getInt(cursor.getColumnIndex("TOTAL_TIME"));
			result.put(date, total_time);
		}
		cursor.close();
		return result;
	}

	/**
	 * No ORDER BY is given, so items come back in whatever order SQLite returns them.
	 */
	public List<SleepItem> seleteItemBySleepId(int id) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM TB_SLEEP_ITEM WHERE SLEEP_ID = ? ");
		Log.i(TAG, "Sql : " + sql.toString() + ", Value : " + id);
		Cursor cursor = dbOpenHelper.getReadableDatabase().rawQuery(
				sql.toString(), new String[] { String.valueOf(id) });
		return resolveItemCursor(cursor);
	}

	/**
	 * 获得所有的睡眠数据
	 */
	public List<SleepData> getAllData() {
		// Summaries only; items are not loaded here.
		StringBuilder sql = new StringBuilder();
		sql.append("select * from TB_SLEEP_DATA");
		Cursor cursor = dbOpenHelper.getReadableDatabase().rawQuery(
				sql.toString(), null);
		return resolveCursor(cursor);
	}

	/**
	 * Columns are looked up by name, so SELECT * column order does not matter here, unlike in
	 * insert. The cursor is closed here, so callers must not use it afterwards.
	 */
	private List<SleepData> resolveCursor(Cursor cursor) {
		List<SleepData> result = new ArrayList<SleepData>();
		while (cursor.moveToNext()) {
			SleepData entity = new SleepData();
			entity.setId(cursor.getInt(cursor.getColumnIndex("SLEEP_ID")));
			entity.setSleepDate(cursor.getString(cursor
					.getColumnIndex("SLEEP_DATE")));
			entity.setSyncDate(cursor.getString(cursor
					.getColumnIndex("SYNC_DATE")));
			entity.setStartHour(cursor.getInt(cursor
					.getColumnIndex("START_HOUR")));
			entity.setStartMin(cursor.getInt(cursor.getColumnIndex("START_MIN")));
			entity.setEndHour(cursor.getInt(cursor.getColumnIndex("END_HOUR")));
			entity.setEndMin(cursor.getInt(cursor.getColumnIndex("END_MIN")));
			entity.setFallSleepTime(cursor.getInt(cursor
					.getColumnIndex("FALL_SLEEP_TIME")));
			entity.setSleepTime(cursor.getInt(cursor
					.getColumnIndex("SLEEP_TIME")));
			entity.setTotalTime(cursor.getInt(cursor
					.getColumnIndex("TOTAL_TIME")));
			entity.setDeepTime(cursor.getInt(cursor.getColumnIndex("DEEP_TIME")));
			entity.setLowTime(cursor.getInt(cursor.getColumnIndex("LOW_TIME")));
			entity.setAwakeTime(cursor.getInt(cursor
					.getColumnIndex("AWAKE_TIME")));
			entity.setAwakeCount(cursor.getInt(cursor
					.getColumnIndex("AWAKE_COUNT")));
			entity.setRemark(cursor.getString(cursor.getColumnIndex("REMARK")));
			result.add(entity);
		}
		cursor.close();
		return result;
	}

	/**
	 * Maps each item row by column name, then closes the cursor.
	 */
	private List<SleepItem> resolveItemCursor(Cursor cursor) {
		List<SleepItem> result = new ArrayList<SleepItem>();
		while (cursor.moveToNext()) {
			SleepItem entity = new SleepItem();
			entity.setId(cursor.getInt(cursor.getColumnIndex("SLEEP_ITEM_ID")));
			entity.setSleepId(cursor.getInt(cursor.getColumnIndex("SLEEP_ID")));
			entity.setSleepDate(cursor.getString(cursor
					.getColumnIndex("SLEEP_DATE")));
			entity.setType(cursor.getInt(cursor.getColumnIndex("TYPE")));
			entity.setOffset(cursor.getInt(cursor.getColumnIndex("OFFSET")));
			entity.setDuration(cursor.getInt(cursor.getColumnIndex("DURATION")));
			result.add(entity);
		}
		cursor.close();
		return result;
	}
}
