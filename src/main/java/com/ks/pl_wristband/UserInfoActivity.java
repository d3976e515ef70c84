/*
 * Edits the user's gender, birthday, height and weight, saving each change at once to the "data"
 * preferences. Three picker views for date, height and weight are primed from stored values and
 * report choices through listeners that update the matching label and preference. Age is
 * recomputed from the stored birthday whenever it changes. Leaving the screen saves the stride
 * through DistanceUtil, sets FLAG_USERINFO_CHANGE and broadcasts ACTION_SET_USER_INFO.
 */
package com.ks.pl_wristband;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.ks.pl_wristband.common.Constant;
import com.ks.pl_wristband.common.DistanceUtil;
import com.ks.pl_wristband.common.Env;
import com.ks.pl_wristband.common.Env.HeightUnit;
import com.ks.pl_wristband.common.Env.WeightUnit;
import com.ks.pl_wristband.common.SharedPrefereceUtil;
import com.ks.pl_wristband.widget.SelectDateView;
import com.ks.pl_wristband.widget.SelectHeightView;
import com.ks.pl_wristband.widget.SelectHeightView.OnHeightChangeListener;
import com.ks.pl_wristband.widget.SelectWeightView;
import com.ks.pl_wristband.widget.SelectWeightView.OnWeightChangeListener;

import java.util.Calendar;

public class UserInfoActivity extends Activity implements OnClickListener
{
	private TextView btn_boy;
	private TextView btn_girl;
	
	private TextView user_birthday;
	private TextView user_height;
	private TextView user_weight;
	
	/**
	 * Shows "--" when the stored birthday cannot be parsed.
	 */
	private TextView user_age; // 用户年龄
	
	private SharedPreferences spf;
	
	private SelectDateView dateView;
	private SelectHeightView heightView;
	private SelectWeightView weightView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.act_user_info);
		
		init();
	}
	
	private void init()
	{
		spf = getSharedPreferences("data", MODE_PRIVATE);
		
		btn_girl = (TextView) this.findViewById(R.id.btn_girl);
		btn_boy = (TextView) this.findViewById(R.id.btn_boy);
		user_birthday = (TextView) this.findViewById(R.id.btn_birthday);
		user_height = (TextView) this.findViewById(R.id.btn_height);
		user_weight = (TextView) this.findViewById(R.id.btn_weight);
		user_age = (TextView) findViewById(R.id.tv_age);
		
		// Each head image and its text button lead to the same gender choice in onClick.
		this.findViewById(R.id.btn_back).setOnClickListener(this);
		this.findViewById(R.id.iv_head_girl).setOnClickListener(this);
		this.findViewById(R.id.iv_head_boy).setOnClickListener(this);
		
		btn_girl.setOnClickListener(this);
		btn_boy.setOnClickListener(this);
		user_birthday.setOnClickListener(this);
		user_height.setOnClickListener(this);
		user_weight.setOnClickListener(this);
		
		// 0 = male, 1 = female
		if(spf.getInt("USER_GENDER", Constant.USER_DEFAULT_GENDER) == 0)
		{
			btn_boy.setBackgroundResource(R.drawable.userinfo_btn_on);
			btn_girl.setBackgroundResource(R.drawable.userinfo_btn_off);
		}
		else
		{
			btn_boy.setBackgroundResource(R.drawable.userinfo_btn_off);
			btn_girl.setBackgroundResource(R.drawable.userinfo_btn_on);
		}
		
		// The default birthday appears here, in the date picker and in setAge; changing one
		// without the others would show inconsistent values.
		user_birthday.setText(spf.getString("USER_BIRTHDAY", "1990/06/18"));
		
		// Units are stored as code strings; with none saved, centimetres and kilograms are
		// assumed.
		HeightUnit heightUnit = HeightUnit.valueOfCode(spf.getString("USER_HEIGHT_UNIT", HeightUnit.CM.toCode()));
		user_height.setText(spf.getInt("USER_HEIGHT", Constant.USER_DEFAULT_HEIGHT) + " " + this.getString(heightUnit.getResId()));
		WeightUnit weightUnit = WeightUnit.valueOfCode(spf.getString("USER_WEIGHT_UNIT", WeightUnit.KG.toCode()));
		user_weight.setText(spf.getInt("USER_WEIGHT", Constant.USER_DEFAULT_WEIGHT) + " " + this.getString(weightUnit.getResId()));
		
		dateView = (SelectDateView) this.findViewById(R.id.view_select_data);
		// Setting a null listener still makes the picker clickable, so taps on it stop there
		// instead of reaching views behind it.
		dateView.setOnClickListener(null);
		dateView.setDefault(spf.getString("USER_BIRTHDAY", "1990/06/18"));
		dateView.setOnDateChoosedListener(new SelectDateView.OnDateChoosedListener()
		{
			@Override
			public void onDateChoosed(int year, int month, int day)
			{
				// Month and day are zero-padded: 1990, 6, 8 gives "1990/06/08"; setAge treats the
				// month as 1-based.
				String birthDate = year + "/" + String.format("%02d", month) + "/" + String.format("%02d", day);
				
				// The birthday is saved before setAge because setAge reads it back from
				// preferences.
				SharedPrefereceUtil.save(spf, "USER_BIRTHDAY", birthDate);
				user_birthday.setText(birthDate);
				setAge();
			}
		});
		
		heightView = (SelectHeightView) this.findViewById(R.id.view_select_height);
		heightView.setOnClickListener(null);
		heightView.setDefault(spf.getInt("USER_HEIGHT", Constant.USER_DEFAULT_HEIGHT),spf.getString("USER_HEIGHT_UNIT", HeightUnit.CM.toCode()));
		heightView.setOnHeightChangeListener(new OnHeightChangeListener()
		{
			@Override
			public void onHeightChange(int height,HeightUnit unit)
			{
				user_height.setText(height + " " + UserInfoActivity.this.getString(unit.getResId()));
				// Height and unit are saved together so the number is always read with the unit it
				// was chosen in.
				SharedPrefereceUtil.save(spf, "USER_HEIGHT", height);
				SharedPrefereceUtil.save(spf, "USER_HEIGHT_UNIT", unit.toCode());
			}
		});
		
		weightView = (SelectWeightView) this.findViewById(R.id.view_select_weight);
		weightView.setOnClickListener(null);
		weightView.setDefault(spf.getInt("USER_WEIGHT", Constant.USER_DEFAULT_WEIGHT),spf.getString("USER_WEIGHT_UNIT", WeightUnit.KG.toCode()));
		weightView.setOnWeightChangeListener(new OnWeightChangeListener()
		{
			@Override
			public void onWeightChange(int weight,WeightUnit unit)
			{
				user_weight.setText(weight + " " + UserInfoActivity.this.getString(unit.getResId()));
				SharedPrefereceUtil.save(spf, "USER_WEIGHT", weight);
				SharedPrefereceUtil.save(spf, "USER_WEIGHT_UNIT", unit.toCode());
			}
		});
		
		setAge();
	}
	
	private void setAge()
	{
		String dateStr = spf.getString("USER_BIRTHDAY", "1990/06/18");
		
		String age = "--";
		try
		{
			Calendar c = Calendar.getInstance();
			Calendar bir = Calendar.getInstance();
			// Expects year/month/day; a missing part or a non-number throws and leaves age as
			// "--".
			String birth[] = dateStr.split("\\/");
			bir.set(Calendar.HOUR, 0);
			bir.set(Calendar.MINUTE, 0);
			bir.set(Calendar.SECOND, 0);
			// birthday in the current year; not yet passed means one year younger
			bir.set(c.get(Calendar.YEAR), Integer.parseInt(birth[1]) - 1, Integer.parseInt(birth[2]));
			int currentYear = Calendar.getInstance().get(Calendar.YEAR);
			int birthYear = Integer.parseInt(birth[0]);
			// If this year's birthday is not yet before now, one year is taken off: born in year Y
			// with the birthday still ahead in year N gives N − Y − 1.
			age = (currentYear - birthYear + (bir.before(c) ? 0 : -1)) + getString(R.string.userinfo_age);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		user_age.setText(age);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_back:
				this.finish();
				break;
			case R.id.iv_head_girl:
			case R.id.btn_girl:
				btn_girl.setBackgroundResource(R.drawable.userinfo_btn_on);
				btn_boy.setBackgroundResource(R.drawable.userinfo_btn_off);
				SharedPrefereceUtil.save(spf, "USER_GENDER", 1);
				break;
			case R.id.iv_head_boy:
			case R.id.btn_boy:
				btn_girl.setBackgroundResource(R.drawable.userinfo_btn_off);
				btn_boy.setBackgroundResource(R.drawable.userinfo_btn_on);
				SharedPrefereceUtil.save(spf, "USER_GENDER", 0);
				break;
			// The date picker first closes the height and weight pickers if they are open.
			case R.id.btn_birthday:
				if(heightView.isShowing())
					heightView.hide();
				if(weightView.isShowing())
					weightView.hide();
				dateView.show();
				break;
			case R.id.btn_height:
				heightView.show();
				break;
			case R.id.btn_weight:
				weightView.show();
				break;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Runs on every exit, even with no change, so listeners always get the flag and broadcast.
		DistanceUtil.saveStride(spf);
		
		SharedPrefereceUtil.save(spf, "FLAG_USERINFO_CHANGE", true);
		Intent intent = new Intent("com.ks.wristband.ACTION_SET_USER_INFO");
		sendBroadcast(intent);	//发送广播
	}
}
