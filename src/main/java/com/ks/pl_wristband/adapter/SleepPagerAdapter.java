/*
 * Feeds a five-page sleep pager from one SleepPageData that holds the previous, current and next
 * night and the day they belong to. Each page is chosen by comparing its position with the pager's
 * current item, so the owner must set the current item before pages are built and must call
 * notifyDataSetChanged after setData. getItemPosition then makes every page rebuild. A page shows
 * the day label, sync date, total, start and end times and deep and light minutes. Its detail
 * button opens SleepDetailActivity with that page's data and date.
 */
package com.ks.pl_wristband.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ks.pl_wristband.R;
import com.ks.pl_wristband.SleepDetailActivity;
import com.ks.pl_wristband.vo.SleepData;
import com.ks.pl_wristband.widget.SleepPageData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SportPagerAdapter's twin for sleep: five day pages around the pager's current item, lower
 * positions show the previous day, the current item the current day, higher positions the next
 * day.
 */
public class SleepPagerAdapter extends PagerAdapter {
	private Context ctx;
	private LayoutInflater inflater;
	private ViewPager pager;
	private SleepPageData data;
	/**
	 * One day in milliseconds, 86,400,000; the product fits in an int before it widens to long.
	 */
	private static final long DAY_MILLIONS = 24 * 60 * 60 * 1000;
	/**
	 * sdf is the display format. sdf2 reads the sync date, stored as yyyyMMdd.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
			Locale.CHINA);
	private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);

	public SleepPagerAdapter(ViewPager pager, Context ctx, SleepPageData data) {
		this.pager = pager;
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.data = data;
	}

	public void setData(SleepPageData data) {
		this.data = data;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(container.findViewWithTag("view"
				+ position));
	}

	@Override
	public int getCount() {
		return 5;
	}

	@Override
	public Object instantiateItem(View container, int pos) {
		// Page views are tagged "view" plus their position so destroyItem can find them again in
		// the pager.
		View v = container.findViewWithTag("view" + pos);
		if (v == null) {
			v = inflater.inflate(R.layout.view_sleep_top, null);
			v.setTag("view" + pos);
		}
		// The holder is stored under a resource id used as a tag key, because the plain tag
		// already holds the page name.
		ViewHolder holder = (ViewHolder) v.getTag(R.string.app_name);
		if (holder == null) {
			holder = new ViewHolder();
			holder.tv_date = (TextView) v.findViewById(R.id.home_sleep_date);
			holder.btn_detail = v.findViewById(R.id.sleep_detail_btn);
			holder.tv_sync_date = (TextView) v.findViewById(R.id.home_sleep_sync_date);
			holder.tv_total = (TextView) v.findViewById(R.id.home_sleep_total);
			holder.tv_start = (TextView) v.findViewById(R.id.home_sleep_start);
			holder.tv_end = (TextView) v.findViewById(R.id.home_sleep_end);
			holder.tv_deep = (TextView) v.findViewById(R.id.home_sleep_deep);
			holder.tv_low = (TextView) v.findViewById(R.id.home_sleep_low);
			v.setTag(R.string.app_name, holder);
		}

		SleepData sleepData = null;
		// Without data the page falls back to today and shows empty fields.
		Date date = new Date();
		if (data != null) {
			// Example: with the current item at 2, positions 0 and 1 show the previous day, 2 the
			// current day, and 3 and 4 the next day.
			int curPos = pager.getCurrentItem();
			if (pos < curPos) {
				sleepData = data.getPreData();
				date = new Date(data.getCalendar().getTimeInMillis() - DAY_MILLIONS);
			} else if (pos == curPos) {
				sleepData = data.getCurData();
				date = data.getCalendar().getTime();
			} else {
				sleepData = data.getNextData();
				date = new Date(data.getCalendar().getTimeInMillis() + DAY_MILLIONS);
			}
		}
		// Days are compared through their yyyy-MM-dd text, so the time of day does not matter. A
		// date matching today or yesterday gets a word instead of the date.
		if (sdf.format(date).equals(sdf.format(new Date()))) {
			holder.tv_date.setText(ctx.getString(R.string.run_title_today));
		} else if (sdf.format(date).equals(
				sdf.format(new Date(System.currentTimeMillis() - DAY_MILLIONS)))) {
			holder.tv_date.setText(ctx.getString(R.string.run_title_yesterday));
		} else {
			holder.tv_date.setText(sdf.format(date));
		}

		// Final copies let the click listener carry this page's data and date; the data extra may
		// be null.
		final SleepData pageData = sleepData;
		final Date pageDate = date;
		holder.btn_detail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ctx, SleepDetailActivity.class);
				intent.putExtra("data", pageData);
				intent.putExtra("date", pageDate);
				ctx.startActivity(intent);
			}
		});

		if (sleepData != null) {
			try {
				// The sync date arrives as yyyyMMdd text and is shown in yyyy-MM-dd form inside
				// the run_sync_date format.
				holder.tv_sync_date.setText(String.format(ctx.getString(R.string.run_sync_date),
						sdf.format(sdf2.parse(sleepData.getSyncDate()))));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			holder.tv_total.setText(toTime(sleepData.getTotalTime()));
			// Start and end are zero-padded, e.g. 23 and 5 give "23:05".
			holder.tv_start.setText(String.format(Locale.CHINA, "%02d:%02d",
					sleepData.getStartHour(), sleepData.getStartMin()));
			holder.tv_end.setText(String.format(Locale.CHINA, "%02d:%02d",
					sleepData.getEndHour(), sleepData.getEndMin()));
			holder.tv_deep.setText(toTime(sleepData.getDeepTime()));
			holder.tv_low.setText(toTime(sleepData.getLowTime()));
		} else {
			// Without data every field is cleared, so a reused view keeps no old values.
			holder.tv_sync_date.setText("");
			holder.tv_total.setText(toTime(0));
			holder.tv_start.setText("--:--");
			holder.tv_end.setText("--:--");
			holder.tv_deep.setText(toTime(0));
			holder.tv_low.setText(toTime(0));
		}
		((ViewPager) container).addView(v);
		return v;
	}

	/**
	 * Minutes as hours and minutes, e.g. 450 gives "7h30min" in English.
	 */
	private String toTime(int minutes) {
		return minutes / 60 + ctx.getString(R.string.time_hour) + minutes % 60
				+ ctx.getString(R.string.time_min);
	}

	@Override
	public int getItemPosition(Object object) {
		// Page content depends on the current item, so every page is rebuilt on
		// notifyDataSetChanged.
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	class ViewHolder {
		TextView tv_date;
		TextView tv_sync_date;
		TextView tv_total;
		TextView tv_start;
		TextView tv_end;
		TextView tv_deep;
		TextView tv_low;
		View btn_detail;
	}
}
