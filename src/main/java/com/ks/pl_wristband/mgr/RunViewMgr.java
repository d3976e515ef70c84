/*
 * Drives the home step page. calendar holds the displayed day, and the previous, current and next
 * days' SportData are loaded into a RunPageData for the RunViewPager. The buttons shift calendar
 * by one day before moving the pager. The pager's move callbacks then load the new neighbouring
 * day, report calendar's date to HomeActivity and redraw ChartView. runPageData is created only by
 * updateData, which therefore has to run before any page move.
 */
package com.ks.pl_wristband.mgr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ks.pl_wristband.HomeActivity;
import com.ks.pl_wristband.R;
import com.ks.pl_wristband.RunDetailActivity;
import com.ks.pl_wristband.db.SportDataDao;
import com.ks.pl_wristband.vo.SportData;
import com.ks.pl_wristband.widget.ChartView;
import com.ks.pl_wristband.widget.FixedSpeedScroller;
import com.ks.pl_wristband.widget.RunPageData;
import com.ks.pl_wristband.widget.RunViewPager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RunViewMgr implements View.OnClickListener {
	/**
	 * yyyyMMdd produces the date strings that are matched against SPORT_DATE.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
	private Calendar calendar = Calendar.getInstance();

	private RunViewPager mPager;
	private View contentView;
	private HomeActivity context;
	private SportDataDao dao;
	private RunPageData runPageData;

	private View pre_btn, next_btn;
	private ChartView chartView;

	public RunViewMgr(HomeActivity context, View contentView, SharedPreferences spf) {
		this.context = context;
		this.contentView = contentView;
		dao = SportDataDao.getInstance();

		pre_btn = contentView.findViewById(R.id.home_run_pre_btn);
		pre_btn.setOnClickListener(this);
		next_btn = contentView.findViewById(R.id.home_run_next_btn);
		next_btn.setOnClickListener(this);
		// calendar starts at now, so the next button is hidden because there is no future day to
		// show.
		if (sdf.format(new Date()).equals(sdf.format(calendar.getTime()))) {
			next_btn.setVisibility(View.GONE);
		}
		initViewPager();
		chartView = (ChartView) contentView.findViewById(R.id.chartView);
		updateChart();
	}

	private void initViewPager() {
		mPager = (RunViewPager) contentView.findViewById(R.id.home_run_scroll);
		try {
			// Reflection swaps ViewPager's private scroller for FixedSpeedScroller; if this fails,
			// only the stack trace is printed and the default scroller stays.
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(mPager.getContext());
			mScroller.set(mPager, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mPager.setOnPageMoveListener(new RunViewPager.OnPageMoveListener() {
			@Override
			public void moveToPre() {
				// onClick has already moved calendar, so the day before it is the new previous
				// neighbour: after stepping back to day D-1, this loads D-2.
				String date = sdf.format(new Date(calendar.getTimeInMillis() - 24 * 60 * 60 * 1000));
				runPageData.addPre(dao.seleteByDay(date));
				context.updateDate(calendar.getTime());
				updateChart();
			}

			@Override
			public void moveToNext() {
				String date = sdf.format(new Date(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000));
				runPageData.addNext(dao.seleteByDay(date));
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
		// Clamps to the present, so calendar never points to a future day; it resets to the
		// current time as well as the current date.
		if (calendar.after(Calendar.getInstance())) {
			calendar = Calendar.getInstance();
		}
	}

	/**
	 * Queries the three days around calendar, with any missing day passed as null.
	 */
	public void updateData() {
		runPageData = new RunPageData(calendar, dao.seleteByDay(sdf.format(new Date(calendar.getTimeInMillis()
				- 24 * 60 * 60 * 1000))), dao.seleteByDay(sdf.format(calendar.getTime())),
				dao.seleteByDay(sdf.format(new Date(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000))));
		mPager.setData(runPageData);
		mPager.update();
		updateChart();
	}

	private void updateChart() {
		SportData data = null;
		// The empty notice is shown whenever the current day has no record.
		if (runPageData != null && runPageData.getCurData() != null) {
			data = runPageData.getCurData();
		}
		if (data == null) {
			chartView.setDatas(null);
			contentView.findViewById(R.id.run_data_empty_notice).setVisibility(View.VISIBLE);
		} else {
			contentView.findViewById(R.id.run_data_empty_notice).setVisibility(View.GONE);
			chartView.setDatas(data.getDatas());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_run_pre_btn:
			// Taps are ignored while the pager is settling, which keeps calendar and the shown
			// page one step apart at most per move.
			if (mPager.getState() != ViewPager.SCROLL_STATE_SETTLING) {
				calendar.add(Calendar.DATE, -1);
				next_btn.setVisibility(View.VISIBLE);
				mPager.setCurrentItem(mPager.getCurrentItem() - 1);
			}
			break;
		case R.id.home_run_next_btn:
			if (mPager.getState() != ViewPager.SCROLL_STATE_SETTLING) {
				addOneDay();
				// Hides the next button once calendar reaches today.
				if (sdf.format(new Date()).equals(sdf.format(calendar.getTime()))) {
					next_btn.setVisibility(View.GONE);
				}
				mPager.setCurrentItem(mPager.getCurrentItem() + 1);
			}
			break;
		case R.id.run_detail_btn:
			context.startActivity(new Intent(context, RunDetailActivity.class));
			break;
		}
	}
}
