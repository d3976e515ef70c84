/*
 * Writes test data straight into the app's database. freshDatabase swaps in an empty database for
 * the current app, and key turns a day offset into the date string the DAOs store by. steps and
 * night build SportData and SleepData objects with the derived totals the app would store, then
 * insert them. freshDatabase must run before steps or night so the rows land in the current test's
 * database; storing the same day again replaces the earlier row.
 */
package com.ks.pl_wristband;

import android.content.Context;
import android.content.SharedPreferences;

import com.ks.pl_wristband.common.CaloriaUtil;
import com.ks.pl_wristband.common.DistanceUtil;
import com.ks.pl_wristband.db.ClockDao;
import com.ks.pl_wristband.db.DBOpenHelper;
import com.ks.pl_wristband.db.IdGenerator;
import com.ks.pl_wristband.db.SleepDataDao;
import com.ks.pl_wristband.db.SportDataDao;
import com.ks.pl_wristband.vo.SleepData;
import com.ks.pl_wristband.vo.SleepItem;
import com.ks.pl_wristband.vo.SportData;

import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Days of steps and nights of sleep stored through the app's own DAOs, in the form UARTService
 * stores what the wristband sends (0x13/0x14 for a day, 0x16/0x17 for a night).
 */
final class Days {
	private Days() {}

	/**
	 * Gives this test's app a database of its own. The DAOs and DBOpenHelper are singletons that
	 * outlive a test's app (MyApplication creates the helper only once), so without this every
	 * test would read the days stored by the tests before it.
	 */
	static void freshDatabase() {
		for (Class<?> single : new Class<?>[] {DBOpenHelper.class, IdGenerator.class, SportDataDao.class,
				SleepDataDao.class, ClockDao.class}) {
			// Every one of these singletons is held in a static field named instance. The helper
			// is cleared together with the DAOs and IdGenerator so that none of them keeps an
			// object made for an earlier test's app.
			ReflectionHelpers.setStaticField(single, "instance", null);
		}
		DBOpenHelper.createInstance(Phone.app());
	}

	/** The yyyyMMdd key of the day daysAgo days before today. */
	static String key(int daysAgo) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -daysAgo);
		// Only the digits of the date are formatted, so the locale passed does not change the
		// result; key(0) is today's key.
		return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(c.getTime());
	}

	/** Stores a day: its duration in minutes and its first hours' steps; later hours have no value (-1). */
	static SportData steps(int daysAgo, int duration, int... hours) {
		SharedPreferences spf = Phone.app().getSharedPreferences("data", Context.MODE_PRIVATE);
		int total = 0;
		for (int h : hours) {
			total += h;
		}
		SportData day = new SportData();
		day.setTotalStep(total);
		day.setSportDate(key(daysAgo));
		day.setTarget(spf.getInt("USER_RUN_TARGET", 10000));
		day.setDuration(duration);
		day.setSyncDate(key(0));
		// Calories and distance come from the app's own calculators, fed the stored user settings,
		// so 3000 steps give the 115 kcal and 2.10 km that the screens expect.
		day.setCaloria((int) CaloriaUtil.calcCaloria(spf, total));
		day.setDistance(String.format("%.2f", DistanceUtil.calcDistance(spf, total)));
		day.setRemark("");
		for (int i = 0; i < hours.length; i++) {
			day.putData(i, hours[i]);
		}
		SportDataDao.getInstance().insert(day);
		return day;
	}

	/** Stores a night that ended at endHour:endMin, made of (type, minutes) pairs: 1 deep, 2 light, 3 awake. */
	static SleepData night(int daysAgo, int endHour, int endMin, int awakeCount, int... typeMinutes) {
		SleepData night = new SleepData();
		night.setSleepDate(key(daysAgo));
		night.setSyncDate(key(0));
		night.setEndHour(endHour);
		night.setEndMin(endMin);
		List<SleepItem> items = new ArrayList<SleepItem>();
		int offset = 0;
		// typeMinutes must hold at least one pair and only whole pairs. Each item's offset is the
		// minutes before it, so for 3,15,2,60 the items start at 0 and 15, and offset ends at 75.
		for (int i = 0; i < typeMinutes.length; i += 2) {
			SleepItem item = new SleepItem();
			item.setSleepDate(night.getSleepDate());
			item.setType(typeMinutes[i]);
			item.setDuration(typeMinutes[i + 1]);
			item.setOffset(offset);
			items.add(item);
			offset += typeMinutes[i + 1];
		}
		// When a night starts with an awake item, that item's length is taken as the time to fall
		// asleep.
		if (typeMinutes[0] == 3) {
			night.setFallSleepTime(typeMinutes[1]);
		}
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, endHour);
		start.set(Calendar.MINUTE, endMin);
		// Counting back from the end time may cross midnight, but only hour and minute are kept,
		// so 07:30 less 465 minutes gives a start of 23:45.
		start.add(Calendar.MINUTE, -offset);
		night.setStartHour(start.get(Calendar.HOUR_OF_DAY));
		night.setStartMin(start.get(Calendar.MINUTE));
		night.setAwakeCount(awakeCount);
		night.setTotalTime(offset);
		night.addItems(items);
		night.calc();
		SleepDataDao.getInstance().insert(night);
		return night;
	}
}
