/*
 * Shows week-by-week charts of daily step totals and daily sleep totals, each in its own
 * ChartViewPager, and the two tab icons switch between them. Each chart has a Calendar cursor
 * marking the week on screen, and its ChartPageData is seeded with the previous, current and next
 * week's seven values. Paging moves the cursor seven days and asks the DAO for one more week on
 * the far side. getDate turns the cursor plus a week offset into Monday-to-Sunday date keys, and
 * getData or getSleepData fills days with no record with zero.
 */
package com.ks.pl_wristband;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ks.pl_wristband.common.Constant;
import com.ks.pl_wristband.db.SleepDataDao;
import com.ks.pl_wristband.db.SportDataDao;
import com.ks.pl_wristband.widget.ChartPageData;
import com.ks.pl_wristband.widget.ChartViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("ClickableViewAccessibility")
public class ChartActivity extends Activity implements View.OnClickListener {
	private ChartViewPager sportPager;
	private ChartViewPager sleepPager;
	private ImageView btn_sport;
	private ImageView btn_sleep;
	private Calendar sportCal;
	private Calendar sleepCal;
	private ChartPageData sportData;
	private ChartPageData sleepData;
	/**
	 * The same pattern builds the range bounds handed to the DAOs and the keys looked up in their
	 * result maps. The DAO's map keys must use this exact yyyyMMdd form, or every day reads as
	 * zero.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",
			Locale.CHINA);
	private SharedPreferences mPrefs;

	private SportDataDao sportDataDao;
	private SleepDataDao sleepDataDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_chart);

		// This is the same preferences file that ClockActivity reads and writes; here it is only
		// read, for the two targets.
		mPrefs = getSharedPreferences("data", MODE_PRIVATE);

		sportDataDao = SportDataDao.getInstance();
		sleepDataDao = SleepDataDao.getInstance();

		btn_sport = (ImageView) findViewById(R.id.chart_sport);
		btn_sleep = (ImageView) findViewById(R.id.chart_sleep);
		findViewById(R.id.btn_back).setOnClickListener(this);
		btn_sport.setOnClickListener(this);
		btn_sleep.setOnClickListener(this);

		sportPager = (ChartViewPager) findViewById(R.id.chart_view_sport);
		sleepPager = (ChartViewPager) findViewById(R.id.chart_view_sleep);

		initSport();
		initSleep();

	}

	private void initSport() {
		sportCal = Calendar.getInstance();
		// The three arrays are the weeks at offsets -1, 0 and 1 from today, in that order.
		sportData = new ChartPageData(sportCal, getData(sportCal, -1),
				getData(sportCal, 0), getData(sportCal, 1));

		int target = mPrefs.getInt("USER_RUN_TARGET",
				Constant.USER_DEFAULT_RUN_TARGET);
		sportPager.setTarget(target, target + getString(R.string.step),
				R.drawable.chart_sleep_target_icon, Color
						.parseColor("#88333333"), Color.parseColor("#88333333"));
		sportPager.setContentView(R.layout.view_sport_chart);
		sportPager.setData(sportData);
		// The pager opens on the current week, so moving right stays blocked until the user has
		// moved left at least once.
		sportPager.setAllowRight(false);
		sportPager
				.setOnPageMoveListener(new ChartViewPager.OnPageMoveListener() {
					@Override
					public void moveToPre() {
						// The cursor is shifted before the fetch, so that offset -1 now means the
						// week before the newly shown one.
						sportCal.add(Calendar.DAY_OF_MONTH, -7);
						sportData.addPre(getData(sportCal, -1));
						sportPager.setAllowRight(true);
					}

					@Override
					public void moveToNext() {
						sportCal.add(Calendar.DAY_OF_MONTH, 7);
						sportData.addNext(getData(sportCal, 1));
						// Once the pager is back on the week holding today, right moves are
						// blocked again, which keeps later weeks off screen.
						if (sportData.isCurrentWeek())
							sportPager.setAllowRight(false);
					}
				});

	}

	private int[] getData(Calendar calendar, int pageOff) {
		List<String> dates = getDate(calendar, pageOff);
		int[] datas = new int[dates.size()];

		// One range query covers Monday to Sunday. Any day absent from the map becomes 0 below, so
		// the result always has seven entries.
		Map<String, Integer> datamap = sportDataDao.selectTotalByDay(
				dates.get(0), dates.get(dates.size() - 1));
		for (int i = 0; i < dates.size(); i++) {
			Integer data = datamap.get(dates.get(i));
			datas[i] = data == null ? 0 : data;
		}

		return datas;
	}

	private void initSleep() {
		sleepCal = Calendar.getInstance();
		sleepData = new ChartPageData(sleepCal, getSleepData(sleepCal, -1),
				getSleepData(sleepCal, 0), getSleepData(sleepCal, 1));

		int target = mPrefs.getInt("USER_SLEEP_TARGET",
				Constant.USER_DEFAULT_SLEEP_TARGET);
		// The target is split as minutes: for example, 450 gives 7, the hour label, 30, then the
		// minute label.
		sleepPager.setTarget(target, target / 60
				+ getString(R.string.time_hour) + target % 60
				+ getString(R.string.time_min),
				R.drawable.chart_sleep_target_icon,
				Color.parseColor("#88ffffff"), Color.parseColor("#88ffffff"));
		sleepPager.setContentView(R.layout.view_sleep_chart);
		sleepPager.setData(sleepData);
		sleepPager.setAllowRight(false);
		sleepPager
				.setOnPageMoveListener(new ChartViewPager.OnPageMoveListener() {
					@Override
					public void moveToPre() {
						sleepCal.add(Calendar.DAY_OF_MONTH, -7);
						sleepData.addPre(getSleepData(sleepCal, -1));
						sleepPager.setAllowRight(true);
					}

					@Override
					public void moveToNext() {
						sleepCal.add(Calendar.DAY_OF_MONTH, 7);
						sleepData.addNext(getSleepData(sleepCal, 1));
						if (sleepData.isCurrentWeek())
							sleepPager.setAllowRight(false);
					}
				});
	}

	private int[] getSleepData(Calendar calendar, int pageOff) {
		List<String> dates = getDate(calendar, pageOff);
		int[] datas = new int[dates.size()];
		Map<String, Integer> map = sleepDataDao.selectTotalByDay(dates.get(0),
				dates.get(dates.size() - 1));
		for (int i = 0; i < dates.size(); i++) {
			Integer data = map.get(dates.get(i));
			datas[i] = data == null ? 0 : data;
		}

		return datas;
	}

	private List<String> getDate(Calendar calendar, int pageOff) {
		List<String> dates = new ArrayList<String>();
		// The method works on a clone so the cursor passed in is never moved. Stepping a Sunday
		// back to Saturday makes set(DAY_OF_WEEK, MONDAY) land on the Monday six days earlier,
		// whether the calendar's week starts on Sunday or Monday, so Sunday counts as the last day
		// of its week.
		Calendar curr = (Calendar) calendar.clone();
		// 周一作为每周的开始
		if (curr.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			curr.add(Calendar.DATE, -1);
		// Example: from a Wednesday with pageOff 1, the clone moves to the next Wednesday, then
		// back two days to that week's Monday. The loop then yields that Monday through the
		// following Sunday.
		curr.add(Calendar.DATE, pageOff * 7);
		curr.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		for (int i = 0; i <= 6; i++) {
			dates.add(sdf.format(curr.getTime()));
			curr.add(Calendar.DATE, 1);
		}
		return dates;

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		// The two tabs are exclusive: each one shows its own pager, hides the other and swaps both
		// icons.
		case R.id.chart_sport:
			btn_sport.setImageResource(R.drawable.chart_sport_on);
			btn_sleep.setImageResource(R.drawable.chart_sleep_off);
			sportPager.setVisibility(View.VISIBLE);
			sleepPager.setVisibility(View.GONE);
			break;
		case R.id.chart_sleep:
			btn_sport.setImageResource(R.drawable.chart_sport_off);
			btn_sleep.setImageResource(R.drawable.chart_sleep_on);
			sportPager.setVisibility(View.GONE);
			sleepPager.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}

	}
}
