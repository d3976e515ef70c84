/*
 * Shows a two-value wheel whose values are Env.LengthUnit codes, converting between code strings
 * and wheel numbers in both directions. setDefault parses the unit's code into a wheel value. The
 * OK button turns the wheel value back into a code for valueOfCode.
 */
package com.ks.pl_wristband.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ks.pl_wristband.R;
import com.ks.pl_wristband.common.Env;
import com.ks.pl_wristband.widget.slide.NumberPicker2;

import java.util.HashMap;
import java.util.Map;

/**
 * Slide-up picker of the length unit: the picker values 1 and 2 are the METRIC and ENGLISH codes,
 * shown by their labels. OK reports the unit to the listener and hides, cancel only hides.
 */
public class SelectLengthUnitView extends SlidePanel {
	// 长度单位滚动条
	NumberPicker2 np = null;

	public SelectLengthUnitView(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.view_select_value);
		create();
	}

	private void create() {
		np = (NumberPicker2) findViewById(R.id.numberPicker);
		Map<String, String> valueMap = new HashMap<String, String>();
		valueMap.put(Env.LengthUnit.METRIC.toCode(), getContext().getString(Env.LengthUnit.METRIC.getResId()));
		valueMap.put(Env.LengthUnit.ENGLISH.toCode(), getContext().getString(Env.LengthUnit.ENGLISH.getResId()));
		// setValueMap looks labels up by "1" and "2", so both labels appear only if the two codes
		// are exactly those strings.
		np.setValueMap(valueMap);

		np.setMinValue(1);
		np.setMaxValue(2);

		mPickerok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onLengthUnitChangeListener != null) {
					// String.valueOf gives the code string for the wheel value, and valueOfCode
					// turns it back into a LengthUnit.
					onLengthUnitChangeListener.onLengthUnitChange(Env.LengthUnit.valueOfCode(String.valueOf(np.getValue())));
				}

				hide();
			}
		});

	}

	public void setDefault(Env.LengthUnit lengthUnit) {
		// The code must be a decimal string, or parseInt throws.
		np.setValue(Integer.parseInt(lengthUnit.toCode()));
	}

	public void setOnLengthUnitChangeListener(OnLengthUnitChangeListener onLengthUnitChangeListener) {
		this.onLengthUnitChangeListener = onLengthUnitChangeListener;
	}

	OnLengthUnitChangeListener onLengthUnitChangeListener;

	public interface OnLengthUnitChangeListener {
		public void onLengthUnitChange(Env.LengthUnit lengthUnit);
	}

}
