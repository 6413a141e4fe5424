/*
 * Two-button message dialog: the left button shows the OK text and reports ok(), the right one
 * shows the cancel text and reports cancel(), and either click then dismisses the dialog.
 */
package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class Custom_OkCancle_Dialog extends Dialog implements View.OnClickListener {
	public interface OkCancelDialogListener {
		void ok();
		void cancel();
	}

	/**
	 * This field is static, so one listener serves every instance and stays registered until
	 * another call to SetDialogListener replaces it.
	 */
	private static OkCancelDialogListener listener;

	public static void SetDialogListener(OkCancelDialogListener l) {
		listener = l;
	}

	public Custom_OkCancle_Dialog(Context context, String message) {
		this(context, message, context.getString(R.string.btnYes), context.getString(R.string.btnNo));
	}

	public Custom_OkCancle_Dialog(Context context, String message, String okText, String cancelText) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_okcancle_dialog);
		((TextView) findViewById(R.id.txtMessage)).setText(message);
		Button ok = (Button) findViewById(R.id.btnLeft);
		Button cancel = (Button) findViewById(R.id.btnRight);
		ok.setText(okText);
		cancel.setText(cancelText);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			if (v.getId() == R.id.btnLeft)
				listener.ok();
			else
				listener.cancel();
		}
		// This runs even when no listener is set, so both buttons always close the dialog.
		dismiss();
	}
}
