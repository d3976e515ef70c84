/*
 * Slide-in panel with two pickers, one for a weight and one for its unit, that reports both
 * through OnWeightChangeListener when OK is pressed. Turning the unit picker calls changeRange,
 * which swaps the weight range between 30-250 for unit 1 and 60-550 for unit 2. show, hide and
 * computeScroll animate the panel with a Scroller between scroll offsets -height and 0, and set it
 * GONE once it is hidden. height is taken from onLayout.
 */
package com.ks.pl_wristband.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.ks.pl_wristband.R;
import com.ks.pl_wristband.common.Env;
import com.ks.pl_wristband.widget.slide.NumberPicker2;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("InflateParams")
public class SelectWeightView extends LinearLayout {

	private View contentView;// 内容视图

	Scroller mScroller;

	private final int ANIMATION_TIME = 400;// 滚动时间

	private Button mPickerok = null;
	private Button mPickeresc = null;
	int src = 0;

	// 当前对象所在的高
	int height;

	// 重量单位滚动条
	NumberPicker2 np_unit = null;

	// 重量滚动条
	NumberPicker2 np = null;
	

	// 输入是否显示
	boolean isShowing = false;

	Handler mHandler;

	public SelectWeightView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHandler = new Handler();

		contentView = LayoutInflater.from(context).inflate(R.layout.view_select_value_unit, null);
		LayoutParams param = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addView(contentView, param);

		/* 初始化UI */
		create();

	}

	private void create() {
		mScroller = new Scroller(getContext());
		mPickerok = (Button) findViewById(R.id.numberPickerok);
		mPickeresc = (Button) findViewById(R.id.numberPickercanle);
		np = (NumberPicker2) findViewById(R.id.numberPicker);

		// 重量
		np.setMinValue(30);//显示范围(30-250)
		np.setMaxValue(250);
		np.setFocusable(true);
		np.setFocusableInTouchMode(true);
		np.setMinimumWidth(100);
		
		// 重量单位
		np_unit = (NumberPicker2) findViewById(R.id.numberPicker_unit);
		Map<String, String> valueMap = new HashMap<String, String>();
		valueMap.put(Env.WeightUnit.KG.toCode(), getContext().getString(Env.WeightUnit.KG.getResId()));
		valueMap.put(Env.WeightUnit.LB.toCode(), getContext().getString(Env.WeightUnit.LB.getResId()));
		np_unit.setValueMap(valueMap);
		np_unit.setMinValue(1);
		np_unit.setMaxValue(2);
		np_unit.setFocusable(true);
		np_unit.setFocusableInTouchMode(true);
		np_unit.setMinimumWidth(100);
		
		np_unit.setOnValueChangedListener(new NumberPicker2.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker2 picker, int oldVal, int newVal) {
				changeRange(newVal);//更改范围的显示
			}
		});

		mPickerok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onWeightChangeListener != null) {
					// The unit picker holds 1 or 2, and String.valueOf turns that back into a code
					// for valueOfCode, so the lookup matches the map keys above only if the unit
					// codes are "1" and "2".
					onWeightChangeListener.onWeightChange(np.getValue(), Env.WeightUnit.valueOfCode(String.valueOf(np_unit.getValue())));
				}

				hide();
			}
		});

		mPickeresc.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hide();
			}
		});
	}
	
	/**
	 * Any unit value other than 1 or 2 leaves the current weight range as it is.
	 */
	private void changeRange(int unitval){//更改范围的显示
		if(unitval == 2){//是磅，显示范围(60-550)
			np.setMinValue(60);
			np.setMaxValue(550);
		}else if(unitval == 1){//是千克，显示范围(30-250)
			np.setMinValue(30);
			np.setMaxValue(250);
		}
	}

	public void setDefault(int weight, String unit) {
		// unit must be a decimal string, because Integer.parseInt throws NumberFormatException
		// otherwise; calling changeRange directly below sets the range whether or not setValue
		// notifies the unit listener.
		np_unit.setValue(Integer.parseInt(unit));
		
		changeRange(np_unit.getValue());//默认也更改一下范围的显示
		np.setValue(weight); // set within the unit's range, so a pound weight over 250 is kept
	}

	public boolean isShowing() {
		return isShowing;
	}

	public void setOnWeightChangeListener(OnWeightChangeListener onWeightChangeListener) {
		this.onWeightChangeListener = onWeightChangeListener;
	}

	@Override
	public void computeScroll() {
		// On each frame the view moves to the scroller's current offset and posts another redraw
		// until the scroll ends; a finished scroll while not showing makes the panel GONE.
		if (mScroller.computeScrollOffset()) {
			scrollTo(0, mScroller.getCurrY());
			postInvalidate();
		} else {
			mScroller.abortAnimation();
			if (!isShowing) {
				setVisibility(View.GONE);
			}
		}
	}

	/**
	 * NumberPicker滚动器
	 */
	public void show() {
		if (!isShowing) {
			// 如果当前处于隐藏状态则立即隐藏
			if (getScrollY() == 0) {
				contentView.setVisibility(View.INVISIBLE);
			}
			this.setVisibility(View.VISIBLE);
			// The content turns VISIBLE and the slide starts only when this posted runnable runs,
			// so the INVISIBLE state above lasts until the view has been made VISIBLE.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					contentView.setVisibility(View.VISIBLE);
					mScroller.startScroll(0, -height, 0, height, ANIMATION_TIME);
					postInvalidate();
				}
			});
			isShowing = true;
		}
	}

	/**
	 * 隐藏滚轮
	 */
	public void hide() {
		// Unlike show, this does not check isShowing, so each call restarts the slide from offset
		// 0 down to -height.
		mScroller.startScroll(0, 0, 0, -height, ANIMATION_TIME);
		postInvalidate();
		isShowing = false;
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The slide distance is the bottom coordinate b, which matches the view's height only when
		// its top is 0.
		height = b;
	}

	OnWeightChangeListener onWeightChangeListener;

	public interface OnWeightChangeListener {
		public void onWeightChange(int weight, Env.WeightUnit unit);
	}

}
