/*
 * BatteryView draws a battery icon bitmap centred in the view, with a filled bar inside it whose
 * width follows percent and whose colour depends on the level. onSizeChanged records the centre
 * point. setPercent stores the value, picks the colour and requests a redraw. onDraw places the
 * icon and the bar from the centre and the icon's half sizes.
 */
package com.ks.pl_wristband.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.ks.pl_wristband.R;

/**
 * 显示电池电量的控件
 * 
 */
public class BatteryView extends View {
	
	int percent = 0; // 百分比 0 - 100
	Bitmap bmp_icon;
	Handler mHandler = new Handler();
	Paint paint = new Paint();
	PaintFlagsDrawFilter filter;
	
	/**
	 * These stay 0 until onSizeChanged runs, and a draw before that centres the icon on the
	 * top-left corner.
	 */
	int w,h; // view的坐标中点位置
	int icon_w,icon_h; // 图标的半宽、半高
	
	public BatteryView(Context context) {
		super(context);
		init();
	}
	
	public BatteryView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	private void init(){
		bmp_icon = BitmapFactory.decodeResource(getResources(), R.drawable.menu_battery_icon);
		icon_w = bmp_icon.getWidth() / 2;
		icon_h = bmp_icon.getHeight() / 2;
		filter = new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// Sets the paint colour for the starting value of 0.
		setPercent(percent);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		canvas.setDrawFilter(filter);
		
		canvas.drawBitmap(bmp_icon, w-icon_w, h-icon_h, null);
		
		int left = w-icon_w+7;
		// The bar spans the icon width less 16 px, scaled by percent; an icon 100 px wide at 50
		// gives (100-16)*50/100 = 42 px.
		int right = left + (icon_w*2-16)*percent/100;
		
		int top = h-icon_h+7;
		// The bar is inset 7 px from the icon's top and 6 px from its bottom.
		int bottom = h+icon_h-6;
		
		canvas.drawRect(left, top, right, bottom, paint);
	}

	/**
	 * 设置电池电量的百分比
	 * @param percent
	 */
	public void setPercent(final int percent){
		this.percent = percent;
		// Below 30 uses #FFC90E, 30 to 64 uses white, and 65 or more uses green; the value is not
		// clamped to 0 to 100.
		if(percent < 30){
			paint.setColor(Color.parseColor("#FFC90E"));
		}else if(percent < 65){
			paint.setColor(Color.WHITE);
		}else{
			paint.setColor(Color.GREEN);
		}
		// postInvalidate lets this be called off the UI thread.
		postInvalidate();
	}
	
	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.w = w/2;
		this.h = h/2;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	
}
