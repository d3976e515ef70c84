/*
 * Spins its image with one endless RotateAnimation built once in the constructor. start and stop
 * switch the animation on and off, and isRefreshing mirrors that.
 */
package com.ks.pl_wristband.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.ks.pl_wristband.R;

/**
 * Home's sync button. It turns while a sync runs.
 */
public class RefreshView extends ImageView {

	private boolean isRefreshing = false;
	private RotateAnimation rotate;

	public RefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// An image set in the layout is kept; only a view without one gets the default icon.
		if (getDrawable() == null) {
			setImageResource(R.drawable.home_refresh_icon);
		}
		rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		// One turn per second, repeated forever, at a constant speed.
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
	}

	public void start() {
		// Calling start again while spinning would restart the turn from 0 degrees, so it is
		// skipped.
		if (!isRefreshing) {
			isRefreshing = true;
			startAnimation(rotate);
		}
	}

	public void stop() {
		isRefreshing = false;
		clearAnimation();
	}

	public boolean isRefreshing() {
		return isRefreshing;
	}
}
