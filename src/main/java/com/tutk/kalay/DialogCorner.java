/*
 * Dialog built with a theme and a ready-made content view from the caller.
 */
package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class DialogCorner extends Dialog {
	public DialogCorner(Context context, View contentView, int themeResId) {
		super(context, themeResId);
		setContentView(contentView);
	}
}
