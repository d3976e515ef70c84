/*
 * Keeps the pager resting on page CENTER, so the pages on either side of the shown day are always
 * one page away. setPages installs the adapter and a page listener. A selection off the centre
 * reports its direction through OnPageMoveListener. toCenter runs once the scroll goes idle, or
 * SETTLE_TIME ms after the selection; it jumps back to CENTER without animation and calls update
 * so the pages are rebuilt around the new day.
 */
package com.ks.pl_wristband.widget;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Day pager of Home's run and sleep tabs. Only RunViewMgr's and SleepViewMgr's previous/next
 * buttons move it (each moves the day first, then calls setCurrentItem), so swiping is off. A move to the left or right fires
 * moveToPre or moveToNext at once; when the scroll has settled the pager jumps back to the middle
 * page and rebuilds its pages around the new day.
 */
public class DayViewPager extends ViewPager {

	private static final int CENTER = 2; // the adapters have five pages
	private static final int SETTLE_TIME = 600; // ViewPager's longest settle

	private PagerAdapter adapter;
	private OnPageMoveListener onPageMoveListener;
	private int state = SCROLL_STATE_IDLE;
	private Handler mHandler = new Handler();

	public DayViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Pages the day views of the adapter, centred on the current day.
	 */
	protected void setPages(PagerAdapter adapter) {
		this.adapter = adapter;
		setAdapter(adapter);
		// Jumps to CENTER before the listener is set, so this first move reports no day change.
		setCurrentItem(CENTER, false);
		update();
		setOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// toCenter's own jump back to CENTER lands here too; returning early keeps it from
				// reporting a second move.
				if (position == CENTER) {
					return;
				}
				if (onPageMoveListener != null) {
					if (position < CENTER) {
						onPageMoveListener.moveToPre();
					} else {
						onPageMoveListener.moveToNext();
					}
				}
				// Where the scroll never reports idle, this ends it.
				mHandler.postDelayed(toCenter, SETTLE_TIME);
			}

			@Override
			public void onPageScrollStateChanged(int newState) {
				state = newState;
				if (newState == SCROLL_STATE_IDLE) {
					mHandler.post(toCenter);
				}
			}
		});
	}

	/**
	 * Both the idle post and the delayed post may run; the CENTER check makes whichever comes
	 * second do nothing.
	 */
	private Runnable toCenter = new Runnable() {
		@Override
		public void run() {
			if (getCurrentItem() != CENTER) {
				setCurrentItem(CENTER, false);
				update();
			}
		}
	};

	/**
	 * Rebuilds every page from the data.
	 */
	public void update() {
		adapter.notifyDataSetChanged();
	}

	public int getState() {
		return state;
	}

	public void setOnPageMoveListener(OnPageMoveListener onPageMoveListener) {
		this.onPageMoveListener = onPageMoveListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false from both touch methods means no swipe ever starts a scroll, so only
		// setCurrentItem calls move the pager.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	public interface OnPageMoveListener {
		public void moveToPre();

		public void moveToNext();
	}
}
