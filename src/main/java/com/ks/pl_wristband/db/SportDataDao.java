/*
 * Keeps one row of daily sport data per sport date in TB_SPORT_DATA. It is a lazily created
 * singleton that uses the shared DBOpenHelper instance. insert deletes any row for the same date
 * before writing the ten positional values, so a later sync replaces the earlier one. seleteByDay
 * maps rows through resolveCursor and returns the first one, and selectTotalByDay reads only the
 * date and step columns into a map keyed by date.
 */
package com.ks.pl_wristband.db;

import android.database.Cursor;
import android.util.Log;

import com.ks.pl_wristband.common.Env;
import com.ks.pl_wristband.vo.SportData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SportDataDao {
	private static final String TAG = "SportDataDao";
	private static SportDataDao instance = null;

	private DBOpenHelper dbOpenHelper;

	private SportDataDao() {
		dbOpenHelper = DBOpenHelper.getInstance();
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized SportDataDao getInstance() {
		if (instance == null) {
			instance = new SportDataDao();
		}
		return instance;
	}

	public void insert(SportData data) {
		// A fresh id is assigned to every insert, overwriting any id the caller had set.
		data.setId(IdGenerator.getInstance().generate(Env.Table.TB_SPORT_DATA));
		Log.i(TAG, "插入：" + data.toString());
		// Deleting first keeps this path at one row per day, which matters because seleteByDay
		// returns only the first match.
		delete(data.getSportDate());
		// The values are positional and follow the column order read in resolveCursor, from
		// SPORT_ID through REMARK; REMARK is written as an empty string.
		String sql = "INSERT INTO TB_SPORT_DATA values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		Object objs[] = { data.getId(), data.getSportDate(),
				data.getSyncDate(), data.getTotalStep(), data.getDuration(),
				data.getTarget(), data.getCaloria(), data.getDistance(),
				data.getData(), "" };
		dbOpenHelper.getWritableDatabase().execSQL(sql, objs);
	}

	public void delete(String sportDate) {
		String sql = "DELETE FROM TB_SPORT_DATA WHERE SPORT_DATE=?";
		dbOpenHelper.getWritableDatabase().execSQL(sql,
				new Object[] { sportDate });
	}

	public SportData seleteByDay(String date) {
		String sql = "SELECT * FROM TB_SPORT_DATA WHERE SPORT_DATE = ? ";
		Log.i(TAG, "Sql : " + sql + ", Value : " + date);
		Cursor cursor = dbOpenHelper.getReadableDatabase().rawQuery(sql,
				new String[] { date });
		List<SportData> result = resolveCursor(cursor);
		// Returns null when no row exists for that date.
		return result.size() > 0 ? result.get(0) : null;
	}

	public Map<String, Integer> selectTotalByDay(String startDate, String endDate) {
		Log.i(TAG, "selectTotalByDay > startDate : " + startDate
				+ ", endDate : " + endDate);
		Map<String, Integer> result = new HashMap<String, Integer>();
		// Both bounds are inclusive and are compared as text, so they sort by date only for
		// fixed-width year-first strings such as the yyyyMMdd used by the view managers.
		String sql = "SELECT SPORT_DATE, TOTAL_STEP FROM TB_SPORT_DATA WHERE SPORT_DATE >= ? and SPORT_DATE <= ? ";
		Cursor cursor = dbOpenHelper.getReadableDatabase().rawQuery(
				sql,
				new String[] { startDate, endDate});
		while (cursor.moveToNext()) {
			String date = cursor.getString(cursor.getColumnIndex("SPORT_DATE"));
			int total = cursor.getInt(cursor.getColumnIndex("TOTAL_STEP"));
			// If two rows share a date, the one read later overwrites the earlier entry.
			result.put(date, total);
		}
		cursor.close();
		return result;
	}

	/**
	 * Closes the cursor after reading it, so callers must not use it afterwards.
	 */
	private List<SportData> resolveCursor(Cursor cursor) {
		List<SportData> result = new ArrayList<SportData>();
		while (cursor.moveToNext()) {
			SportData entity = new SportData();
			entity.setId(cursor.getInt(cursor.getColumnIndex("SPORT_ID")));
			entity.setSportDate(cursor.getString(cursor
					.getColumnIndex("SPORT_DATE")));
			entity.setSyncDate(cursor.getString(cursor
					.getColumnIndex("SYNC_DATE")));
			entity.setTotalStep(cursor.getInt(cursor
					.getColumnIndex("TOTAL_STEP")));
			entity.setDuration(cursor.getInt(cursor.getColumnIndex("DURATION")));
			entity.setTarget(cursor.getInt(cursor.getColumnIndex("TARGET")));
			entity.setCaloria(cursor.getInt(cursor.getColumnIndex("CALORIA")));
			entity.setDistance(cursor.getString(cursor
					.getColumnIndex("DISTANCE")));
			entity.setData(cursor.getString(cursor
					.getColumnIndex("SPORT_DATAS")));
			entity.setRemark(cursor.getString(cursor.getColumnIndex("REMARK")));

			result.add(entity);
		}
		cursor.close();
		return result;
	}
}
