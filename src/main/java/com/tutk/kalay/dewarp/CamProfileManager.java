/*
 * Saves and loads a lens profile for each device and frame size in its own private preferences
 * file. The file is named from the device id and the resolution, so a profile computed once for a
 * given size can be read back later.
 */
package com.tutk.kalay.dewarp;

import android.content.Context;
import android.content.SharedPreferences;

import com.tutk.module.kidewarp.CamProfile;

public class CamProfileManager {

	public static CamProfile getProfile(Context context, String devId, int width, int height){
		SharedPreferences prefs = context.getSharedPreferences(devId+"_"+width+"x"+height, Context.MODE_PRIVATE);
		// saveProfile sets the "available" flag, so a file that was never saved gives null rather
		// than an all-zero profile. For example, device "A" at 1280x720 uses the file
		// "A_1280x720".
		if(prefs.getBoolean("available", false)){
			CamProfile profile = new CamProfile();
			profile.VisualAngle = prefs.getFloat("VisualAngle", 0);
			profile.CutOff = prefs.getFloat("CutOff", 0);
			profile.RSPH = prefs.getFloat("RSPH", 0);
			profile.Radius = prefs.getInt("Radius", 0);
			profile.X0 = prefs.getInt("X0", 0);
			profile.Y0 = prefs.getInt("Y0", 0);
			return profile;
		}else{
			return null;
		}
	}
	
	public static void saveProfile(Context context, String devId, int width, int height, CamProfile profile){
		context.getSharedPreferences(devId+"_"+width+"x"+height, Context.MODE_PRIVATE).edit().putBoolean("available", true)
				.putFloat("VisualAngle", profile.VisualAngle).putFloat("CutOff", profile.CutOff).putFloat("RSPH", profile.RSPH)
				.putInt("Radius", profile.Radius).putInt("X0", profile.X0).putInt("Y0", profile.Y0).apply();
	}
}
