/*
 * Builds and persists a push identifier, posts local notifications for push events, registers the
 * Android O notification channel, and looks up rows in the app's device table. getUDID caches its
 * result in PUSH_UDID and in the push_setting preferences, so generation happens once until that
 * key is cleared. The three show methods share recentIds to drop a repeated event token, post
 * under notification id 1 so a newer alert replaces an older one, and consult
 * NewMultiViewActivity.CameraList to quiet or suppress alerts for a camera in live view. On
 * Android O and later setNotificationChannel must run before showNotification or
 * showNotificationCam, whose builders target PUSH_CHANNEL_ID.
 */
package com.tutk.kalay.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tutk.kalay.DatabaseManager;
import com.tutk.kalay.Debug_Log;
import com.tutk.kalay.NewMultiViewActivity;
import com.tutk.kalay.R;
import com.tutk.kalay.camera.MyCamera;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class TPNSManager {
	/**
	 * Preference file that stores the generated identifier under the key device_imei.
	 */
	public static final String PUSH_PRE_NAME = "push_setting";
	public static String PUSH_UDID = null;

    public static final String FOREIGN_PUSH_NEO = "http://www.push-neo.example:80/apns/apns.php?";
	public static final String FOREIGN_PUSH = "https://push-global.example:7380/tpns?";
	public static final String CHINA_PUSH = "https://push-china.example:7380/apns/apns.php?";
	public static final String BJ_PUSH_URL ="http://push-cn.example:7379/tpns?";
	public static String[] FOREIGN_PUSH_URL = new String[]{FOREIGN_PUSH, FOREIGN_PUSH_NEO};
	/**
	 * Starts as FOREIGN_PUSH; being public and non-final, it can be reassigned at run time, for
	 * example to an entry of FOREIGN_PUSH_URL.
	 */
	public static String URL = FOREIGN_PUSH;
	
	public static final int TPNS_TYPE_REGISTER = 0;
	public static final int TPNS_TYPE_MAPPING = 1;
	public static final int TPNS_TYPE_UNMAPPING = 2;
	public static final int TPNS_TYPE_SYNCMAPPING = 3;

	/**
	 * Formats the hardware address of the interface that owns the first non-loopback IPv4 address
	 * as uppercase colon-separated hex pairs, e.g. bytes 0x0A and 0xF3 give 0A:F3. When no such
	 * address or no hardware address exists, the resulting exception is swallowed and null is
	 * returned, which getUDID replaces with a timestamp.
	 */
	private static String getMacAddress(){
		String macSerial = null;
		try {
			NetworkInterface ne=NetworkInterface.getByInetAddress(getLocalInetAddress());
			byte[] macs=ne.getHardwareAddress();
			StringBuffer sb =new StringBuffer("");
			for(int i=0; i<macs.length; i++){
				if(i!=0){
					sb.append(":");
				}
				//字节转换为整数
				int temp=macs[i]& 0xff;
				// Masking keeps the byte unsigned, so (byte)0xF3, which is -13, becomes 243 and
				// prints as f3; a one-digit result such as 5 is padded to 05 below.
				String str=Integer.toHexString(temp);
				if(str.length()==1){
					sb.append("0"+str);
				}else{
					sb.append(str);
				}
			}
			macSerial= sb.toString().toUpperCase();
		} catch (Exception ex) {
		}
		return macSerial;
	}


	/**
	 * Walks the interfaces in enumeration order and returns the first address that is not loopback
	 * and whose text has no colon, which excludes IPv6; null when none qualifies or enumeration
	 * fails.
	 */
	private static InetAddress getLocalInetAddress(){
		InetAddress ip=null;
			try{
				Enumeration<NetworkInterface> en_netInterface=NetworkInterface.getNetworkInterfaces();
				while(en_netInterface.hasMoreElements()){
					NetworkInterface ni=en_netInterface.nextElement();
					Enumeration<InetAddress> en_ip=ni.getInetAddresses();
					while(en_ip.hasMoreElements()){
						ip=en_ip.nextElement();
						//取第一个非回环的IPv4地址
						if(!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":")==-1)
							break;
						else
							ip=null;
					}
					// ip is reset to null after each rejected address, so a non-null value here
					// means the inner loop broke on a match and the outer scan can stop.
					if(ip!=null){
						break;
					}
				}
			}catch(SocketException ex){
				ex.printStackTrace();
			}
			return ip;
	}


	/**
	 * Returns the cached identifier, else the stored one, else builds "AN" + first six characters
	 * of a colon-free MAC or timestamp + the digits after the fourth of a number or serial + the
	 * remaining MAC characters + that number's first four digits. Android P and later use a random
	 * number and getMacAddress; earlier versions prefer the hardware serial and the Wi-Fi MAC.
	 */
	public static String getUDID(Context context) {
		if (PUSH_UDID == null) {
			SharedPreferences settings = context.getSharedPreferences(PUSH_PRE_NAME, Context.MODE_PRIVATE);
			PUSH_UDID = settings.getString("device_imei", null);
			if (PUSH_UDID == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				int size=8;
				int result8ImeiNum=0;
				// Each term (int)(random * 10^i + 1) lies in 1..10^i, so the sum over i = 0..7 is
				// between 8 and 11111111; the first term is always 1.
				for (int i = 0; i < size; i++) {
					result8ImeiNum += (int) (Math.random() * Math.pow(10, i) + 1);
				}
				// Sums below 10000000 gain 10000000, so the value always has eight digits and both
				// substrings below stay in range; e.g. 4321765 becomes 14321765, split into 1432
				// and 1765.
				result8ImeiNum = result8ImeiNum < 10000000 ? result8ImeiNum + 10000000 : result8ImeiNum;
				String device_imei_8num = String.valueOf(result8ImeiNum);
				String device_macaddress = getMacAddress();
				if (device_macaddress == null || device_macaddress.equals("")) {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
					Date curDate = new Date(System.currentTimeMillis());//获取当前时间
					device_macaddress = formatter.format(curDate);
				}



				String part14_8 = device_imei_8num.substring(0, 4);
				String part14_6 = device_imei_8num.substring(4, 8);

				// Example: MAC 0A:1B:2C:3D:4E:5F with number 14321765 gives
				// AN0A1B2C17653D4E5F1432, 22 characters; a timestamp fallback leaves 14 digits,
				// also enough for the six-character split.
				device_macaddress = device_macaddress.replace(":","");
				String part56_context_8 = device_macaddress.substring(0, 6);
				String part56_mac_6 = device_macaddress.substring(6);

				PUSH_UDID = "AN" + part56_context_8 + part14_6 + part56_mac_6 + part14_8;

				SharedPreferences.Editor editor = settings.edit();
				editor.putString("device_imei",PUSH_UDID).apply();
				Log.i("google","PUSH_UDID："+PUSH_UDID);
				editor.putString("device_imei",PUSH_UDID).apply();
				return PUSH_UDID;
			}
			// Only runs before Android P, since the P branch has already returned; Build.getSerial
			// needs READ_PHONE_STATE on O and later.
			if (PUSH_UDID == null) {
				String device_imei = null;
				String device_macaddress = null;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					try {
						device_imei = Build.getSerial();
					} catch (SecurityException e) {
						// Without READ_PHONE_STATE the serial stays missing.
					}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					device_imei = Build.SERIAL;
				}
				if (device_imei == null || device_imei.equals("")) {

					int size=8;
					int result8ImeiNum=0;
					for (int i = 0; i < size; i++) {
						result8ImeiNum += (int) (Math.random() * Math.pow(10, i) + 1);
					}
					result8ImeiNum = result8ImeiNum < 10000000 ? result8ImeiNum + 10000000 : result8ImeiNum;
					device_imei = String.valueOf(result8ImeiNum);
				}
				device_macaddress = null;
				WifiManager localWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (localWifi != null){
					WifiInfo wi = localWifi.getConnectionInfo();
					if (wi != null)
						device_macaddress = wi.getMacAddress();
				}

				if (device_macaddress == null || device_macaddress.equals("")) {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
					Date curDate = new Date(System.currentTimeMillis());//获取当前时间
					device_macaddress = formatter.format(curDate);
				}

				// Unlike the P branch, the middle part keeps every character after the fourth, so
				// the identifier's length follows the serial's length.
				String part14_8 = device_imei.substring(0, 4);
				String part14_6 = device_imei.substring(4);

				device_macaddress = device_macaddress.replace(":","");
				String part56_context_8 = device_macaddress.substring(0, 6);
				String part56_mac_6 = device_macaddress.substring(6);

				PUSH_UDID = "AN" + part56_context_8 + part14_6 + part56_mac_6 + part14_8;

				SharedPreferences.Editor editor = settings.edit();
				// Storing it makes later calls, even after a restart, return this same value
				// instead of a new random one.
				editor.putString("device_imei",PUSH_UDID).apply();
			}
		}
		return PUSH_UDID;
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	public static String get_model() {
		// Only spaces are encoded, so "Model X 2" becomes "Model%20X%202".
		return Build.MODEL.replace(" ", "%20");
	}


	/**
	 * Event tokens seen by the three show methods. A token's first arrival is stored and shown; a
	 * second arrival removes it and is dropped, so a third would show again. The 5 is only an
	 * initial capacity, and remove(token) boxes the double and matches by Double.equals rather
	 * than by index.
	 */
	private static  final  ArrayList<Double> recentIds=new ArrayList<Double>(5);
	/**
	 * The channel string's first two characters are parsed as the live channel when it is longer
	 * than two characters, e.g. "03..." gives 3; otherwise 0 is used. A non-numeric prefix throws
	 * and is caught, so nothing is posted.
	 */
	public static void showNotificationDvr(Context context, String uid, String alert, String eType, String channel, double token) {
		if(recentIds.contains(token)){
			recentIds.remove(token);
			return;
		}
		recentIds.add(token);
		try {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Bundle notify_bundle = new Bundle();  
			notify_bundle.putString("dev_uid", uid);  
			notify_bundle.putString("event_type", eType);
			notify_bundle.putString("event", channel);

			Intent iMsg = new Intent(context, NewMultiViewActivity.class);
			iMsg.putExtras(notify_bundle);
			// FLAG_ACTIVITY_CLEAR_TOP-只重绘当前activity并使它置于顶层，其上的所有层将被清除
			// FLAG_ACTIVITY_SINGLE_TOP-只重绘当前activity并使它置于顶层，不影响上层
			iMsg.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// All three show methods build an intent for the same activity with request code 0, so
			// with FLAG_UPDATE_CURRENT they share one PendingIntent whose extras are replaced by
			// the latest event.
			PendingIntent mContentIntent = PendingIntent.getActivity(context, 0, iMsg, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification.Builder builder = new Notification.Builder(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder
						.setColor(0xFF2A3548)
						.setSmallIcon(R.drawable.ic_push_white_s)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
								R.drawable.ic_launcher_l));
			} else {
				builder
						.setSmallIcon(R.drawable.ic_launcher_s)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
								R.drawable.ic_launcher_l));
			}

			builder.setContentIntent(mContentIntent)
					.setTicker(alert)
					.setAutoCancel(true)
					.setContentTitle(context.getText(R.string.app_name))
					.setContentText(alert)
					.setFullScreenIntent(null, true);
			Notification notification = builder.build();
			// DEFAULT_ALL enables default sound, vibration and lights; the loop below narrows it
			// to vibration when this camera is already live on the same channel.
			notification.defaults = Notification.DEFAULT_ALL;
			
			int mInLiveChannel = 0;
			if (channel.length() > 2) {
				mInLiveChannel = Integer.valueOf(channel.substring(0, 2));
			}
			
			for (MyCamera camera : NewMultiViewActivity.CameraList) {
				Debug_Log.d("google", "uid = " + camera.mUID + " camera.bIsInLive = " + camera.bIsInLive);
				if (camera.mUID.equalsIgnoreCase(uid)) {
					if (camera.bIsInLive && camera.mInLiveChannel == mInLiveChannel) {
						notification.defaults = Notification.DEFAULT_VIBRATE;
					}
					break;
				}
			}
			
			Boolean foreground = isForeground(context);
			Log.d("push", "mIsForeground = " + foreground);
			
			// The foreground result above is only logged; the notification is posted regardless.
			manager.notify(1, notification);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static final String PUSH_CHANNEL_ID="PUSH_NOTIFY_ID";
	public static final String PUSH_CHANNEL_NAME="PUSH_NOTIFY_NAME";
	/**
	 * Filled lazily by getNotificationManager and used by setNotificationChannel and
	 * showNotificationCam; the other two show methods fetch the manager themselves.
	 */
	public static NotificationManager mManager=null;

	/**
	 * A camera with this uid in live view gets neither notification nor broadcast; otherwise, in
	 * the foreground a pushReceiver broadcast is sent and the notification is skipped only for
	 * event type 2000, and in the background only the notification is posted. The tone comes from
	 * the sound key of tone_shpreference.
	 */
	public static void showNotification(Context context, String uid, String alert, String eType,  double token) {
		if(recentIds.contains(token)){
			recentIds.remove(token);
			return;
		}
		recentIds.add(token);
		SharedPreferences shareRef = context.getSharedPreferences("tone_shpreference", Context.MODE_PRIVATE);  
    	String sound = shareRef.getString("sound", "");
		try {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Bundle notify_bundle = new Bundle();  
			notify_bundle.putString("dev_uid", uid);  
			notify_bundle.putString("event_type", eType);

			Intent iMsg = new Intent(context, NewMultiViewActivity.class);
			iMsg.putExtras(notify_bundle);
			// FLAG_ACTIVITY_CLEAR_TOP-只重绘当前activity并使它置于顶层，其上的所有层将被清除
			// FLAG_ACTIVITY_SINGLE_TOP-只重绘当前activity并使它置于顶层，不影响上层
			iMsg.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent mContentIntent = PendingIntent.getActivity(context, 0, iMsg, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification.Builder builder = new Notification.Builder(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// On O and later the notification joins PUSH_CHANNEL_ID, which
				// setNotificationChannel must already have created for it to appear.
				builder.setChannelId(PUSH_CHANNEL_ID);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder
						.setColor(0xFF2A3548)
						.setSmallIcon(R.drawable.ic_push_white_s)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
								R.drawable.ic_launcher_l));
			} else {
				builder
						.setSmallIcon(R.drawable.ic_launcher_s)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
								R.drawable.ic_launcher_l));
			}

			builder.setContentIntent(mContentIntent)
					.setTicker(alert)
					.setAutoCancel(true)
					.setContentTitle(context.getText(R.string.app_name))
					.setContentText(alert)
					.setFullScreenIntent(null, true);
			Notification notification = builder.build();
				
			// Four known file names map to raw resources; any other value, including the empty
			// default, falls back to dingling. On O and later the channel's sound setting takes
			// precedence over this field.
			if (sound.equalsIgnoreCase("dingling.mp3")) {  
				notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.dingling);
			} else if (sound.equalsIgnoreCase("ring01.mp3")) { 
				notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ring01);
			} else if (sound.equalsIgnoreCase("ring02.mp3")) { 
				notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ring02);
			} else if (sound.equalsIgnoreCase("ring03.wav")) { 
				notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ring03);
			} else {
				notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.dingling);
			}
				
			Boolean isInlive = false;
			for (MyCamera camera : NewMultiViewActivity.CameraList) {
				Debug_Log.d("google", "uid = " + camera.mUID + " camera.bIsInLive = " + camera.bIsInLive);
				if (camera.mUID.equalsIgnoreCase(uid)) {
					if (camera.bIsInLive) {
						isInlive = true;
					}
					break;
				}
			}
			Boolean foreground = isForeground(context);
			Debug_Log.d("google", "mIsForeground = " + foreground);
			if (foreground && eType.equals("2000")) {
				Debug_Log.d("google", "mIsForeground = " + foreground + " et =" +eType);
			} else if (isInlive) {
				Debug_Log.d("google", "isInlive = " + isInlive);
			} else {
				manager.notify(1, notification);
			}
			
			if (foreground && !isInlive) {
				Intent intent = new Intent("pushReceiver");
				// These keys are added after putExtras copied the bundle into iMsg, so only the
				// broadcast carries them.
				notify_bundle.putString("push_dev_uid", uid);
				notify_bundle.putString("push_dev_alert", alert);
				notify_bundle.putString("push_event_type", eType);
				notify_bundle.putString("push_sound", sound);
				intent.putExtras(notify_bundle);
				context.sendBroadcast(intent);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static NotificationManager getNotificationManager(Context context) {
		if (mManager == null) {
			mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return mManager;
	}

	/*
	 * 创建一个渠道，每一个渠道都可以设置是否需要震动，是否需要发出声音，手机屏幕是否需要悬浮通知等。
	 * PUSH_CHANNEL_ID  渠道名称，通过这个名称获取渠道
	 * canBypassDnd  是否绕过，请勿打扰模式
	 * enableLights  闪光
	 * setLockscreenVisibility 锁屏不显示通知
	 * setLightColor 闪关的灯光颜色
	 * canShowBadge 桌面launcher消息角标
	 * enableVibration  是否允许震动
	 * getAudioAttributes  获取系统通知响铃声音的配置
	 * getGroup 获取通知渠道组
	 * setBypassDnd 设置绕过，请勿打扰模式
	 * setVibrationPattern 设置震动频率
	 * shouldShowLights 是否会闪光
	 * */
	public static void setNotificationChannel(Context context){
		// Creating the channel again with the same id keeps the user's existing settings, so
		// repeated calls do not reset them. The pattern {100, 100, 200} waits 100 ms, vibrates 100
		// ms, then pauses 200 ms; VISIBILITY_SECRET keeps these alerts off the lock screen.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(PUSH_CHANNEL_ID, PUSH_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
			channel.canBypassDnd();
			channel.enableLights(true);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setLightColor(Color.RED);
			channel.canShowBadge();
			channel.enableVibration(true);
			channel.getAudioAttributes();
			channel.getGroup();
			channel.setBypassDnd(true);
			channel.setVibrationPattern(new long[]{100, 100, 200});
			channel.shouldShowLights();
			getNotificationManager(context).createNotificationChannel(channel);
		}
	}
	/**
	 * Binds PUSH_CHANNEL_ID through the builder constructor on O and later, titles the alert with
	 * the uid's first six characters, and gives a camera already in live view vibration only. A
	 * uid shorter than six characters throws and is caught, so nothing is posted.
	 */
	public static void showNotificationCam(Context context, String uid, String alert, String eType,  double token) {
		if(recentIds.contains(token)){
			recentIds.remove(token);
			return;
		}
		recentIds.add(token);
		try {
			Bundle notify_bundle = new Bundle();
			notify_bundle.putString("dev_uid", uid);
			notify_bundle.putString("event_type", eType);

			Intent iMsg = new Intent(context, NewMultiViewActivity.class);
			iMsg.putExtras(notify_bundle);
			// FLAG_ACTIVITY_CLEAR_TOP-只重绘当前activity并使它置于顶层，其上的所有层将被清除
			// FLAG_ACTIVITY_SINGLE_TOP-只重绘当前activity并使它置于顶层，不影响上层
			iMsg.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent mContentIntent = PendingIntent.getActivity(context, 0, iMsg, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification.Builder builder;
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
				builder = new Notification.Builder(context,PUSH_CHANNEL_ID);
			}else{
				builder = new Notification.Builder(context);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder
						.setColor(0xFF2A3548)
						.setSmallIcon(R.drawable.ic_push_white_s)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
								R.drawable.ic_launcher));
			} else {
				builder
						.setSmallIcon(R.drawable.ic_launcher_s)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
								R.drawable.ic_launcher));
			}
			// E.g. uid ABCDEF0123 gives the title ABCDEF.
			String title = uid.substring(0, 6);
			builder.setContentIntent(mContentIntent)
					.setTicker(alert)
					.setAutoCancel(true)
					.setContentTitle(title)
					.setContentText(alert)
					.setFullScreenIntent(null, true);
			Notification notification = builder.build();
			notification.defaults = Notification.DEFAULT_ALL;

			for (MyCamera camera : NewMultiViewActivity.CameraList) {
				Log.d("google", "uid = " + camera.mUID + " camera.bIsInLive = " + camera.bIsInLive);
				if (camera.mUID.equalsIgnoreCase(uid)) {
					if (camera.bIsInLive) {
						notification.defaults = Notification.DEFAULT_VIBRATE;
					}
					break;
				}
			}

			getNotificationManager(context).notify(1, notification);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * True when the top activity of the first task from getRunningTasks(1) belongs to this
	 * package. Returns false for a null context or when no task is reported.
	 */
	public static boolean isForeground(Context context) {
	    if (null != context) {
	        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
	        if (tasks.isEmpty()) {
	            return false;
	        }
	        ComponentName topActivity = tasks.get(0).topActivity;
	        if (!TextUtils.isEmpty(topActivity.getPackageName()) && topActivity.getPackageName().equals(context.getPackageName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Opens a fresh DatabaseManager and returns the dev_type of the first row whose dev_uid
	 * matches case-insensitively, or 0 when none matches; cursor and database are closed before
	 * returning.
	 */
	public static int getDevType(Context context, String uid) {
		int mDev_type = 0;
		DatabaseManager dbManager = new DatabaseManager(context);
		SQLiteDatabase sqLiteDatabase = dbManager.getReadableDatabase();
		// The LIMIT rides inside the orderBy argument, so only the first ten rows by _id are
		// scanned and a device stored beyond them reads as type 0.
		Cursor cursor = sqLiteDatabase.query("device", 
				new String[] {
				"_id",
				"dev_nickname",
				"dev_uid",
				"dev_name",
				"dev_pwd",
				"view_acc",
				"view_pwd",
				"event_notification",
				"camera_channel",
				"snapshot",
				"ask_format_sdcard",
				"audioformat",
				"dev_type",
				"debug_mode",
				"notification_mode"
				}, 
				null, null, null, null, "_id LIMIT 10");
		while(cursor.moveToNext()){
			// Indexes follow the projection order: 2 is dev_uid and 12 is dev_type.
			if(uid.equalsIgnoreCase(cursor.getString(2))){
				mDev_type = cursor.getInt(12);
				break;
			}
		}
		cursor.close();
		sqLiteDatabase.close();
		return mDev_type;
	}
	
	/**
	 * True when any of the first ten rows by _id has a dev_uid equal to uid ignoring case; the
	 * same LIMIT inside orderBy caps the scan.
	 */
	public static boolean isUIDExist(Context context, String uid) {
		boolean isExist = false;
		
		DatabaseManager dbManager = new DatabaseManager(context);
		SQLiteDatabase sqLiteDatabase = dbManager.getReadableDatabase();
		Cursor cursor = sqLiteDatabase.query("device", 
				new String[] {
				"_id",
				"dev_nickname",
				"dev_uid",
				"dev_name",
				"dev_pwd",
				"view_acc",
				"view_pwd",
				"event_notification",
				"camera_channel",
				"snapshot",
				"ask_format_sdcard"
				}, 
				null, null, null, null, "_id LIMIT 10");
		while(cursor.moveToNext()){
			if(cursor.getString(2).equalsIgnoreCase(uid)){
				isExist = true;
				break;
			}
		}
		cursor.close();
		sqLiteDatabase.close();
		
		return isExist;
	}
}
