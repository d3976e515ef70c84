/*
 * Holds one day's Calendar plus the sport data of that day and its two neighbours. addNext and
 * addPre slide the three data slots by one and drop the one that falls off the end.
 */
package com.ks.pl_wristband.widget;

import com.ks.pl_wristband.vo.SportData;

import java.util.Calendar;

/**
 * Sliding window of three days' sport data around calendar.
 */
public class RunPageData {

	private Calendar calendar;
	private SportData preData;
	private SportData curData;
	private SportData nextData;

	public RunPageData(Calendar calendar, SportData preData, SportData curData, SportData nextData) {
		this.calendar = calendar;
		this.preData = preData;
		this.curData = curData;
		this.nextData = nextData;
	}

	/**
	 * (A,B,C) becomes (B,C,D) for addNext(D); addPre shifts the other way. Neither moves calendar.
	 */
	public void addNext(SportData newNextData) {
		this.preData = this.curData;
		this.curData = this.nextData;
		this.nextData = newNextData;
	}

	/**
	 * Mirror of addNext: (A,B,C) becomes (Z,A,B) for addPre(Z), and C is dropped.
	 */
	public void addPre(SportData newPreData) {
		this.nextData = this.curData;
		this.curData = this.preData;
		this.preData = newPreData;
	}

	/**
	 * Returns the held Calendar itself, so a caller that changes it also changes this window's
	 * day.
	 */
	public Calendar getCalendar() {
		return calendar;
	}

	public SportData getPreData() {
		return preData;
	}

	public SportData getCurData() {
		return curData;
	}

	public SportData getNextData() {
		return nextData;
	}
}
