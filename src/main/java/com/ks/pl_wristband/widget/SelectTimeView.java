/*
 * Puts a 24-hour hour wheel and a minute wheel on a SlidePanel. When OK is pressed it passes both
 * values to OnTimeChangeListener, then slides the panel away.
 */
package com.ks.pl_wristband.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ks.pl_wristband.R;
import com.ks.pl_wristband.widget.slide.NumberPicker2;

/**
 * Slide-up picker of a time of day: hour 0-23 and minute 0-59. OK reports the time to the
 * listener and hides, cancel only hides.
 */
public class SelectTimeView extends SlidePanel {
	// 小时滚动条
	NumberPicker2 np_hour = null;

	// 分钟滚动条
	NumberPicker2 np_min = null;

	public SelectTimeView(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.view_select_time);
		create();
	}

	private void create() {

		np_hour = (NumberPicker2) findViewById(R.id.numberPicker_hour);
		np_hour.setMinValue(0);
		np_hour.setMaxValue(23);

		np_min = (NumberPicker2) findViewById(R.id.numberPicker_min);
		np_min.setMinValue(0);
		np_min.setMaxValue(59);

		mPickerok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onTimeChangeListener != null) {
					// Reports 24-hour values, for example 18 and 0 for six in the evening.
					onTimeChangeListener.onTimeChange(np_hour.getValue(), np_min.getValue());
				}

				hide();
			}
		});

	}

	/**
	 * Values outside 0-23 or 0-59 are not kept as given; the wheels keep their values inside their
	 * limits.
	 */
	public void setDefault(int hour, int min) {
		np_hour.setValue(hour);
		np_min.setValue(min);
	}

	public void setOnTimeChangeListener(OnTimeChangeListener onTimeChangeListener) {
		this.onTimeChangeListener = onTimeChangeListener;
	}

	OnTimeChangeListener onTimeChangeListener;

	public interface OnTimeChangeListener {
		public void onTimeChange(int hour, int min);
	}

}
