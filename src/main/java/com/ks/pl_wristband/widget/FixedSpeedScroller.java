/*
 * Makes every scroll last DURATION ms, whichever startScroll overload is called and whatever
 * duration is passed.
 */
package com.ks.pl_wristband.widget;

import android.content.Context;
import android.widget.Scroller;

/**
 * Scroller that ignores the duration it is asked for and always takes DURATION ms. The day pagers
 * set it into ViewPager's private mScroller by reflection.
 */
public class FixedSpeedScroller extends Scroller {

	public static final int DURATION = 400; // 滚动时间

	public FixedSpeedScroller(Context context) {
		super(context);
	}

	/**
	 * Scroller's four-argument form would use its own default duration; this override sends it
	 * through the fixed one too.
	 */
	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, DURATION);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, DURATION);
	}
}
