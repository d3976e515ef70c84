/*
 * Drives the home sleep page the same way the step page is driven. calendar holds the displayed
 * day, SleepPageData holds the SleepDataDao records for the neighbouring days around it, and the
 * pager's move callbacks fetch the new neighbour, report the date to HomeActivity and redraw
 * SleepChartView. The buttons change calendar before moving the pager, and updateData must run
 * first because it creates sleepPageData. The chart's x range and edge labels come from each
 * record's start, end and total time.
 */
package com.ks.pl_wristband.mgr;

import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ks.pl_wristband.HomeActivity;
import com.ks.pl_wristband.R;
import com.ks.pl_wristband.db.SleepDataDao;
import com.ks.pl_wristband.vo.SleepData;
import com.ks.pl_wristband.widget.FixedSpeedScroller;
import com.ks.pl_wristband.widget.SleepChartView;
import com.ks.pl_wristband.widget.SleepPageData;
import com.ks.pl_wristband.widget.SleepViewPager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SleepViewMgr implements View.OnClickListener {
	/**
	 * Date strings in yyyyMMdd are the keys passed to SleepDataDao.seleteByDay.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
	private Calendar calendar = Calendar.getInstance();

	private SleepViewPager mPager;
	private View contentView;
	private HomeActivity context;
	private SleepDataDao dao;
	private SleepPageData sleepPageData;

	private View pre_btn, next_btn;
	private SleepChartView chartView;

	public SleepViewMgr(HomeActivity context, View contentView, SharedPreferences spf) {
		this.context = context;
		this.contentView = contentView;
		dao = SleepDataDao.getInstance();

		pre_btn = contentView.findViewById(R.id.home_sleep_pre_btn);
		pre_btn.setOnClickListener(this);
		next_btn = contentView.findViewById(R.id.home_sleep_next_btn);
		next_btn.setOnClickListener(this);
		// The next button is hidden at start because calendar begins at today.
		if (sdf.format(new Date()).equals(sdf.format(calendar.getTime()))) {
			next_btn.setVisibility(View.GONE);
		}
		initViewPager();
		chartView = (SleepChartView) contentView.findViewById(R.id.chartView);
		// The default x range is 0 to 480 until a record replaces the maximum with its total time.
		chartView.setxMin(0);
		chartView.setxMax(8 * 60);
		
		updateChart();
	}

	private void initViewPager() {
		mPager = (SleepViewPager) contentView.findViewById(R.id.home_sleep_scroll);
		try {
			// Reflection installs FixedSpeedScroller in ViewPager's private field; on failure the
			// default scroller is kept and the stack trace is printed.
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(mPager.getContext());
			mScroller.set(mPager, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mPager.setOnPageMoveListener(new SleepViewPager.OnPageMoveListener() {
			@Override
			public void moveToPre() {
				// calendar was already shifted in onClick, so this fetches the day before the new
				// current day.
				String date = sdf.format(new Date(calendar.getTimeInMillis() - 24 * 60 * 60 * 1000));
				sleepPageData.addPre(dao.seleteByDay(date));
				context.updateDate(calendar.getTime());
				updateChart();
			}

			@Override
			public void moveToNext() {
				String date = sdf.format(new Date(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000));
				sleepPageData.addNext(dao.seleteByDay(date));
				context.updateDate(calendar.getTime());
				updateChart();
			}
		});
	}

	public Date getCurrentDate() {
		return calendar.getTime();
	}

	public void addOneDay() {
		calendar.add(Calendar.DATE, 1);
		// Clamps to the current time so that paging forward never passes today.
		if (calendar.after(Calendar.getInstance())) {
			calendar = Calendar.getInstance();
		}
	}

	public void updateData() {
		// Builds the page data from the previous, current and next days, with null for any day
		// that has no record.
		sleepPageData = new SleepPageData(calendar, dao.seleteByDay(sdf.format(new Date(calendar.getTimeInMillis()
				- 24 * 60 * 60 * 1000))), dao.seleteByDay(sdf.format(calendar.getTime())),
				dao.seleteByDay(sdf.format(new Date(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000))));
		mPager.setData(sleepPageData);
		mPager.update();
		updateChart();
	}

	private void updateChart() {
		SleepData data = null;
		if (sleepPageData != null && sleepPageData.getCurData() != null) {
			data = sleepPageData.getCurData();
		}
		if (data == null) {
			// With no record the chart gets no items and fixed edge labels.
			chartView.setItems(null);
			chartView.setxLables(Arrays.asList("22:00", "08:00"));
			// The same run_data_empty_notice id is looked up within this page's contentView.
			contentView.findViewById(R.id.run_data_empty_notice).setVisibility(View.VISIBLE);
		} else {
			contentView.findViewById(R.id.run_data_empty_notice).setVisibility(View.GONE);
			
			// Labels are built by plain concatenation with no zero padding, so an hour of 7 and a
			// minute of 5 give "7:5".
			chartView.setxLables(Arrays.asList(data.getStartHour() + ":" + data.getStartMin(), data.getEndHour() + ":"
					+ data.getEndMin()));
			
			// The axis length comes from the record's total time, replacing the default range.
			chartView.setxMax(data.getTotalTime());

			chartView.setItems(data.getItems());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_sleep_pre_btn:
			// Taps during settling are ignored so that calendar and the pager stay in step.
			if (mPager.getState() != ViewPager.SCROLL_STATE_SETTLING) {
				calendar.add(Calendar.DATE, -1);
				next_btn.setVisibility(View.VISIBLE);
				mPager.setCurrentItem(mPager.getCurrentItem() - 1);
			}
			break;
		case R.id.home_sleep_next_btn:
			if (mPager.getState() != ViewPager.SCROLL_STATE_SETTLING) {
				addOneDay();
				// Once calendar reaches today the next button is hidden again.
				if (sdf.format(new Date()).equals(sdf.format(calendar.getTime()))) {
					next_btn.setVisibility(View.GONE);
				}
				mPager.setCurrentItem(mPager.getCurrentItem() + 1);
			}
			break;
		}
	}
}
