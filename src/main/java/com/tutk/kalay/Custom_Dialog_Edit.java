package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class Custom_Dialog_Edit extends Dialog implements View.OnClickListener {
	public interface On_button_click_listener {
		void right_click();
		void left_click();
	}

	private On_button_click_listener listener;

	public Custom_Dialog_Edit(Context context, String message, String leftText, String rightText, boolean edit) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_okcancle_dialog);
		((TextView) findViewById(R.id.txtMessage)).setText(message);
		Button left = (Button) findViewById(R.id.btnLeft);
		Button right = (Button) findViewById(R.id.btnRight);
		left.setText(leftText);
		right.setText(rightText);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
	}

	public void setOn_button_click_Listener(On_button_click_listener l) {
		listener = l;
	}

	@Override
	public void onClick(View v) {
		if (listener == null)
			return;
		if (v.getId() == R.id.btnRight)
			listener.right_click();
		else
			listener.left_click();
	}
}
