/*
 * Fills itself with an inflated layout and moves it vertically by scrolling. show slides the
 * content up from below its bottom edge, and hide slides it down again. computeScroll steps the
 * Scroller on each redraw and turns the panel GONE once a scroll has ended while it is hidden. The
 * cancel button calls hide; subclasses wire mPickerok themselves.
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

/**
 * A picker panel that slides up from below, as SelectTimeView3 and SelectWeightView do: it
 * inflates its layout, show() slides it in, hide() and the cancel button slide it out; the
 * pickers built on it report their value from mPickerok.
 */
@SuppressLint("InflateParams")
public class SlidePanel extends LinearLayout {
	private View contentView;// 内容视图

	Scroller mScroller;

	private final int ANIMATION_TIME = 400;// 滚动时间

	protected Button mPickerok = null;
	private Button mPickeresc = null;

	// 当前对象所在的高
	int height;

	// 输入是否显示
	boolean isShowing = false;

	Handler mHandler;

	public SlidePanel(Context context, AttributeSet attrs, int layoutRes) {
		super(context, attrs);
		mHandler = new Handler();
		contentView = LayoutInflater.from(context).inflate(layoutRes, null);
		LayoutParams param = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addView(contentView, param);
		mScroller = new Scroller(getContext());
		// Every layout passed to this constructor must hold the numberPickerok and
		// numberPickercanle buttons; without the cancel button, setOnClickListener is called on
		// null.
		mPickerok = (Button) findViewById(R.id.numberPickerok);
		mPickeresc = (Button) findViewById(R.id.numberPickercanle);
		mPickeresc.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hide();
			}
		});
	}

	public boolean isShowing() {
		return isShowing;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(0, mScroller.getCurrY());
			postInvalidate();
		} else {
			mScroller.abortAnimation();
			// Any draw while hidden and not scrolling also lands here, so a panel that has never
			// been shown goes GONE at its first draw.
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
			// Posted so the scroll starts after the panel has turned VISIBLE. It runs from offset
			// -height, which draws the content one panel height lower, up to 0.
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
			// Runs from 0 to -height, moving the content down out of sight; computeScroll turns
			// the panel GONE once the scroll ends.
			mScroller.startScroll(0, 0, 0, -height, ANIMATION_TIME);
			postInvalidate();
			isShowing = false;
		}
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Stores the bottom edge b from each layout; show and hide use it as the slide distance.
		height = b;
	}
}
