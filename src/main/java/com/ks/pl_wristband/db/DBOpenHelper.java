/*
 * Owns the single SQLiteOpenHelper for the database file sport.db at schema version 2.
 * createInstance must be called once with a Context before any DAO calls getInstance. A fresh
 * install creates all five tables in onCreate, while a version-1 database only gains TB_CLOCK in
 * onUpgrade.
 */
package com.ks.pl_wristband.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

	private static DBOpenHelper instance;

	private final static String NAME = "sport.db";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, but onUpgrade acts
	 * only on the exact 1 to 2 step, so any other step changes no tables.
	 */
	private final static int VERSION = 2;
	
	private final String CREATE_TB_ID = "CREATE TABLE TB_ID(TB_NAME TEXT PRIMARY KEY,ID INTEGER)";

	private final String CREATE_TB_SPORT_DATA = "CREATE TABLE TB_SPORT_DATA(SPORT_ID       INTEGER PRIMARY KEY,SPORT_DATE     TEXT,SYNC_DATE      TEXT,TOTAL_STEP     INTEGER,DURATION       INTEGER,TARGET         INTEGER,CALORIA        INTEGER,DISTANCE       TEXT,SPORT_DATAS    TEXT,REMARK         TEXT)";

	private final String CREATE_TB_CLOCK = "CREATE TABLE TB_CLOCK(CLOCK_ID \t\tINTEGER PRIMARY KEY,CLOCK_TIME\t\tTEXT,CLOCK_AM\t\tINTEGER,CLOCK_CYCLE\tINTEGER,CLOCK_OPEN\t\tINTEGER,CLOCK_SMART\tINTEGER)";
	
	private final String CREATE_TB_SLEEP_DATA = "CREATE TABLE TB_SLEEP_DATA(SLEEP_ID       INTEGER PRIMARY KEY,SLEEP_DATE     TEXT,SYNC_DATE      TEXT,START_HOUR     INTEGER,START_MIN      INTEGER,END_HOUR       INTEGER,END_MIN        INTEGER,FALL_SLEEP_TIME    INTEGER,SLEEP_TIME     INTEGER,TOTAL_TIME     INTEGER,DEEP_TIME      INTEGER,LOW_TIME       INTEGER,AWAKE_TIME     INTEGER,AWAKE_COUNT    INTEGER,REMARK         TEXT)";
	
	private final String CREATE_TB_SLEEP_ITEM = "CREATE TABLE TB_SLEEP_ITEM(SLEEP_ITEM_ID  INTEGER PRIMARY KEY,SLEEP_ID       INTEGER,SLEEP_DATE     TEXT,TYPE           INTEGER,OFFSET         INTEGER,DURATION       INTEGER)";


	/**
	 * Later calls keep the first instance and ignore their Context.
	 */
	public static synchronized void createInstance(Context context) {
		if (instance == null) {
			instance = new DBOpenHelper(context);
		}
	}

	public static synchronized DBOpenHelper getInstance() {
		if (instance == null) {
			throw new IllegalArgumentException(
					"DBOpenHelper has not been created.");
		}
		return instance;
	}
	
	private DBOpenHelper(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version-1 databases lack the clock table, so this is the only step needed; the other
		// four tables already exist there.
		if (oldVersion == 1 && newVersion == 2) {
			db.execSQL(CREATE_TB_CLOCK);
		}
	}
	
	private void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TB_ID);
		db.execSQL(CREATE_TB_SPORT_DATA);
		db.execSQL(CREATE_TB_SLEEP_DATA);
		db.execSQL(CREATE_TB_SLEEP_ITEM);
		db.execSQL(CREATE_TB_CLOCK);
	}

}
