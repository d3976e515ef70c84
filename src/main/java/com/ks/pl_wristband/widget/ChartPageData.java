/*
 * ChartPageData keeps three int arrays for consecutive weeks, previous, current and next, together
 * with a Calendar for the current one. addNext and addPre rotate the three slots one step and take
 * a new array for the slot that opens. They do not move the calendar, so it has to be shifted
 * separately through setCalendar. getDate lists the seven M.d dates of a week offset from the
 * calendar.
 */
package com.ks.pl_wristband.widget;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ChartPageData {
	private Calendar calendar;
	private int[] preData;

	// 本周的数据
	private int[] curData;

	// 下周的数据
	private int[] nextData;
	/**
	 * "M.d" does not pad, so the seventh of March formats as "3.7".
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("M.d", Locale.CHINA);

	public ChartPageData(Calendar calendar, int[] preData, int[] curData,
			int[] nextData) {
		this.calendar = calendar;
		this.preData = preData;
		this.curData = curData;
		this.nextData = nextData;
	}

	public void addNext(int[] newNextData) {
		// Each slot is read before it is overwritten; after addNext the old current array becomes
		// preData.
		preData = curData;
		curData = nextData;
		nextData = newNextData;
	}

	public void addPre(int[] newPreData) {
		// This mirrors addNext, and the array that was preData becomes curData.
		nextData = curData;
		curData = preData;
		preData = newPreData;
	}

	/**
	 * 判断是不是本周的数据
	 */
	public boolean isCurrentWeek() {
		// calendar moves by whole weeks from today, so in this week it holds today's year too.
		Calendar now = Calendar.getInstance();
		// Both the year and WEEK_OF_YEAR have to match the present date.
		return calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& calendar.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR);
	}

	/**
	 * 返回与calendar所在周相隔weekOffset周的那一周(周一至周日)的日期(日期为M.d)
	 */
	public List<String> getDate(int weekOffset) {
		List<String> dates = new ArrayList<String>();
		// The date is worked out on a clone, so the stored calendar is left unchanged.
		Calendar cal = (Calendar) calendar.clone();

		// Stepping a Sunday back to Saturday makes setting MONDAY land on the Monday before it,
		// whether the Calendar's week starts on Sunday or on Monday.
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}
		// The offset is applied before snapping to Monday, so -1 moves back 7 days and lists the
		// week before.
		cal.add(Calendar.DAY_OF_MONTH, weekOffset * 7);
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		// The loop runs seven times, giving Monday through Sunday in order.
		for (int i = 0; i <= 6; i++) {
			dates.add(sdf.format(cal.getTime()));
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return dates;
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}

	public int[] getPreData() {
		return preData;
	}

	public void setPreData(int[] preData) {
		this.preData = preData;
	}

	public int[] getCurData() {
		return curData;
	}

	public void setCurData(int[] curData) {
		this.curData = curData;
	}

	public int[] getNextData() {
		return nextData;
	}

	public void setNextData(int[] nextData) {
		this.nextData = nextData;
	}
}
