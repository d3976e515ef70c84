/*
 * Holds one typed stretch of a night: its type code, its minute offset from falling asleep and its
 * length in minutes, plus the ids that tie it to its SleepData row.
 */
package com.ks.pl_wristband.vo;

import java.io.Serializable;

/**
 * One segment of a night, a row of TB_SLEEP_ITEM.
 */
public class SleepItem implements Serializable {
	private static final long serialVersionUID = 3530436785102611549L;
	private int id;
	private int sleepId; // 所属睡眠记录ID
	private String sleepDate; // 睡眠日期
	private int type; // 类型(1:深睡 2:浅睡 3:醒着)
	private int offset; // 距入睡开始的分钟数
	private int duration; // 持续分钟数

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * sleepId has no getter; in this class it is read only by toString.
	 */
	public void setSleepId(int sleepId) {
		this.sleepId = sleepId;
	}

	public String getSleepDate() {
		return sleepDate;
	}

	public void setSleepDate(String sleepDate) {
		this.sleepDate = sleepDate;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	@Override
	public String toString() {
		return "SleepItem [id=" + id + ", sleepId=" + sleepId + ", sleepDate=" + sleepDate + ", type=" + type + ", offset=" + offset
				+ ", duration=" + duration + "]";
	}

}
