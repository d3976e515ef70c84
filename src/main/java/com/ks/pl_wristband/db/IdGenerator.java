/*
 * Issues increasing integer ids per table, keeping the last issued value in TB_ID, keyed by table
 * name, and in an in-memory cache. generate is synchronized, so callers sharing this instance
 * never receive the same id for one table.
 */
package com.ks.pl_wristband.db;

import android.database.Cursor;

import com.ks.pl_wristband.common.Env;

import java.util.HashMap;
import java.util.Map;

/**
 * ID生成器
 */
public class IdGenerator {
	private static IdGenerator instance = null;
	
	private Map<String, Integer> idCache = new HashMap<String, Integer>();

	private DBOpenHelper dbOpenHelper = DBOpenHelper.getInstance();
	
	private IdGenerator() {};
	
	public static synchronized IdGenerator getInstance() {
		if(instance == null) {
			instance = new IdGenerator();
		}
		return instance;
	}
	
	/**
	 * 生成一个ID
	 */
	public synchronized Integer generate(Env.Table table) {
		// Example: the first call for a table with no TB_ID row inserts 1000, increments it, and
		// returns and stores 1001. Later calls in the same process start from the cache and skip
		// the read.
		Integer id = idCache.get(table.toName());
		
		if(id == null) {
			String sql = "SELECT ID FROM TB_ID WHERE TB_NAME = '" + table.toName() + "';";
			Cursor cursor = dbOpenHelper.getReadableDatabase().rawQuery(sql, null);
			if(cursor.getCount() != 0) {
				cursor.moveToNext();
				id = cursor.getInt(cursor.getColumnIndex("ID"));
			} else {
				id = 1000;
				dbOpenHelper.getWritableDatabase().execSQL(
						"INSERT INTO TB_ID VALUES('" + table.toName() + "', 1000)");
			}
			cursor.close();
		}
		
		id++;
		idCache.put(table.toName(), id);
		
		StringBuilder updateId = new StringBuilder();
		updateId.append("UPDATE TB_ID SET ID = ");
		updateId.append(id);
		updateId.append(" WHERE TB_NAME = '");
		updateId.append(table.toName());
		updateId.append("';");
		// Every issued value is written back, so a new process continues from the last id handed
		// out instead of reusing it.
		dbOpenHelper.getWritableDatabase().execSQL(updateId.toString());
		
		return id;
	}
}
