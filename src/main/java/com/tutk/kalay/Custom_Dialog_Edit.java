/*
 * Reuses the two-button message dialog's layout and labels but overrides its click handling with a
 * listener held per instance, so the parent's static listener is never called from here.
 */
package com.tutk.kalay;

import android.content.Context;
import android.view.View;

/** The two-button dialog with a listener of its own; the callers dismiss it. */
public class Custom_Dialog_Edit extends Custom_OkCancle_Dialog {
	public interface On_button_click_listener {
		void right_click();
		void left_click();
	}

	private On_button_click_listener listener;

	public Custom_Dialog_Edit(Context context, String message, String leftText, String rightText, boolean edit) {
		super(context, message, leftText, rightText);
	}

	public void setOn_button_click_Listener(On_button_click_listener l) {
		listener = l;
	}

	@Override
	public void onClick(View v) {
		// With no listener set, a click does nothing.
		if (listener == null)
			return;
		if (v.getId() == R.id.btnRight)
			listener.right_click();
		else
			listener.left_click();
	}
}
