/*
 * Inflates the alarm row layout into itself once, keeps its four child views and fills them from a
 * Clock in setClock; getClock returns the last Clock shown.
 */
package com.ks.pl_wristband.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ks.pl_wristband.R;
import com.ks.pl_wristband.common.Env;
import com.ks.pl_wristband.vo.Clock;

/**
 * One row of the alarm list: the time, AM or PM, the repeat days and whether the alarm is on.
 */
@SuppressLint("InflateParams")
public class ClockItem extends LinearLayout {

	private Clock clock;
	private TextView tv_time;
	private TextView tv_am;
	private TextView tv_days;
	private ImageView iv_open;

	public ClockItem(Context context) {
		super(context);
		View contentView = LayoutInflater.from(context).inflate(R.layout.view_clock_item, null);
		// The row is inflated without a parent and then added with full width and wrapped height,
		// which is why InflateParams is suppressed.
		addView(contentView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tv_time = (TextView) findViewById(R.id.clock_item_time);
		tv_am = (TextView) findViewById(R.id.clock_item_am);
		tv_days = (TextView) findViewById(R.id.clock_item_days);
		iv_open = (ImageView) findViewById(R.id.clock_item_open);
	}

	public void setClock(Clock clock) {
		this.clock = clock;
		tv_time.setText(clock.getTime());
		tv_am.setText(clock.isAm() ? Env.TimeSplit.AM.getResId() : Env.TimeSplit.PM.getResId());
		// Day 1 is Monday and day 7 Sunday, as in Clock.Cycle2List.
		String[] names = getResources().getStringArray(R.array.clock_item_days);
		StringBuilder days = new StringBuilder();
		for (int day : clock.Cycle2List()) {
			// Each day 1 to 7 picks names[day - 1]; days 1 and 3 give the first and third names
			// with a space between.
			days.append(names[day - 1]).append(' ');
		}
		// With no repeat days the once text is shown; trim drops the space left after the last
		// name.
		tv_days.setText(days.length() == 0 ? getContext().getString(R.string.clock_item_once)
				: days.toString().trim());
		iv_open.setImageResource(clock.isOpen() ? R.drawable.check_on : R.drawable.check_off);
	}

	public Clock getClock() {
		return clock;
	}
}
