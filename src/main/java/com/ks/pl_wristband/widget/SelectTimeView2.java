/*
 * Inflates its own layout holding hour, minute and AM/PM wheels and fills itself with it, without
 * SlidePanel's slide or buttons. setDefault takes a 12-hour time and an AM flag. getTime and isAm
 * read the wheels back, with the AM/PM wheel going through Env.TimeSplit codes in both directions.
 */
package com.ks.pl_wristband.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ks.pl_wristband.R;
import com.ks.pl_wristband.common.Env;
import com.ks.pl_wristband.widget.slide.NumberPicker2;

import java.util.HashMap;
import java.util.Map;

/**
 * 12-hour time picker shown in place (no sliding, no buttons): hour 1-12, minute 0-59 and AM/PM.
 * The screen that holds it reads getTime() and isAm() when it saves.
 */
@SuppressLint("InflateParams")
public class SelectTimeView2 extends LinearLayout {
	private View contentView;// 内容视图

	// 小时滚动条
	NumberPicker2 np_hour = null;

	// 分钟滚动条
	NumberPicker2 np_min = null;

	// 上午/下午滚动条
	NumberPicker2 np_split = null;

	public SelectTimeView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflated with no parent, so the layout root's own layout parameters are dropped; the
		// MATCH_PARENT parameters given to addView take their place.
		contentView = LayoutInflater.from(context).inflate(R.layout.view_select_time2, null);
		LayoutParams param = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addView(contentView, param);
		create();
	}

	private void create() {
		np_hour = (NumberPicker2) findViewById(R.id.numberPicker_hour);
		// Hours run 1-12, so a time read from getTime is complete only together with isAm.
		np_hour.setMinValue(1);
		np_hour.setMaxValue(12);

		np_min = (NumberPicker2) findViewById(R.id.numberPicker_min);
		np_min.setMinValue(0);
		np_min.setMaxValue(59);

		// AM/PM: the picker values 1 and 2 are the TimeSplit codes, shown by their labels.
		np_split = (NumberPicker2) findViewById(R.id.numberPicker_split);
		Map<String, String> valueMap = new HashMap<String, String>();
		valueMap.put(Env.TimeSplit.AM.toCode(), getContext().getString(Env.TimeSplit.AM.getResId()));
		valueMap.put(Env.TimeSplit.PM.toCode(), getContext().getString(Env.TimeSplit.PM.getResId()));
		np_split.setValueMap(valueMap);
		np_split.setMinValue(1);
		np_split.setMaxValue(2);
	}

	public void setDefault(int hour, int min, boolean isAm) {
		np_hour.setValue(hour);
		np_min.setValue(min);
		// The AM or PM code is parsed into the wheel value, so the TimeSplit codes must be decimal
		// strings.
		np_split.setValue(Integer.parseInt(isAm ? Env.TimeSplit.AM.toCode() : Env.TimeSplit.PM.toCode()));
	}

	/**
	 * @return {hour (1-12), minute}
	 */
	public int[] getTime() {
		// Returns a new array on each call; the AM/PM part is read separately through isAm.
		return new int[] { np_hour.getValue(), np_min.getValue() };
	}

	public boolean isAm() {
		// Compares against the AM constant, so any wheel value whose code is not AM's counts as
		// PM.
		return Env.TimeSplit.valueOfCode(String.valueOf(np_split.getValue())) == Env.TimeSplit.AM;
	}

}
