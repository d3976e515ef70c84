/*
 * Wraps a title-less Dialog with the alertDialog style around a single message text view.
 */
package com.ks.pl_wristband.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.ks.pl_wristband.R;

/**
 * Modal spinner with a message, shown while a step with the wristband runs. Back and outside
 * touches do not close it; the caller cancels it when the step ends or times out.
 */
public class LoadingDialog extends Dialog {
	private TextView tv_message;

	public LoadingDialog(Context context) {
		super(context, R.style.alertDialog);
		// Must come before setContentView, as in AlertDialog.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loading);
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		// Looked up after setContentView, because before it the dialog has no content to search.
		tv_message = (TextView) findViewById(R.id.tv_loading_message);
	}

	/**
	 * Shows the dialog with message. Called again while showing, it only changes the message.
	 */
	public void show(String message) {
		// The text is set before showing, so the first frame already has the new message.
		tv_message.setText(message);
		if (!isShowing()) {
			show();
		}
	}
}
