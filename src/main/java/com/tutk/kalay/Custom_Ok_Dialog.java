/*
 * Title-less window that shows a message, an optional heading and one button that only dismisses
 * the dialog.
 */
package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class Custom_Ok_Dialog extends Dialog {
	public Custom_Ok_Dialog(Context context, String message, String buttonText) {
		// The null title hides the heading view.
		this(context, null, message, buttonText);
	}

	public Custom_Ok_Dialog(Context context, String title, String message, String buttonText) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_ok_dialog);
		TextView titleText = (TextView) findViewById(R.id.txtTitle);
		titleText.setText(title);
		// A null title hides the heading with GONE, so it takes no space; an empty string leaves
		// it visible but blank.
		titleText.setVisibility(title == null ? View.GONE : View.VISIBLE);
		((TextView) findViewById(R.id.txtMessage)).setText(message);
		Button btn = (Button) findViewById(R.id.btnSingle);
		btn.setText(buttonText);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
