/*
 * A custom dialog built from dialog_alert with the alertDialog style, holding a title, content
 * text and two text views used as buttons. Each setter returns this, so calls can be chained
 * before show(), and the title and content are made visible only when they are set.
 */
package com.ks.pl_wristband.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ks.pl_wristband.R;

public class AlertDialog extends Dialog {
	private TextView tv_title, tv_content;
	private TextView btn_ok, btn_cancel;

	public AlertDialog(Context context) {
		super(context, R.style.alertDialog);
		// This must come before setContentView, because Android rejects window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_alert);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_content = (TextView) findViewById(R.id.tv_content);
		btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_cancel = (TextView) findViewById(R.id.btn_cancel);
	}

	public AlertDialog setTitle(String title) {
		tv_title.setText(title);
		tv_title.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog setContent(String cotent) {
		tv_content.setText(cotent);
		tv_content.setVisibility(View.VISIBLE);
		return this;
	}

	/**
	 * The button does not dismiss the dialog by itself, so the listener has to dismiss it.
	 */
	public AlertDialog setOkBtn(View.OnClickListener clickLis, CharSequence text) {
		btn_ok.setOnClickListener(clickLis);
		btn_ok.setText(text);
		return this;
	}

	public AlertDialog setCancelBtn(View.OnClickListener clickLis, CharSequence text) {
		btn_cancel.setOnClickListener(clickLis);
		btn_cancel.setText(text);
		return this;
	}

	/**
	 * This overload closes the dialog through cancel(), which also fires any cancel listener.
	 */
	public AlertDialog setCancelBtn(CharSequence text) {
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		btn_cancel.setText(text);
		return this;
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
}
