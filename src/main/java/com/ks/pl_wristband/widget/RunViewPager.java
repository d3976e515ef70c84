/*
 * Binds a SportPagerAdapter to DayViewPager's paging and forwards the run tab's RunPageData to it.
 */
package com.ks.pl_wristband.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.ks.pl_wristband.adapter.SportPagerAdapter;

/**
 * Day pager of the run tab, paging SportPagerAdapter's day views.
 */
public class RunViewPager extends DayViewPager {

	private SportPagerAdapter adapter;

	public RunViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new SportPagerAdapter(this, context, null);
		// Must follow the adapter's creation, since setPages installs that adapter and jumps to
		// the centre page.
		setPages(adapter);
	}

	public void setData(RunPageData data) {
		adapter.setData(data);
	}
}
