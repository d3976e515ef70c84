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

/**
 * Slide-up picker of a time of day: hour 0-23 and minute 0-59. OK reports the time to the
 * listener and hides, cancel only hides.
 */
@SuppressLint("InflateParams")
public class SelectTimeView extends LinearLayout {
	private View contentView;// 内容视图

	Scroller mScroller;

	private final int ANIMATION_TIME = 400;// 滚动时间

	private Button mPickerok = null;
	private Button mPickeresc = null;

	// 当前对象所在的高
	int height;

	// 小时滚动条
	NumberPicker2 np_hour = null;

	// 分钟滚动条
	NumberPicker2 np_min = null;

	// 输入是否显示
	boolean isShowing = false;

	Handler mHandler;

	public SelectTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHandler = new Handler();
		contentView = (View) LayoutInflater.from(context).inflate(R.layout.view_select_time, null);
		LayoutParams param = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addView(contentView, param);
		create();
	}

	private void create() {
		mScroller = new Scroller(getContext());
		mPickerok = (Button) findViewById(R.id.numberPickerok);
		mPickeresc = (Button) findViewById(R.id.numberPickercanle);

		np_hour = (NumberPicker2) findViewById(R.id.numberPicker_hour);
		np_hour.setMinValue(0);
		np_hour.setMaxValue(23);
		np_hour.setFocusable(true);
		np_hour.setFocusableInTouchMode(true);
		np_hour.setMinimumWidth(100);

		np_min = (NumberPicker2) findViewById(R.id.numberPicker_min);
		np_min.setMinValue(0);
		np_min.setMaxValue(59);
		np_min.setFocusable(true);
		np_min.setFocusableInTouchMode(true);
		np_min.setMinimumWidth(100);

		mPickerok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onTimeChangeListener != null) {
					onTimeChangeListener.onTimeChange(np_hour.getValue(), np_min.getValue());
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

	public void setDefault(int hour, int min) {
		np_hour.setValue(hour);
		np_min.setValue(min);
	}

	public boolean isShowing() {
		return isShowing;
	}

	public void setOnTimeChangeListener(OnTimeChangeListener onTimeChangeListener) {
		this.onTimeChangeListener = onTimeChangeListener;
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

	OnTimeChangeListener onTimeChangeListener;

	public interface OnTimeChangeListener {
		public void onTimeChange(int hour, int min);
	}

}
