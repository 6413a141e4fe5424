/*
 * One-button message dialog whose button dismisses the dialog and then reports the constructor's
 * type to a static listener shared by all instances.
 */
package com.tutk.kalay;

import android.content.Context;
import android.view.View;

public class Custom_OkPW_Dialog extends Custom_Ok_Dialog {
	public interface DialogListener {
		void clickyes(int type);
	}

	private static DialogListener listener;

	public static void registDialogListener(DialogListener l) {
		listener = l;
	}

	public Custom_OkPW_Dialog(Context context, String message, String okText) {
		this(context, message, okText, -10);
	}

	public Custom_OkPW_Dialog(Context context, String message, String okText, final int type) {
		super(context, message, okText);
		// This replaces the plain dismiss handler that the parent set on the same button; the
		// short constructor passes type -10.
		findViewById(R.id.btnSingle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null)
					listener.clickyes(type);
			}
		});
	}
}
