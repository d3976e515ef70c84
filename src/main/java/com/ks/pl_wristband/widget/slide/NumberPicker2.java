/*
 * Extends the framework NumberPicker with label maps keyed by wheel value, and with a listener
 * type that is handed the NumberPicker2 itself. All the select views build their wheels from it.
 */
package com.ks.pl_wristband.widget.slide;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.Map;

/**
 * The number wheel of the select views, on the framework's NumberPicker. A wheel given a value map
 * shows each value by its label (e.g. 1 as "15"); getValue() still gives the number.
 */
public class NumberPicker2 extends NumberPicker {

	public NumberPicker2(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Every wheel takes focus, by touch too, and is at least 100 px wide.
		setFocusable(true);
		setFocusableInTouchMode(true);
		setMinimumWidth(100);
	}

	/**
	 * Keys are the values 1, 2, ... as decimal strings ("1"), entries the labels shown for them.
	 * Call it before setMinValue(1) and setMaxValue(valueMap.size()). The labels go through
	 * setDisplayedValues, as the wheel's text field shows only those or numbers.
	 */
	public void setValueMap(Map<String, String> valueMap) {
		String[] labels = new String[valueMap.size()];
		for (int i = 0; i < labels.length; i++) {
			// Label i is looked up under the key i + 1. For example, {"1":"AM","2":"PM"} gives
			// ["AM","PM"]; a missing key leaves a null label.
			labels[i] = valueMap.get(String.valueOf(i + 1));
		}
		setDisplayedValues(labels);
	}

	public void setOnValueChangedListener(final OnValueChangeListener onValueChangeListener) {
		// Overloads the framework setter with a different listener type. The wrapper forwards
		// every change with this picker in place of the framework's. The listener must not be
		// null, since the wrapper calls it without a check.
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
