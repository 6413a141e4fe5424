/*
 * SQLite helper for device.db at schema version 1, holding a device table of camera settings and
 * snapshots plus a remove_list of UIDs. Every write method opens the writable database, runs one
 * statement and closes it again, so calls are independent and need no setup. The update methods
 * share one private helper and one ContentValues builder for the common columns.
 */
package com.tutk.kalay;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class DatabaseManager extends SQLiteOpenHelper {
	public static int n_mainActivity_Status = 0;

	public DatabaseManager(Context context) {
		super(context, "device.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Columns past the base set have defaults, so rows inserted without them get 0, except
		// notification_mode, which starts at 1.
		db.execSQL("CREATE TABLE IF NOT EXISTS device (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_nickname TEXT, dev_uid TEXT, dev_name TEXT,"
				+ " dev_pwd TEXT, view_acc TEXT, view_pwd TEXT, event_notification INTEGER, camera_channel INTEGER, snapshot BLOB,"
				+ " ask_format_sdcard INTEGER DEFAULT 0, audioformat INTEGER DEFAULT 0, dev_type INTEGER DEFAULT 0,"
				+ " debug_mode INTEGER DEFAULT 0, notification_mode INTEGER DEFAULT 1)");
		db.execSQL("CREATE TABLE IF NOT EXISTS remove_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_uid TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public long addDevice(String nickname, String uid, String devName, String devPwd, String viewAcc, String viewPwd,
			int eventNotification, int channel, int devType) {
		// dev_type is the only column added beyond the shared builder; audioformat, debug_mode and
		// notification_mode take their table defaults.
		ContentValues v = device(uid, nickname, devName, devPwd, viewAcc, viewPwd, eventNotification, channel);
		v.put("dev_type", devType);
		SQLiteDatabase db = getWritableDatabase();
		// insert returns the new _id, or -1 if the row could not be written.
		long id = db.insert("device", null, v);
		db.close();
		return id;
	}

	public void updateDeviceInfoByDBID(long dbid, String uid, String nickname, String devName, String devPwd, String viewAcc,
			String viewPwd, int eventNotification, int channel) {
		// Rewrites the eight shared columns of the row with this _id, including dev_uid, and
		// leaves dev_type, the modes and the snapshot untouched.
		update(device(uid, nickname, devName, devPwd, viewAcc, viewPwd, eventNotification, channel), "_id = ?", String.valueOf(dbid));
	}

	private static ContentValues device(String uid, String nickname, String devName, String devPwd, String viewAcc, String viewPwd,
			int eventNotification, int channel) {
		ContentValues v = new ContentValues();
		v.put("dev_uid", uid);
		v.put("dev_nickname", nickname);
		v.put("dev_name", devName);
		v.put("dev_pwd", devPwd);
		v.put("view_acc", viewAcc);
		v.put("view_pwd", viewPwd);
		v.put("event_notification", eventNotification);
		v.put("camera_channel", channel);
		return v;
	}

	public void updateDeviceAudioFormat(String uid, int audioFormat) {
		ContentValues v = new ContentValues();
		v.put("audioformat", audioFormat);
		// The update matches by UID, so every row with that UID changes; SQLite's default '=' on
		// TEXT compares case-sensitively.
		update(v, "dev_uid = ?", uid);
	}

	public void updateDeviceLocalPW(String uid, String viewPassword) {
		ContentValues v = new ContentValues();
		v.put("view_pwd", viewPassword);
		update(v, "dev_uid = ?", uid);
	}

	public void updateDeviceModeByDBID(long dbid, String uid, int debugMode, int notificationMode) {
		ContentValues v = new ContentValues();
		v.put("debug_mode", debugMode);
		v.put("notification_mode", notificationMode);
		// Both the _id and the UID must match, so a stale UID leaves the row unchanged.
		update(v, "_id = ? AND dev_uid = ?", String.valueOf(dbid), uid);
	}

	public void removeDeviceByUID(String uid) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("device", "dev_uid = ?", new String[] { uid });
		db.close();
	}

	public void delete_remove_list(String uid) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("remove_list", "dev_uid = ?", new String[] { uid });
		db.close();
	}

	private void update(ContentValues v, String where, String... args) {
		SQLiteDatabase db = getWritableDatabase();
		db.update("device", v, where, args);
		db.close();
	}

	public static Bitmap getBitmapFromByteArray(byte[] data) {
		// Null or empty input returns null without decoding; bytes that BitmapFactory cannot
		// decode also give null.
		return data == null || data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
