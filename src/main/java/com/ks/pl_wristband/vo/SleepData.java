/*
 * Holds one night's summary fields and its list of segments. Segments come in through setItems or
 * one or more addItems calls. calc then derives deep, light, awake and sleep minutes from them.
 * Start and end times are stored as hour and minute pairs. The class is Serializable, so it can
 * travel as an Intent extra.
 */
package com.ks.pl_wristband.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One night of sleep, a row of TB_SLEEP_DATA, with its segments. Times are in minutes.
 */
public class SleepData implements Serializable {
	/**
	 * Declared explicitly so the serialized form does not depend on a computed default.
	 */
	private static final long serialVersionUID = -2514683210740937641L;
	private int id;
	private String sleepDate; // 睡眠日期(yyyyMMdd)
	private String syncDate; // 同步时间
	private int startHour; // 入睡时
	private int startMin; // 入睡分
	private int endHour; // 醒来时
	private int endMin; // 醒来分
	private int fallSleepTime; // 入睡用时
	private int sleepTime; // 睡眠时长(深睡+浅睡)
	private int totalTime; // 总时长
	private int deepTime; // 深睡时长
	private int lowTime; // 浅睡时长
	private int awakeTime; // 清醒时长
	private int awakeCount; // 醒来次数
	private String remark; // 备注
	/**
	 * Starts empty, so addItems and calc work before any setItems call.
	 */
	private List<SleepItem> items = new ArrayList<SleepItem>(); // 睡眠分段

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSleepDate() {
		return sleepDate;
	}

	public void setSleepDate(String sleepDate) {
		this.sleepDate = sleepDate;
	}

	public String getSyncDate() {
		return syncDate;
	}

	public void setSyncDate(String syncDate) {
		this.syncDate = syncDate;
	}

	public int getStartHour() {
		return startHour;
	}

	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}

	public int getStartMin() {
		return startMin;
	}

	public void setStartMin(int startMin) {
		this.startMin = startMin;
	}

	public int getEndHour() {
		return endHour;
	}

	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	public int getEndMin() {
		return endMin;
	}

	public void setEndMin(int endMin) {
		this.endMin = endMin;
	}

	public int getFallSleepTime() {
		return fallSleepTime;
	}

	public void setFallSleepTime(int fallSleepTime) {
		this.fallSleepTime = fallSleepTime;
	}

	public int getSleepTime() {
		return sleepTime;
	}

	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}

	public int getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(int totalTime) {
		this.totalTime = totalTime;
	}

	public int getDeepTime() {
		return deepTime;
	}

	public void setDeepTime(int deepTime) {
		this.deepTime = deepTime;
	}

	public int getLowTime() {
		return lowTime;
	}

	public void setLowTime(int lowTime) {
		this.lowTime = lowTime;
	}

	public int getAwakeTime() {
		return awakeTime;
	}

	public void setAwakeTime(int awakeTime) {
		this.awakeTime = awakeTime;
	}

	public int getAwakeCount() {
		return awakeCount;
	}

	public void setAwakeCount(int awakeCount) {
		this.awakeCount = awakeCount;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * Never null: an empty list when there are no items.
	 */
	public List<SleepItem> getItems() {
		return items;
	}

	/**
	 * Keeps the given list itself, not a copy; later addItems calls append to that same list.
	 */
	public void setItems(List<SleepItem> items) {
		this.items = items;
	}

	/**
	 * Appends the next packet's items after those already held.
	 */
	public void addItems(List<SleepItem> items) {
		this.items.addAll(items);
	}

	/**
	 * Sums the items' minutes by type into deepTime (1), lowTime (2) and awakeTime (3); sleepTime
	 * is deep plus light. Other types count nowhere. E.g. items 1/60, 2/90, 3/10, 1/30 give deep 90,
	 * light 90, awake 10, sleep 180.
	 */
	public void calc() {
		// Zeroing first lets calc run again after more items arrive without counting earlier items
		// twice.
		deepTime = 0;
		lowTime = 0;
		awakeTime = 0;
		// Call after the last addItems, because the sums reflect only the items held at that
		// moment.
		for (SleepItem item : items) {
			switch (item.getType()) {
				case 1: deepTime += item.getDuration(); break;	//深睡
				case 2: lowTime += item.getDuration(); break;	//浅睡
				case 3: awakeTime += item.getDuration(); break;	//醒着
				default: break;
			}
		}
		// Awake minutes stay out of sleepTime; totalTime, fallSleepTime and awakeCount are left as
		// they were set.
		sleepTime = deepTime + lowTime;
	}

}
