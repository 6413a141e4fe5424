/*
 * Static helpers for the password format rule, the microphone permission check and the app's
 * locale.
 */
package com.tutk.kalay;

import java.util.Locale;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;

public class Util {
	/**
	 * True only for a non-empty string of ASCII letters and digits with at least one of each: "a1"
	 * passes, "abc" and "a1!" fail, null gives false.
	 */
	public static boolean isMuxCharNum(String s) {
		return s != null && s.matches("(?=.*[A-Za-z])(?=.*[0-9])[A-Za-z0-9]+");
	}

	public static boolean isHasPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Reads the device-wide configuration, so the app's own override does not show here; context
	 * is unused.
	 */
	public static Locale getSystemLang(Context context) {
		return Resources.getSystem().getConfiguration().locale;
	}

	public static void updateLocalLang(Context context, Locale locale) {
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		// Changes the locale on this context's resources in place.
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
