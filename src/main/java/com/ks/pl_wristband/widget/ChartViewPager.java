/*
 * Keeps the ChartPageData, page layout and target settings, plus an inner adapter that builds each
 * page from them. setContentView and setTarget must come before setData, because pages read them
 * when built. Swipe events schedule the toCenter runnable on a Handler. It resets the pager to the
 * middle page, lets the listener shift the data and then forces every page to rebuild.
 */
package com.ks.pl_wristband.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.ks.pl_wristband.R;

/**
 * Week pager of the chart screen. Page 0 shows the previous week, page 1 the current one and
 * page 2 the next one; without allowRight there is no page 2, so the pager cannot be swiped past
 * the current week. When a swipe has settled on page 0 or 2 the pager jumps back to page 1, then
 * tells the listener (which shifts the ChartPageData) and rebuilds its pages.
 */
public class ChartViewPager extends ViewPager {

	private static final int CENTER = 1;
	private static final int SETTLE_TIME = 600; // ViewPager's longest settle

	private ChartPageData data;
	private int contentLayout;
	private boolean allowRight = true;
	private OnPageMoveListener onPageMoveListener;
	/**
	 * Created with the view, so posted runnables run on the thread that built it.
	 */
	private Handler mHandler = new Handler();

	private int target;
	private String targetLabel;
	private Drawable targetIcon;
	private int lineColor;
	private int textColor;

	private PagerAdapter adapter = new PagerAdapter() {

		@Override
		public int getCount() {
			// No data means no pages, so instantiateItem never runs with null data.
			return data == null ? 0 : (allowRight ? 3 : 2);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View v = LayoutInflater.from(getContext()).inflate(contentLayout, null);
			ChartView chartView = (ChartView) v.findViewById(R.id.chartView);
			chartView.setTarget(target, targetLabel, targetIcon, lineColor, textColor);
			// position - CENTER gives -1, 0 or 1, the week offset asked of ChartPageData.
			chartView.setxLables(data.getDate(position - CENTER));
			if (position < CENTER) {
				chartView.setDatas(data.getPreData());
			} else if (position == CENTER) {
				chartView.setDatas(data.getCurData());
			} else {
				chartView.setDatas(data.getNextData());
			}
			((ViewPager) container).addView(v);
			return v;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Every page is thrown away on notifyDataSetChanged, so after a shift all pages show
			// the moved data.
			return POSITION_NONE;
		}
	};

	public ChartViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdapter(adapter);
		setOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Where the scroll never reports idle, this ends it.
				if (position != CENTER) {
					// Both this and the idle event may run toCenter. Whichever runs second finds
					// the pager centred and returns, so the listener fires once per swipe.
					mHandler.postDelayed(toCenter, SETTLE_TIME);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == SCROLL_STATE_IDLE) {
					mHandler.post(toCenter);
				}
			}
		});
	}

	private Runnable toCenter = new Runnable() {
		@Override
		public void run() {
			int item = getCurrentItem();
			if (item == CENTER) {
				return;
			}
			// The jump comes first and without animation, then the listener shifts the data, and
			// only then are pages rebuilt, so they never show the old weeks at the new positions.
			setCurrentItem(CENTER, false);
			if (onPageMoveListener != null) {
				if (item < CENTER) {
					onPageMoveListener.moveToPre();
				} else {
					onPageMoveListener.moveToNext();
				}
			}
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * The target line of every week page, its label, its icon and colours.
	 */
	public void setTarget(int target, String label, int iconRes, int lineColor, int textColor) {
		this.target = target;
		this.targetLabel = label;
		// The same Drawable object goes to every page's ChartView.
		this.targetIcon = getResources().getDrawable(iconRes);
		this.lineColor = lineColor;
		this.textColor = textColor;
	}

	/**
	 * Layout of a week page; it holds a ChartView with the id chartView.
	 */
	public void setContentView(int layoutRes) {
		this.contentLayout = layoutRes;
	}

	public void setData(ChartPageData data) {
		this.data = data;
		adapter.notifyDataSetChanged();
		// Rebuilds the pages first, then centres without animation, so a new data set always opens
		// on its current week.
		setCurrentItem(CENTER, false);
	}

	public void setAllowRight(boolean allowRight) {
		this.allowRight = allowRight;
		adapter.notifyDataSetChanged();
	}

	public void setOnPageMoveListener(OnPageMoveListener onPageMoveListener) {
		this.onPageMoveListener = onPageMoveListener;
	}

	public interface OnPageMoveListener {
		public void moveToPre();

		public void moveToNext();
	}
}
