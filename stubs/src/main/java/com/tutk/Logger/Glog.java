// Stand-in for the camera SDK's logger: writes through android.util.Log.
package com.tutk.Logger;

import android.util.Log;

public class Glog {
	public static void I(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void E(String tag, String msg) {
		Log.e(tag, msg);
	}
}
