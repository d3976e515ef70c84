package com.ks.pl_wristband.widget.slide;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.Map;

/**
 * The number wheel of the select views, on the framework's NumberPicker. A value with a label in
 * the value map is shown by that label (e.g. 1 as "15"); getValue() still gives the number.
 */
public class NumberPicker2 extends NumberPicker {

	public NumberPicker2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Keys are values as decimal strings ("1"), entries the labels shown for them. Values without
	 * a label are shown as numbers.
	 */
	public void setValueMap(final Map<String, String> valueMap) {
		setFormatter(new Formatter() {

			@Override
			public String format(int value) {
				String label = valueMap.get(String.valueOf(value));
				return label != null ? label : String.valueOf(value);
			}
		});
	}

	public void setOnValueChangedListener(final OnValueChangeListener onValueChangeListener) {
		super.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				onValueChangeListener.onValueChange(NumberPicker2.this, oldVal, newVal);
			}
		});
	}

	public interface OnValueChangeListener {
		public void onValueChange(NumberPicker2 picker, int oldVal, int newVal);
	}

}
