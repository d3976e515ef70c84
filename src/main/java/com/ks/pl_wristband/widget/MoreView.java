/*
 * Slides a full-screen panel in and out horizontally by scrolling its own content with a Scroller,
 * which computeScroll steps on each redraw. isShowing guards show and hide against repeated calls.
 * It also tells the delayed GONE in hide whether a show came in between.
 */
package com.ks.pl_wristband.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Home's more panel. Its children are declared inside it in act_home; it slides in from the left
 * over Home and out again, and is GONE while hidden.
 */
public class MoreView extends FrameLayout {

	private final int ANIMATION_TIME = 400;// 滚动时间

	private Scroller mScroller;
	private boolean isShowing = false;
	private Handler mHandler = new Handler();

	public MoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		setVisibility(View.GONE);
		// Touches on the panel stay off the Home views below it.
		setClickable(true);
	}

	/**
	 * Starts one screen width to the left and slides in.
	 */
	public void show() {
		if (!isShowing) {
			isShowing = true;
			int width = getResources().getDisplayMetrics().widthPixels;
			setVisibility(View.VISIBLE);
			// A scroll offset of one screen width puts the content just past the left edge. For
			// example, on a 720 px wide screen the offset is 720, and startScroll runs it from 720
			// to 0 over 400 ms.
			scrollTo(width, 0);
			mScroller.startScroll(width, 0, -width, 0, ANIMATION_TIME);
			postInvalidate();
		}
	}

	/**
	 * Slides out to the left, then turns GONE.
	 */
	public void hide() {
		if (isShowing) {
			isShowing = false;
			int width = getResources().getDisplayMetrics().widthPixels;
			// Starts from the current offset, so a hide in mid-show at offset 300 runs only the
			// remaining 420 px up to the screen width.
			mScroller.startScroll(getScrollX(), 0, width - getScrollX(), 0, ANIMATION_TIME);
			postInvalidate();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// A show during the delay sets isShowing again, so the panel stays visible.
					if (!isShowing) {
						setVisibility(View.GONE);
					}
				}
			}, ANIMATION_TIME);
		}
	}

	public boolean isShowing() {
		return isShowing;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}
}
