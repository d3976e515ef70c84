/*
 * Holds the three SleepData entries around a page, previous, current and next, together with a
 * Calendar. addNext and addPre slide this window one step and drop the entry at the far end.
 */
package com.ks.pl_wristband.widget;

import com.ks.pl_wristband.vo.SleepData;

import java.util.Calendar;

public class SleepPageData {

    private Calendar calendar;
    private SleepData preData;
    private SleepData curData;
    private SleepData nextData;

    public SleepPageData(Calendar calendar, SleepData preData, SleepData curData, SleepData nextData) {
        this.calendar = calendar;
        this.preData = preData;
        this.curData = curData;
        this.nextData = nextData;
    }

    /**
     * Moves forward: pre takes the old current, current takes the old next, and next takes the new
     * entry. The old pre is dropped, and the calendar is left unchanged, so callers must update it
     * separately.
     */
    public void addNext(SleepData newNextData) {
        this.preData = this.curData;
        this.curData = this.nextData;
        this.nextData = newNextData;
    }

    /**
     * Mirror of addNext: the old next is dropped.
     */
    public void addPre(SleepData newPreData) {
        this.nextData = this.curData;
        this.curData = this.preData;
        this.preData = newPreData;
    }

    public void replaceCurrent(SleepData newData) {
        this.curData = newData;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public SleepData getPreData() {
        return preData;
    }

    public void setPreData(SleepData preData) {
        this.preData = preData;
    }

    public SleepData getCurData() {
        return curData;
    }

    public void setCurData(SleepData curData) {
        this.curData = curData;
    }

    public SleepData getNextData() {
        return nextData;
    }

    public void setNextData(SleepData nextData) {
        this.nextData = nextData;
    }
}
