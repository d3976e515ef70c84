/*
 * Binds a SleepPagerAdapter to DayViewPager's paging and forwards the sleep tab's SleepPageData to
 * it.
 */
package com.ks.pl_wristband.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.ks.pl_wristband.adapter.SleepPagerAdapter;

/**
 * Day pager of the sleep tab, paging SleepPagerAdapter's day views.
 */
public class SleepViewPager extends DayViewPager {

	private SleepPagerAdapter adapter;

	public SleepViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new SleepPagerAdapter(this, context, null);
		// Must follow the adapter's creation, since setPages installs that adapter and jumps to
		// the centre page.
		setPages(adapter);
	}

	public void setData(SleepPageData data) {
		adapter.setData(data);
	}
}
