/*
 * Shows a two-value wheel labelled with the Chinese and English language names, and turns the
 * chosen value into a Locale when OK is pressed.
 */
package com.ks.pl_wristband.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ks.pl_wristband.R;
import com.ks.pl_wristband.widget.slide.NumberPicker2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Slide-up picker of the language: 1 Chinese, 2 English. OK reports Locale.CHINA or
 * Locale.ENGLISH themselves (SettingActivity compares the objects) and hides, cancel only hides.
 */
public class SelectLangView extends SlidePanel {
	// 语言滚动条
	NumberPicker2 np = null;

	public SelectLangView(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.view_select_value);
		create();
	}

	private void create() {
		np = (NumberPicker2) findViewById(R.id.numberPicker);
		Map<String, String> valueMap = new HashMap<String, String>();
		valueMap.put("1", getContext().getString(R.string.setting_language_chinese));
		valueMap.put("2", getContext().getString(R.string.setting_language_english));
		// setValueMap looks labels up by "1" and "2", matching the 1-2 range set next.
		np.setValueMap(valueMap);

		np.setMinValue(1);
		np.setMaxValue(2);

		mPickerok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onLangChangeListener != null) {
					// Any value other than 1 gives Locale.ENGLISH.
					onLangChangeListener.onLangChange(np.getValue() == 1 ? Locale.CHINA : Locale.ENGLISH);
				}

				hide();
			}
		});

	}

	public void setDefault(Locale locale) {
		// Any locale whose string contains "zh", such as zh_CN or zh_TW, selects Chinese. All
		// others, for example fr_FR, select English.
		np.setValue(locale.toString().contains("zh") ? 1 : 2);
	}

	public void setOnLangChangeListener(OnLangChangeListener onLangChangeListener) {
		this.onLangChangeListener = onLangChangeListener;
	}

	OnLangChangeListener onLangChangeListener;

	public interface OnLangChangeListener {
		public void onLangChange(Locale locale);
	}

}
