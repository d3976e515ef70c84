/*
 * Builds three wheels on a SlidePanel and keeps the day wheel's upper limit in step with the
 * chosen year and month. A change on either wheel, and every setDefault call, runs changeDayRange.
 * The OK button reads all three wheel values as they are, so the month it reports is 1-12, not
 * Calendar's 0-11.
 */
package com.ks.pl_wristband.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ks.pl_wristband.R;
import com.ks.pl_wristband.widget.slide.NumberPicker2;

import java.util.Calendar;

/**
 * Slide-up picker of a date (the birthday): year, month 1-12 and day, the days following the
 * chosen month. OK reports the date to the listener and hides, cancel only hides.
 */
public class SelectDateView extends SlidePanel {
	// 年、月、日滚动条
	NumberPicker2 np_year = null;
	NumberPicker2 np_month = null;
	NumberPicker2 np_day = null;

	public SelectDateView(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.view_select_date);
		create();
	}

	private void create() {

		// 年：1900到今年
		np_year = (NumberPicker2) findViewById(R.id.numberPicker_year);
		np_year.setMinValue(1900);
		// The year wheel's upper limit is fixed at the year in which the view is built.
		np_year.setMaxValue(Calendar.getInstance().get(Calendar.YEAR));

		np_month = (NumberPicker2) findViewById(R.id.numberPicker_month);
		np_month.setMinValue(1);
		np_month.setMaxValue(12);

		np_day = (NumberPicker2) findViewById(R.id.numberPicker_day);
		np_day.setMinValue(1);
		// Sets the day limit from the initial year and month values, so the day wheel has a range
		// before anything changes.
		changeDayRange();

		NumberPicker2.OnValueChangeListener rangeListener = new NumberPicker2.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker2 picker, int oldVal, int newVal) {
				changeDayRange();
			}
		};
		np_year.setOnValueChangedListener(rangeListener);
		np_month.setOnValueChangedListener(rangeListener);

		mPickerok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onDateChoosedListener != null) {
					onDateChoosedListener.onDateChoosed(np_year.getValue(), np_month.getValue(), np_day.getValue());
				}

				hide();
			}
		});

	}

	/**
	 * 日的范围跟随所选的年月，如2月在闰年为1-29
	 */
	private void changeDayRange() {
		Calendar c = Calendar.getInstance();
		c.clear();
		// Calendar months run 0-11, hence the minus one. clear() drops the current time fields
		// first, and day 1 is valid in every month. For example, year 2023 month 4 gives a maximum
		// of 30; if the day wheel showed 31, it drops to 30 as the maximum shrinks.
		c.set(np_year.getValue(), np_month.getValue() - 1, 1);
		np_day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	/**
	 * @param date yyyy/MM/dd, e.g. "1990/06/18"
	 */
	public void setDefault(String date) {
		// A string with fewer than three parts, or a part that is not a number, throws. A part
		// such as "06" parses as 6.
		String[] ymd = date.split("/");
		np_year.setValue(Integer.parseInt(ymd[0]));
		np_month.setValue(Integer.parseInt(ymd[1]));
		// setValue does not fire the change listener, so the day range is updated here by hand
		// before the day is set. This lets a day of 31 survive when the new month has 31 days.
		changeDayRange();
		np_day.setValue(Integer.parseInt(ymd[2]));
	}

	public void setOnDateChoosedListener(OnDateChoosedListener onDateChoosedListener) {
		this.onDateChoosedListener = onDateChoosedListener;
	}

	OnDateChoosedListener onDateChoosedListener;

	public interface OnDateChoosedListener {
		public void onDateChoosed(int year, int month, int day);
	}

}
