/*
 * Lists every stored Clock as a ClockItem and opens ClockSetActivity for the one tapped. The
 * tapped item is kept in a field, so when a result comes back with code 1 and data, that item is
 * updated with the returned Clock.
 */
package com.ks.pl_wristband;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.ks.pl_wristband.db.ClockDao;
import com.ks.pl_wristband.vo.Clock;
import com.ks.pl_wristband.widget.ClockItem;

import java.util.ArrayList;

public class ClockListActivity extends Activity {
	private ArrayList<Clock> datas;
	private ClockItem clockItem;
	private LinearLayout clockList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_clock_list);
		initViewData();
	}
	private void initViewData(){
		datas = ClockDao.getInstance().selectAll();
		clockList = (LinearLayout) findViewById(R.id.clockList);
		for(Clock clock:datas){
			ClockItem clockItem=new ClockItem(this);
			clockItem.setClock(clock);
			clockItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i=new Intent(ClockListActivity.this, ClockSetActivity.class);
					// Only the most recent tap is kept, so a result always goes to the item tapped
					// last.
					ClockListActivity.this.clockItem =(ClockItem) v;
					i.putExtra("clock", ClockListActivity.this.clockItem.getClock());
					startActivityForResult(i, 1);
					
				}
			});
			clockList.addView(clockItem);
		}
		
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code other than 1, or a null intent, leaves the item as it was.
		if(resultCode==1){
			if(resultCode==1 && data!=null && clockItem != null)
				clockItem.setClock((Clock)data.getSerializableExtra("clock"));
		}
	}
	
}
