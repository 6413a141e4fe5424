/*
 * Names of preferences files and keys. The key suffixes record the stored type. DewarpView uses
 * the dewarp keys in a file named NAME_DEWARP plus the device id.
 */
package com.tutk.kalay.dewarp;

public class SharePrefNames {
	public  static final String NAME 			= "share_preference";
	
	// Device category
	public  static final String NAME_DEV_CATEGORY = "device_category";
	public  static final String KEY_FISH_EYE	  = "fish_eye_cam_boolean";
	public  static final String KEY_CODEC_SETTINGS = "codec_settings_boolean";
	
	// Dewarp
	public  static final String NAME_DEWARP     = "dewarp";
	public  static final String KEY_MODE        = "mode_int";
	public  static final String KEY_OFFSET_X    = "offset_x_float";
	public  static final String KEY_OFFSET_Y    = "offset_y_float";
	public  static final String KEY_SCALE	    = "scale_float";
	public  static final String KEY_ZOOM_MODE   = "is_zoom_mode_boolean";
}
