/*
 * Draws a grey full circle and a blue arc over it in onDraw, working out the ring's size from the
 * view's current bounds on every draw.
 */
package com.ks.pl_wristband.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise from the top by the given percent.
 */
public class RoundProgressBar extends View {

	private int progress = 0; // 百分比 0 - 100
	private Paint paint = new Paint();
	private RectF oval = new RectF();

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 10;
		paint.setStrokeWidth(stroke);
		// The oval is inset by half the stroke so the whole ring fits in the view. For example, a
		// 200×100 view gives size 100, stroke 10 and an oval from (55,5) to (145,95).
		oval.set((getWidth() - size + stroke) / 2, (getHeight() - size + stroke) / 2,
				(getWidth() + size - stroke) / 2, (getHeight() + size - stroke) / 2);
		paint.setColor(Color.parseColor("#DDDDDD"));
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.parseColor("#20D2F6"));
		// The sweep starts at -90 degrees, the top. Progress 25 sweeps 90 degrees, ending at the
		// right-hand side.
		canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
	}

	/**
	 * @param progress percent, 0 - 100
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		// postInvalidate lets the progress be set from any thread.
		postInvalidate();
	}
}
