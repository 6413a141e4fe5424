/*
 * Shows one button per device type. A tap dismisses the dialog and passes that button's index in
 * TYPE_BUTTONS to the listener as the type. Closing the dialog any other way calls nothing.
 */
package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/** Offers the device types of the main screen's cards and hands the chosen one back; closing it chooses none. */
public class SelectDeviceTypeDialog extends Dialog implements View.OnClickListener {
	public interface OnTypeSelectedListener {
		void onTypeSelected(int type);
	}

	// Index = device type: 0 IP camera, 1 doorphone, 2 DVR, 3 fisheye.
	private static final int[] TYPE_BUTTONS = { R.id.btnTypeIPCam, R.id.btnTypeDoorphone, R.id.btnTypeDVR, R.id.btnTypeFisheye };

	private final OnTypeSelectedListener listener;

	public SelectDeviceTypeDialog(Context context, OnTypeSelectedListener listener) {
		super(context);
		this.listener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_device_type_dialog);
		// All type buttons share this dialog as their click handler.
		for (int id : TYPE_BUTTONS)
			findViewById(id).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dismissed first, so the dialog is already closing when the listener runs.
		dismiss();
		// The matching id's index is the reported type; an id not in the table reports nothing.
		for (int type = 0; type < TYPE_BUTTONS.length; type++)
			if (TYPE_BUTTONS[type] == v.getId())
				listener.onTypeSelected(type);
	}
}
