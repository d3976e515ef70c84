/*
 * Feeds a ViewPager with five pages, each showing one day's step, calorie, distance, time and
 * goal-percent summary. Each page's place relative to the pager's current item picks the previous,
 * current or next day's SportData and date from the RunPageData. The step target is read from the
 * "data" SharedPreferences in the constructor and again in notifyDataSetChanged. Because
 * getItemPosition returns POSITION_NONE, each notifyDataSetChanged makes the pager destroy and
 * rebuild its pages. Pages are tagged "view" plus their position, so destroyItem and
 * instantiateItem can find them again.
 */
package com.ks.pl_wristband.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ks.pl_wristband.R;
import com.ks.pl_wristband.RunDetailActivity;
import com.ks.pl_wristband.common.Constant;
import com.ks.pl_wristband.vo.SportData;
import com.ks.pl_wristband.widget.RunPageData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SportPagerAdapter extends PagerAdapter {
	private Context ctx;
	private LayoutInflater inflater;
	private ViewPager pager;
	private RunPageData data;
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, used to step the date back or
	 * forward one day.
	 */
	private static final long DAY_MILLIONS = 24 * 60 * 60 * 1000;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
			Locale.CHINA);
	/**
	 * Parses the compact yyyyMMdd sync date of a SportData so it can be shown in the yyyy-MM-dd
	 * form of sdf.
	 */
	private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);

	SharedPreferences spf;
	private int target;
	public SportPagerAdapter(ViewPager pager, Context ctx, RunPageData data) {
		this.pager = pager;
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.data = data;
		spf = this.ctx.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Falls back to Constant.USER_DEFAULT_RUN_TARGET when no target has been saved; the value
		// also divides the step count in instantiateItem.
		target = spf.getInt("USER_RUN_TARGET", Constant.USER_DEFAULT_RUN_TARGET);
	}

	public void setData(RunPageData data) {
		this.data = data;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(container.findViewWithTag("view"
				+ position));
	}

	@Override
	public void finishUpdate(View view) {

	}

	@Override
	public int getCount() {
		return 5;
	}

	@Override
	public void notifyDataSetChanged() {
		// Rereads the target before the base call, so the rebuilt pages show any target changed
		// since construction.
		target = spf.getInt("USER_RUN_TARGET", Constant.USER_DEFAULT_RUN_TARGET);
		super.notifyDataSetChanged();
	}

	@Override
	public Object instantiateItem(View container, int pos) {

		// Reuses a child already tagged for this position, so only a missing page is inflated.
		View v = container.findViewWithTag("view" + pos);
		if (v == null) {
			v = inflater.inflate(R.layout.view_run_top, null);
			v.setTag("view" + pos);
		}
		// The holder sits under a keyed tag because the plain tag already holds the "view" plus
		// position string that lookups depend on.
		ViewHolder holder = (ViewHolder) v.getTag(R.string.app_name);
		if (holder == null) {
			holder = new ViewHolder();
			holder.tv_date = (TextView) v.findViewById(R.id.home_run_date);
			holder.btn_detail = v.findViewById(R.id.run_detail_btn);
			holder.tv_target = (TextView) v.findViewById(R.id.home_run_target);
			holder.tv_sync_date = (TextView) v
					.findViewById(R.id.home_run_sync_date);
			holder.tv_step = (TextView) v.findViewById(R.id.home_run_step);
			holder.tv_caloric = (TextView) v
					.findViewById(R.id.home_tv_run_caloric);
			holder.tv_length = (TextView) v
					.findViewById(R.id.home_tv_run_length);
			holder.tv_time = (TextView) v.findViewById(R.id.home_tv_run_time);
			holder.tv_percent = (TextView) v
					.findViewById(R.id.home_tv_run_percent);
			v.setTag(R.string.app_name, holder);
		}

		SportData sportData = null;
		Date date = new Date();
		if (data != null) {
			// Positions left of the current item show the previous day and those right of it the
			// next day; with current item 2, pages 0 and 1 show the previous day and 3 and 4 the
			// next.
			int curPos = pager.getCurrentItem();
			if (pos < curPos) {
				sportData = data.getPreData();
				date = new Date(data.getCalendar().getTimeInMillis()- DAY_MILLIONS);
			} else if (pos == curPos) {
				sportData = data.getCurData();
				date = data.getCalendar().getTime();
			} else {
				sportData = data.getNextData();
				date = new Date(data.getCalendar().getTimeInMillis()+ DAY_MILLIONS);
			}
		}
		if(date == null){
			holder.tv_date.setText("");
		}else if (sdf.format(date).equals(sdf.format(new Date()))) {
			holder.tv_date.setText(ctx.getString(R.string.run_title_today));
		} else if (sdf.format(date).equals(
				sdf.format(new Date(System.currentTimeMillis()- DAY_MILLIONS)))) {
			holder.tv_date.setText(ctx.getString(R.string.run_title_yesterday));
		} else {
			holder.tv_date.setText(sdf.format(date));
		}
		
		// Final copies let the click listener send this page's own data and date to
		// RunDetailActivity.
		final SportData pageData = sportData;
		final Date pageDate = date;
		holder.btn_detail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ctx, RunDetailActivity.class);
				intent.putExtra("data", pageData);
				intent.putExtra("date", pageDate);
				ctx.startActivity(intent);
			}
		});
		holder.tv_target.setText(String.valueOf(target));

		if (sportData != null) {
			try {
				String content = String.format(ctx
						.getString(R.string.run_sync_date),sdf.format(sdf2.parse(sportData.getSyncDate())));
				holder.tv_sync_date.setText(content);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			holder.tv_step.setText(String.valueOf(sportData.getTotalStep()));
			holder.tv_caloric
					.setText(String.valueOf(sportData.getCaloria()) + "kcal");
			holder.tv_length
					.setText(String.valueOf(sportData.getDistance()) + "km");
			// Minutes and seconds are not zero-padded: a duration of 125 shows as "2:5".
			holder.tv_time.setText(sportData.getDuration() / 60 + ":"
					+ sportData.getDuration() % 60);
			// Integer division, then capped at 100: 7500 steps against a 10000 target gives 75,
			// and 12000 steps gives 100.
			int percent = sportData.getTotalStep() * 100 / target;
			percent = percent > 100 ? 100 : percent;
			holder.tv_percent.setText(percent + "%");
		} else {
			// With no data the page shows zeros, so a reused view keeps none of an earlier day's
			// numbers.
			holder.tv_sync_date.setText("");
			holder.tv_step.setText("0");
			holder.tv_caloric.setText("0kcal");
			holder.tv_length.setText("0km");
			holder.tv_time.setText("0:0");
			holder.tv_percent.setText("0%");
		}
		((ViewPager) container).addView(v);
		return v;
	}

	@Override
	public int getItemPosition(Object object) {
		// Tells the pager that no existing page keeps its place, which forces a full rebuild on
		// each data change.
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	@Override
	public Parcelable saveState() {
		// Nothing is saved, so the pager restores no adapter state.
		return null;
	}

	@Override
	public void startUpdate(View container) {

	}

	/**
	 * Caches the page's child views so findViewById runs once per inflated page.
	 */
	class ViewHolder {
		TextView tv_date;
		TextView tv_target;
		TextView tv_sync_date;
		TextView tv_step;
		TextView tv_caloric;
		TextView tv_length;
		TextView tv_time;
		TextView tv_percent;
		View btn_detail;
	}
}
