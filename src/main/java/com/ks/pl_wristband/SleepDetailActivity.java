/*
 * Shows one night's sleep from a SleepData extra: a day title, a chart and each duration, or an
 * empty notice with default axis labels when no data came. The data and date are kept in fields so
 * the share button can hand them unchanged to ShareActivity with isSleep set.
 */
package com.ks.pl_wristband;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.ks.pl_wristband.vo.SleepData;
import com.ks.pl_wristband.widget.SleepChartView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@SuppressLint("ClickableViewAccessibility")
public class SleepDetailActivity extends Activity implements OnClickListener
{
	private SleepChartView chartView;
	
	/**
	 * May be null; initData and ShareActivity both handle that.
	 */
	private SleepData data;
	private Date date;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.act_sleep_detail);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);
		
		data = (SleepData) getIntent().getSerializableExtra("data");
		date = (Date) getIntent().getSerializableExtra("date");
		
		chartView = (SleepChartView) this.findViewById(R.id.chartView);
		initData();
	}
	
	private void initData()
	{
		// Days are compared as yyyy-MM-dd strings, so only the calendar day matters, not the time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		if (sdf.format(date).equals(sdf.format(new Date())))
			((TextView) this.findViewById(R.id.sleep_detail_title)).setText(this.getString(R.string.run_title_today));
		else if (sdf.format(date).equals(sdf.format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000))))
			((TextView) this.findViewById(R.id.sleep_detail_title)).setText(this.getString(R.string.run_title_yesterday));
		else
			((TextView) this.findViewById(R.id.sleep_detail_title)).setText(sdf.format(date));
		
		// Without data the chart gets no items and placeholder labels 22:00 and 08:00, and the
		// notice is shown.
		if(data == null)
		{
			chartView.setItems(null);
			this.findViewById(R.id.sleep_data_empty_notice).setVisibility(View.VISIBLE);
			
			chartView.setxLables(Arrays.asList("22:00","08:00"));
		}
		else
		{
			// The x axis spans the total time, with the start and end times as its two labels.
			chartView.setxMax(data.getTotalTime());
			chartView.setxLables(Arrays.asList(data.getStartHour()+":"+data.getStartMin(),data.getEndHour()+":"+data.getEndMin()));
			chartView.setItems(data.getItems());
			this.findViewById(R.id.sleep_data_empty_notice).setVisibility(View.GONE);
			
			// Each duration is in minutes and split the same way: 95 shows as 1, the hour unit,
			// 35, the minute unit.
			String hour = this.getString(R.string.time_hour);
			String minute = this.getString(R.string.time_min);
			
			((TextView) this.findViewById(R.id.sleep_total)).setText((data.getTotalTime() / 60)+hour+(data.getTotalTime() % 60)+minute);
			((TextView) this.findViewById(R.id.sleep_use_time)).setText((data.getFallSleepTime() / 60)+hour+(data.getFallSleepTime() % 60)+minute);
			((TextView) this.findViewById(R.id.sleep_total_time)).setText((data.getSleepTime() / 60)+hour+(data.getSleepTime() % 60)+minute);
			((TextView) this.findViewById(R.id.sleep_deep)).setText((data.getDeepTime() / 60)+hour+(data.getDeepTime() % 60)+minute);
			((TextView) this.findViewById(R.id.sleep_low)).setText((data.getLowTime() / 60)+hour+(data.getLowTime() % 60)+minute);
			((TextView) this.findViewById(R.id.sleep_weak_time)).setText((data.getAwakeTime() / 60)+hour+(data.getAwakeTime() % 60)+minute);
			((TextView) this.findViewById(R.id.sleep_wake_up_times)).setText(data.getAwakeCount() + this.getString(R.string.times_unit));
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_back:
				this.finish();
				break;
			case R.id.btn_share:
				// The same data and date go to ShareActivity, including a null data that it turns
				// into placeholders.
				Intent intent = new Intent(this,ShareActivity.class);
				intent.putExtra("isSleep", true);
				intent.putExtra("data", data);
				intent.putExtra("date", date);
				startActivity(intent);
				break;
		}
	}
}
