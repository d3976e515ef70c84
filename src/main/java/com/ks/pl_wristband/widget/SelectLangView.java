package com.ks.pl_wristband.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.ks.pl_wristband.R;
import com.ks.pl_wristband.widget.slide.NumberPicker2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Slide-up picker of the language: 1 Chinese, 2 English. OK reports Locale.CHINA or
 * Locale.ENGLISH themselves (SettingActivity compares the objects) and hides, cancel only hides.
 */
@SuppressLint("InflateParams")
public class SelectLangView extends LinearLayout {
	private View contentView;// 内容视图

	Scroller mScroller;

	private final int ANIMATION_TIME = 400;// 滚动时间

	private Button mPickerok = null;
	private Button mPickeresc = null;

	// 当前对象所在的高
	int height;

	// 语言滚动条
	NumberPicker2 np = null;

	// 输入是否显示
	boolean isShowing = false;

	Handler mHandler;

	public SelectLangView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHandler = new Handler();
		contentView = (View) LayoutInflater.from(context).inflate(R.layout.view_select_value, null);
		LayoutParams param = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addView(contentView, param);
		create();
	}

	private void create() {
		mScroller = new Scroller(getContext());
		mPickerok = (Button) findViewById(R.id.numberPickerok);
		mPickeresc = (Button) findViewById(R.id.numberPickercanle);
		np = (NumberPicker2) findViewById(R.id.numberPicker);
		Map<String, String> valueMap = new HashMap<String, String>();
		valueMap.put("1", getContext().getString(R.string.setting_language_chinese));
		valueMap.put("2", getContext().getString(R.string.setting_language_english));
		np.setValueMap(valueMap);

		np.setMinValue(1);
		np.setMaxValue(2);
		np.setFocusable(true);
		np.setFocusableInTouchMode(true);
		np.setMinimumWidth(100);

		mPickerok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onLangChangeListener != null) {
					onLangChangeListener.onLangChange(np.getValue() == 1 ? Locale.CHINA : Locale.ENGLISH);
				}

				hide();
			}
		});

		mPickeresc.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hide();
			}
		});
	}

	public void setDefault(Locale locale) {
		np.setValue(locale.toString().contains("zh") ? 1 : 2);
	}

	public boolean isShowing() {
		return isShowing;
	}

	public void setOnLangChangeListener(OnLangChangeListener onLangChangeListener) {
		this.onLangChangeListener = onLangChangeListener;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(0, mScroller.getCurrY());
			postInvalidate();
		} else {
			mScroller.abortAnimation();
			if (!isShowing) {
				setVisibility(View.GONE);
			}
		}
	}

	/**
	 * NumberPicker滚动器
	 */
	public void show() {
		if (!isShowing) {
			// 如果当前处于隐藏状态则立即隐藏
			if (getScrollY() == 0) {
				contentView.setVisibility(View.INVISIBLE);
			}
			this.setVisibility(View.VISIBLE);
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					contentView.setVisibility(View.VISIBLE);
					mScroller.startScroll(0, -height, 0, height, ANIMATION_TIME);
					postInvalidate();
				}
			});
			isShowing = true;
		}
	}

	/**
	 * 隐藏滚轮
	 */
	public void hide() {
		if (isShowing) {
			mScroller.startScroll(0, 0, 0, -height, ANIMATION_TIME);
			postInvalidate();
			isShowing = false;
		}
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		height = b;
	}

	OnLangChangeListener onLangChangeListener;

	public interface OnLangChangeListener {
		public void onLangChange(Locale locale);
	}

}
