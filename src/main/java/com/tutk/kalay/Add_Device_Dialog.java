/*
 * A Dialog with no behaviour beyond the platform defaults.
 */
package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;

public class Add_Device_Dialog extends Dialog {
	public Add_Device_Dialog(Context context) {
		super(context);
	}
}
