/*
 * Pairs a height wheel with a two-value unit wheel on a SlidePanel. Turning the unit wheel swaps
 * the height wheel's limits through changeRange, without converting the number shown. The OK
 * button maps the unit wheel's value back through Env.HeightUnit.valueOfCode and reports it with
 * the height as shown.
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
 * Slide-up picker of the height and its unit, SelectWeightView's twin: centimetres 50-250 or
 * inches 20-100. OK reports height and unit to the listener and hides, cancel only hides.
 */
public class SelectHeightView extends SlidePanel {
	// 身高单位滚动条
	NumberPicker2 np_unit = null;

	// 身高滚动条
	NumberPicker2 np = null;

	public SelectHeightView(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.view_select_value_unit);
		create();
	}

	private void create() {
		np = (NumberPicker2) findViewById(R.id.numberPicker);

		// 身高
		np.setMinValue(50);//显示范围(50-250)
		// The starting limits are the centimetre ones, matching the unit wheel's first value.
		np.setMaxValue(250);

		// 身高单位: the picker values 1 and 2 are the CM and INCH codes, shown by their labels.
		np_unit = (NumberPicker2) findViewById(R.id.numberPicker_unit);
		Map<String, String> valueMap = new HashMap<String, String>();
		valueMap.put(Env.HeightUnit.CM.toCode(), getContext().getString(Env.HeightUnit.CM.getResId()));
		valueMap.put(Env.HeightUnit.INCH.toCode(), getContext().getString(Env.HeightUnit.INCH.getResId()));
		// The labels are set before the limits, the order NumberPicker2.setValueMap asks for.
		np_unit.setValueMap(valueMap);
		np_unit.setMinValue(1);
		np_unit.setMaxValue(2);

		np_unit.setOnValueChangedListener(new NumberPicker2.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker2 picker, int oldVal, int newVal) {
				changeRange(newVal);//更改范围的显示
			}
		});

		mPickerok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onHeightChangeListener != null) {
					// String.valueOf turns a wheel value such as 2 into the code string "2", which
					// valueOfCode maps back to a unit.
					onHeightChangeListener.onHeightChange(np.getValue(), Env.HeightUnit.valueOfCode(String.valueOf(np_unit.getValue())));
				}

				hide();
			}
		});

	}

	private void changeRange(int unitval){//更改范围的显示
		// Values other than 1 and 2 leave the limits unchanged. Switching to inches with 170 shown
		// keeps the number but clamps it to 100. Switching to centimetres with 30 shown raises it
		// to the new minimum of 50.
		if(unitval == 2){//是英寸，显示范围(20-100)
			np.setMinValue(20);
			np.setMaxValue(100);
		}else if(unitval == 1){//是厘米，显示范围(50-250)
			np.setMinValue(50);
			np.setMaxValue(250);
		}
	}

	public void setDefault(int height, String unit) {
		// unit must be a decimal code string; anything else makes parseInt throw.
		np_unit.setValue(Integer.parseInt(unit));
		// The range of the unit first, so the height is not clamped to the other unit's range.
		changeRange(np_unit.getValue());
		np.setValue(height);
	}

	public void setOnHeightChangeListener(OnHeightChangeListener onHeightChangeListener) {
		this.onHeightChangeListener = onHeightChangeListener;
	}

	OnHeightChangeListener onHeightChangeListener;

	public interface OnHeightChangeListener {
		public void onHeightChange(int height, Env.HeightUnit unit);
	}

}
