/*
 * Setters store the data, labels and target and each call postInvalidate. onSizeChanged records
 * the size. onDraw works out the y top once and passes it to the bar and target drawing, so both
 * use one scale. Drawing order is axis, then bars, then the target line, so the line and its icon
 * lie over the bars. Paddings, tick count, y max and bar width rate come from XML attributes read
 * in the constructor.
 */
package com.ks.pl_wristband.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ks.pl_wristband.R;

import java.util.List;

/**
 * Bar chart: one bar per value, spread evenly along x (24 hourly step counts on the day pages,
 * seven day totals on the week pages). A value of -1 has no bar, and null data draws only the axis.
 * The y scale reaches yMax, or the target with a fifth to spare when a target is set, or the
 * largest value if that is higher.
 */
public class ChartView extends View {

	private int barColor = Color.parseColor("#20D2F6");
	private int axisColor = Color.parseColor("#333333");
	/**
	 * Number of tick marks on the x axis, counted from the left end to the right end.
	 */
	private int xLablesCount;
	private List<String> xLables;
	private int[] datas;
	private int yMax;

	private int target;
	private String targetLabel;
	private Drawable targetIcon;
	private int lineColor;

	private Paint p;
	private int w;
	private int h;
	private float paddingLeft;
	private float paddingRight;
	private float paddingTop;
	private float paddingBottom;
	private float barWidthRate;

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		p = new Paint();
		p.setAntiAlias(true);
		// Attributes are read by index as in SleepChartView: 0 tick count, 1-4 paddings, 8 y max,
		// 9 bar width rate.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.chart);
		xLablesCount = a.getInt(0, 0);
		paddingLeft = a.getDimension(1, 20);
		paddingRight = a.getDimension(2, 20);
		paddingTop = a.getDimension(3, 60);
		paddingBottom = a.getDimension(4, 60);
		yMax = a.getInt(8, 1000);
		barWidthRate = a.getFloat(9, 0.7f);
		// Clamped to 0.1..1 of a slot, so a bar never spills into its neighbour's slot or shrinks
		// to a hairline.
		if (barWidthRate > 1) {
			barWidthRate = 1f;
		} else if (barWidthRate < 0.1f) {
			barWidthRate = 0.1f;
		}
		a.recycle();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Both stay 0 until the first layout; every drawing step measures from them.
		this.w = w;
		this.h = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Example: a target of 8000 gives a top of 9600, and a value of 12000 raises it to 12000.
		// Without a target the top starts at yMax, 1000 by default.
		float yTop = target > 0 ? target * 1.2f : yMax;
		if (datas != null) {
			for (int data : datas) {
				if (data > yTop) {
					yTop = data;
				}
			}
		}
		drawAxis(canvas);
		drawBar(canvas, yTop);
		drawTarget(canvas, yTop);
	}

	private void drawAxis(Canvas canvas) {
		p.setColor(axisColor);
		p.setStrokeWidth(2);
		canvas.drawLine(paddingLeft, h - paddingBottom, w - paddingRight, h - paddingBottom, p);
		// 画x轴竖刻线
		if (xLablesCount >= 2) {
			float x_offset = paddingLeft;
			// Ticks include both ends: 5 ticks over 400 px are 100 px apart.
			float xLableLength = (w - paddingLeft - paddingRight) / (xLablesCount - 1);
			for (int i = 0; i < xLablesCount; i++) {
				canvas.drawLine(x_offset, h - paddingBottom, x_offset, h - paddingBottom + 5, p);
				x_offset += xLableLength;
			}
		}
		// One label under the middle of each bar's slot.
		if (xLables != null && xLables.size() > 0) {
			p.setTextSize(27);
			p.setTextAlign(Paint.Align.CENTER);
			// Example: 7 labels over 700 px give 100 px slots, centred at 50, 150 and so on from
			// the left padding.
			float slot = (w - paddingLeft - paddingRight) / xLables.size();
			for (int i = 0; i < xLables.size(); i++) {
				canvas.drawText(xLables.get(i), paddingLeft + slot * i + slot / 2, h - paddingBottom + 35, p);
			}
		}
	}

	private void drawBar(Canvas canvas, float yTop) {
		if (datas == null || datas.length == 0) {
			return;
		}
		p.setColor(barColor);
		p.setStyle(Paint.Style.FILL);
		float slot = (w - paddingLeft - paddingRight) / datas.length;
		// Example: 24 values over 480 px give 20 px slots and, at rate 0.7, 14 px bars with 3 px
		// on either side.
		float barWidth = slot * barWidthRate;
		float yAxisLength = h - paddingTop - paddingBottom;
		for (int i = 0; i < datas.length; i++) {
			// Any negative value, not only -1, leaves its slot empty.
			if (datas[i] < 0) {
				continue;
			}
			float left = paddingLeft + slot * i + (slot - barWidth) / 2;
			// Height is proportional: 500 on a 1000 top over a 300 px axis reaches 150 px above
			// the axis.
			float top = h - paddingBottom - datas[i] * yAxisLength / yTop;
			// Bars stop one pixel above the x axis line.
			canvas.drawRect(left, top, left + barWidth, h - paddingBottom - 1, p);
		}
	}

	/**
	 * The target line across the chart, its icon at the left end and its label above the right
	 * end.
	 */
	private void drawTarget(Canvas canvas, float yTop) {
		if (target <= 0) {
			return;
		}
		// Because the top is at least 1.2 times the target, the line sits at most five sixths of
		// the way up.
		float y = h - paddingBottom - target * (h - paddingTop - paddingBottom) / yTop;
		p.setColor(lineColor);
		p.setStrokeWidth(2);
		canvas.drawLine(paddingLeft, y, w - paddingRight, y, p);
		if (targetIcon != null) {
			int iw = targetIcon.getIntrinsicWidth() > 0 ? targetIcon.getIntrinsicWidth() : 30;
			int ih = targetIcon.getIntrinsicHeight() > 0 ? targetIcon.getIntrinsicHeight() : 30;
			targetIcon.setBounds((int) paddingLeft, (int) y - ih / 2, (int) paddingLeft + iw, (int) y + ih / 2);
			targetIcon.draw(canvas);
		}
		if (targetLabel != null) {
			p.setColor(axisColor);
			p.setTextSize(27);
			p.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(targetLabel, w - paddingRight, y - 8, p);
		}
	}

	/**
	 * @param datas one value per bar, -1 for no value; null for an empty chart
	 */
	public void setDatas(int[] datas) {
		this.datas = datas;
		postInvalidate();
	}

	public void setxLables(List<String> xLables) {
		this.xLables = xLables;
		postInvalidate();
	}

	/**
	 * Target line, its label and icon; textColor is also used for the axis and its labels.
	 */
	public void setTarget(int target, String label, Drawable icon, int lineColor, int textColor) {
		this.target = target;
		this.targetLabel = label;
		this.targetIcon = icon;
		this.lineColor = lineColor;
		this.axisColor = textColor;
		postInvalidate();
	}
}
