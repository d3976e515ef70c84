/*
 * Slide-in panel for choosing an interval step from 1 to 8, each shown as a multiple of 15. show
 * and hide start a 400 ms Scroller animation between scroll offsets -height and 0. computeScroll
 * applies that animation frame by frame and sets the view GONE once a hide finishes. OK passes the
 * selected step to the listener, if one is set, then hides; cancel only hides. isShowing flips
 * when an animation starts, not when it ends, and height comes from onLayout, so a slide covers
 * the full distance only after a layout pass.
 */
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
import java.util.Map;

@SuppressLint("InflateParams")
public class SelectTimeView3 extends LinearLayout {
	private View contentView;// 内容视图

	Scroller mScroller;

	private final int ANIMATION_TIME = 400;// 滚动时间

	private Button mPickerok = null;
	private Button mPickeresc = null;
	int src = 0;

	// 当前对象所在的高
	int height;

	// 时间间隔滚动条
	NumberPicker2 np = null;

	// 输入是否显示
	boolean isShowing = false;

	Handler mHandler;

	public SelectTimeView3(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHandler = new Handler();
		contentView = LayoutInflater.from(context).inflate(R.layout.view_select_time3, null);
		LayoutParams param = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addView(contentView, param);
		create();
	}

	private void create() {
		mScroller = new Scroller(getContext());
		mPickerok = (Button) findViewById(R.id.numberPickerok);
		mPickeresc = (Button) findViewById(R.id.numberPickercanle);
		np = (NumberPicker2) findViewById(R.id.numberPicker);
		// Keys are the picker values 1 to 8 as strings; the OK listener gets the picker value (for
		// example 3), not the mapped text (45).
		Map<String, String> valueMap = new HashMap<String, String>();
		valueMap.put("1", "15");
		valueMap.put("2", "30");
		valueMap.put("3", "45");
		valueMap.put("4", "60");
		valueMap.put("5", "75");
		valueMap.put("6", "90");
		valueMap.put("7", "105");
		valueMap.put("8", "120");
		np.setValueMap(valueMap);

		np.setMinValue(1);
		np.setMaxValue(8);
		np.setFocusable(true);
		np.setFocusableInTouchMode(true);
		np.setMinimumWidth(100);

		mPickerok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onIntervalChangeListener != null) {
					onIntervalChangeListener.onIntervalChange(np.getValue());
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

	/**
	 * Takes the step from 1 to 8, not the displayed number, so 4 selects the entry shown as 60.
	 */
	public void setDefault(int intervalStep) {
		np.setValue(intervalStep);
	}

	public boolean isShowing() {
		return isShowing;
	}

	public void setOnIntervalChangeListener(OnIntervalChangeListener onIntervalChangeListener) {
		this.onIntervalChangeListener = onIntervalChangeListener;
	}

	@Override
	public void computeScroll() {
		// This also runs on ordinary draws, so whenever no animation is running and the panel is
		// not showing, it ends up GONE.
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
			// Making the content VISIBLE and starting the slide happen in a posted runnable, so
			// the INVISIBLE state set above lasts until the view itself has been made VISIBLE.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					contentView.setVisibility(View.VISIBLE);
					// Scrolls from -height, where the content is shifted down out of view, back to
					// 0.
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
		// b is the bottom edge in the parent's coordinates, so it equals the view's own height
		// only when its top is 0.
		height = b;
	}

	OnIntervalChangeListener onIntervalChangeListener;

	public interface OnIntervalChangeListener {
		public void onIntervalChange(int intervalStep);
	}

}
