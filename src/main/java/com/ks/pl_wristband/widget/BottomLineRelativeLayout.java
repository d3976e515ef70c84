/*
 * A RelativeLayout that paints a single solid or dashed horizontal line at its top or bottom edge
 * once its children are drawn. The line's colour, stroke width, style, edge, dash length and gap
 * come from the LineAttr styleable by index, with split_line, one pixel and the bottom edge used
 * when no attrs are given.
 */
package com.ks.pl_wristband.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ks.pl_wristband.R;

public class BottomLineRelativeLayout extends RelativeLayout {
	static final int STYLE_LINE = 0;
	static final int STYLE_SPOT = 1;
	/**
	 * Only POSTION_BOTTOM is tested, so every other position value draws at y = 1.
	 */
	static final int POSTION_TOP = 1;
	static final int POSTION_BOTTOM = 3;

	private int color;
	private int lineHeight;
	private int lineStyle;
	private int linePosition;
	private int dotWidth = 3;
	private int specWidth = 2;

	public BottomLineRelativeLayout(Context context) {
		super(context);
		init(context, null);
	}

	public BottomLineRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * With attrs null, the line is a plain split_line one pixel high, at the bottom.
	 */
	private void init(Context context, AttributeSet attrs) {
		if (attrs == null) {
			color = getContext().getResources().getColor(R.color.split_line);
			lineHeight = 1;
			linePosition = POSTION_BOTTOM; // as the attrs' default
		} else {
			TypedArray typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.LineAttr);
			color = typedArray.getColor(0, context.getResources().getColor(
					R.color.split_line));
			// Indexes 1 to 5 follow the LineAttr attribute order, and each default equals the
			// field's initial value.
			lineHeight = typedArray.getInt(1, 1);
			lineStyle = typedArray.getInt(2, STYLE_LINE);
			linePosition = typedArray.getInt(3, POSTION_BOTTOM);
			dotWidth = typedArray.getInt(4, 3);
			specWidth = typedArray.getInt(5, 2);

			// Recycle after the last read.
			typedArray.recycle();
		}

	}

	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The children come first and the line is painted over them.
		super.dispatchDraw(canvas);
		drawBottomLine(canvas);
	}

	private void drawBottomLine(Canvas canvas) {
		// A fresh Paint is made on each draw.
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStrokeWidth(lineHeight);
		float lineY = 1;
		if (linePosition == POSTION_BOTTOM)
			lineY = getMeasuredHeight() - 1;
		if (lineStyle == STYLE_LINE)
			canvas.drawLine(0, lineY, getMeasuredWidth(), lineY, paint);
		else {
			int width = getMeasuredWidth();
			int totalWidth = dotWidth + specWidth;
			int tmpWidth = 0;
			// Each dash covers [specWidth+tmpWidth, tmpWidth+totalWidth], that is dotWidth pixels
			// after a specWidth gap. A dash starts only while its end would fall before the width,
			// so at a width of 8 with the defaults only the dash from 2 to 5 is drawn.
			while (tmpWidth + dotWidth < width) {
				canvas.drawLine(specWidth+tmpWidth, lineY,
						tmpWidth + totalWidth, lineY, paint);
				tmpWidth += totalWidth;
			}
		}
	}
}
