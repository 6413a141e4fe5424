/*
 * Thin wrappers that pass tag and message unchanged to android.util.Log at info, debug and error
 * level.
 */
package com.tutk.kalay;

import android.util.Log;

public class Debug_Log {
	public static boolean isDebug = false;

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
