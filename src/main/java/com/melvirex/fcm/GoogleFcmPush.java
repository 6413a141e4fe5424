/*
 * Sends the app's push-server commands as query strings appended to TPNSManager.URL, each carrying
 * os=android, GOOGLE_APPID and the device UDID from TPNSManager.getUDID. The static fields are
 * shared state: MyFirebaseInstanceIdService stores the token in GOOGLE_TOKEN and then calls
 * register, while mapping and unmapping add or drop one camera UID. syncMapping sends the UIDs of
 * every local device whose notification_mode is 1, and unmappingAll sends the same command with an
 * empty list. Each method only builds the string and hands it to a new TPNSTask.
 */
package com.melvirex.fcm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.tutk.kalay.DatabaseManager;
import com.tutk.kalay.push.TPNSManager;
import com.tutk.kalay.push.TPNSTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds push-server query strings and passes each to TPNSTask with the TPNSManager.TPNS_TYPE_
 * code of its command: REGISTER client, MAPPING mapping, UNMAPPING rm_mapping, SYNCMAPPING mapsync.
 */
public class GoogleFcmPush {
	private static final String TAG = GoogleFcmPush.class.getSimpleName();

	public static boolean mStartGoogle = false;
	public static String GOOGLE_APPID = "YOUR_GOOGLE_APPID";
	/**
	 * Read as-is by register; StringBuilder.append writes the text null while it is unset, so the
	 * token service assigns it before calling register.
	 */
	public static String GOOGLE_TOKEN = null;

	static public void register(Context context) {
		StringBuilder builder = new StringBuilder();
		builder.append(TPNSManager.URL)
				.append("cmd=client")
				.append("&os=android")
				.append("&appid=").append(GOOGLE_APPID)
				.append("&udid=").append(TPNSManager.getUDID(context))
				.append("&lang=").append(TPNSManager.getLanguage())
				.append("&token=").append(GOOGLE_TOKEN)
				.append("&dev=").append(0);

		new TPNSTask(context, TPNSManager.TPNS_TYPE_REGISTER).execute(builder.toString());
	}

	/**
	 * Besides the URL, uid is passed as a second execute argument, so TPNSTask receives the camera
	 * it concerns; unmapping does the same.
	 */
	static public void mapping(Context context, String uid) {
		StringBuilder builder = new StringBuilder();
		builder.append(TPNSManager.URL)
				.append("cmd=mapping")
				.append("&os=android")
				.append("&appid=").append(GOOGLE_APPID)
				.append("&udid=").append(TPNSManager.getUDID(context))
				.append("&uid=").append(uid)
				.append("&interval=").append(0);
		new TPNSTask(context, TPNSManager.TPNS_TYPE_MAPPING).execute(builder.toString(), uid);
	}

	static public void unmapping(Context context, String uid) {
		StringBuilder builder = new StringBuilder();
		builder.append(TPNSManager.URL)
				.append("cmd=rm_mapping")
				.append("&os=android")
				.append("&appid=").append(GOOGLE_APPID)
				.append("&udid=").append(TPNSManager.getUDID(context))
				.append("&uid=").append(uid)
				.append("&interval=").append(0);
		new TPNSTask(context, TPNSManager.TPNS_TYPE_UNMAPPING).execute(builder.toString(), uid);
	}

	static public void syncMapping(Context context) {
		try {
			JSONArray array = new JSONArray();
			SQLiteDatabase db = new DatabaseManager(context).getReadableDatabase();
			// Only rows whose notification_mode equals 1 are sent; devices with any other mode are
			// left out of the sync.
			Cursor cursor = db.query("device", new String[] {"dev_uid"}, "notification_mode = ?", new String[] {"1"}, null, null, null);
			// Example: rows with UIDs A and B give [{"uid":"A"},{"uid":"B"}]; no matching rows
			// give an empty array.
			while (cursor.moveToNext())
				array.put(new JSONObject().put("uid", cursor.getString(0)));
			cursor.close();
			db.close();

			// NO_WRAP keeps the encoded text on one line so no line break lands inside the query
			// string.
			String sync = Base64.encodeToString(array.toString().getBytes(), Base64.NO_WRAP);

			StringBuilder builder = new StringBuilder();
			builder.append(TPNSManager.URL)
					.append("cmd=mapsync")
					.append("&os=android")
					.append("&appid=").append(GOOGLE_APPID)
					.append("&udid=").append(TPNSManager.getUDID(context))
					.append("&map=").append(sync);
			new TPNSTask(context, TPNSManager.TPNS_TYPE_SYNCMAPPING).execute(builder.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	static public void unmappingAll(Context context) {
		JSONArray array = new JSONArray();
		// An empty JSONArray encoded the same way as in syncMapping, so the server gets a mapsync
		// with no UIDs; unlike syncMapping this request also carries interval=0.
		String sync = Base64.encodeToString(array.toString().getBytes(), Base64.NO_WRAP);
		StringBuilder builder = new StringBuilder();
		builder.append(TPNSManager.URL)
				.append("cmd=mapsync")
				.append("&os=android")
				.append("&appid=").append(GOOGLE_APPID)
				.append("&udid=").append(TPNSManager.getUDID(context))
				.append("&map=").append(sync)
				.append("&interval=").append(0);
		new TPNSTask(context, TPNSManager.TPNS_TYPE_SYNCMAPPING).execute(builder.toString());
	}
}
