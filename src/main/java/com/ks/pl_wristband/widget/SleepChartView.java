/*
 * Draws a sleep timeline: a white baseline with evenly spaced ticks and labels, labels along the
 * left side, and one filled bar per SleepItem. Each bar spans its offset to offset plus duration,
 * scaled so that xMax reaches the right end of the axis. Its height and colour depend on its type.
 * Padding, limits and tick count come from the chart style attributes or the setters, and among
 * the setters only setItems requests a redraw.
 */
package com.ks.pl_wristband.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ks.pl_wristband.R;
import com.ks.pl_wristband.vo.SleepItem;

import java.util.List;

public class SleepChartView extends View{

	private int[] colors = new int[]{Color.parseColor("#F5E258"),Color.parseColor("#20D2F6"),Color.parseColor("#0D9BE3")};
	private int xLablesCount;
	private List<String> xLables;
	private List<String> yLables;
	private List<SleepItem> items;
	private int xMin;
	private int xMax;
	private int yMin;
	private int yMax = 3000;
	
	private Paint p;
	private int w;
	private int h;
	private float paddingLeft;
	private float paddingRight;
	private float paddingTop;
	private float paddingBottom;
	private float barWidthRate;

	public SleepChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		// Attributes are read by their index in the chart styleable array: 0 is the tick count, 1
		// to 4 the padding, 5 to 8 the limits and 9 the bar rate; the padding defaults are in
		// pixels.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.chart);
		xLablesCount = a.getInt(0, 0);
		
		paddingLeft = a.getDimension(1, 20);
		paddingRight = a.getDimension(2, 20);
		paddingTop = a.getDimension(3, 60);
		paddingBottom = a.getDimension(4, 60);
		barWidthRate = a.getFloat(9, 0.7f);
		// The rate is clamped to 0.1..1, so 1.5 becomes 1 and 0.05 becomes 0.1.
		if(barWidthRate > 1){
			barWidthRate = 1f;
		}else if(barWidthRate < 0.1f){
			barWidthRate = 0.1f;
		}
		xMin = a.getInt(5, 0);
		xMax = a.getInt(6, 480);
		yMin = a.getInt(7, 0);
		yMax = a.getInt(8, 3000);
		a.recycle();
	}
	private void init() {
		p = new Paint();
		p.setAntiAlias(true);
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.w = w;
		this.h = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		drawAxis(canvas,p);  
		drawBar(canvas,p);  
	}
	
	private void drawAxis(Canvas canvas, Paint p) {
		// One Paint serves both draw methods, so stroke width, alignment and style set here carry
		// over into later drawing, including the next frame's baseline.
		p.setColor(Color.parseColor("#ffffff"));
		canvas.drawLine(paddingLeft, h-paddingBottom, w-paddingRight, h-paddingBottom, p);
		//画x轴竖刻线
		if(xLablesCount >= 2){
			p.setStrokeWidth(2);
			float x_offset = paddingLeft;
			// Ticks are spread over the axis length: with w 500, 20 px padding on each side and 5
			// ticks, the spacing is 460/4 = 115, which puts ticks at 20, 135, 250, 365 and 480.
			float xLableLength = ((w - paddingLeft - paddingRight) / (xLablesCount - 1));
			for(int i = 0; i < xLablesCount; i++){
				canvas.drawLine(x_offset, h-paddingBottom, x_offset, h-paddingBottom + 5, p);
				x_offset += xLableLength;
			}
		}
		//向x轴写lable
		if(xLables != null && xLables.size() >= 2){
			p.setStrokeWidth(2);
			p.setTextSize(33);
			float x_offset = paddingLeft;
			float xLableLength = ((w - paddingLeft - paddingRight) / (xLables.size() - 1));
			for(int i = 0; i < xLables.size(); i++){
				// The first and last labels are aligned inward so that they stay within the ends
				// of the axis.
				if(i == 0){
					p.setTextAlign(Paint.Align.LEFT);
				}else if(i == xLables.size() - 1){
					p.setTextAlign(Paint.Align.RIGHT);
				}else{
					p.setTextAlign(Paint.Align.CENTER);
				}
				canvas.drawText(xLables.get(i), x_offset, h-paddingBottom + 35, p);
				x_offset += xLableLength;
			}
		}
		//向y轴写lable
		if(yLables != null && yLables.size() >= 2){
			p.setStrokeWidth(2);
			p.setTextSize(27);
			p.setTextAlign(Paint.Align.RIGHT);
			p.setStyle(Paint.Style.FILL);
			float y_offset = h - paddingBottom;
			float yLableLength = ((h - paddingBottom - paddingTop) / (yLables.size() - 1));
			for(int i = 0; i < yLables.size(); i++){
				// Index 0 would sit on the baseline and is skipped; the other labels are drawn
				// right-aligned, so they end at paddingLeft.
				if(i != 0){
					canvas.drawText(yLables.get(i), paddingLeft, y_offset+15, p);
				}
				y_offset -= yLableLength;
			}
		}
	}
	private void drawBar(Canvas canvas, Paint p) {
		if(items == null){
			return;
		}
		p.setStyle(Paint.Style.FILL);
		float xAxisLength = w - paddingLeft - paddingRight;
		float yAxisLength = h - paddingTop - paddingBottom;
		// The plot height is split into thirds: type 1 fills all of it, type 2 the lower two
		// thirds and type 3 the lowest third. Any other type keeps the awake top and whatever
		// colour the paint last had.
		float awakeTop = paddingTop + 2 * yAxisLength / 3;
		float lowTop = paddingTop + 1 * yAxisLength / 3;
		float deepTop = paddingTop;
		float left = 0;
		float right = 0;
		float top = 0;
		for(SleepItem item : items){
			left = paddingLeft + item.getOffset() * xAxisLength / xMax;
			// With xMax 480 and a 460 px axis, offset 120 and duration 60 give left 20 + 115 = 135
			// and right 20 + 172.5 = 192.5; only the right edge is clipped to the end of the axis.
			right = paddingLeft + (item.getOffset() + item.getDuration()) * xAxisLength / xMax;
			if(right > w - paddingRight){
				right = w - paddingRight;
			}
			top = awakeTop;
			switch(item.getType()){
				case 3:	p.setColor(colors[0]); 	top = awakeTop; break;	//醒着	
				case 2:	p.setColor(colors[1]);	top = lowTop; 	break;	//浅睡
				case 1:	p.setColor(colors[2]);	top = deepTop; 	break;	//深睡
				default:break;
			}
			canvas.drawRect(left, top, right, h - paddingBottom - 1, p);	
		}
	}
	public void setxLablesCount(int xLablesCount) {
		this.xLablesCount = xLablesCount;
	}
	public void setxLables(List<String> xLables) {
		this.xLables = xLables;
	}
	public void setyLables(List<String> yLables) {
		this.yLables = yLables;
	}
	public void setItems(List<SleepItem> items) {
		this.items = items;
		postInvalidate();//一定要刷新界面
	}
	public void setxMin(int xMin) {
		this.xMin = xMin;
	}
	public void setxMax(int xMax) {
		this.xMax = xMax;
	}
	public void setyMin(int yMin) {
		this.yMin = yMin;
	}
	public void setyMax(int yMax) {
		this.yMax = yMax;
	}
	
}
