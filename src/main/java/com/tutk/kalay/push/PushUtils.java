/*
 * Obtains a Firebase Cloud Messaging token when Google Play services are available and reports the
 * outcome through a broadcast. startPush only logs and hands off to fetchFcmToken, which checks
 * availability with checkPlayServices, then on a new thread reads the token, passes it to
 * GoogleFcmPush and broadcasts success or failure under GET_TOKEN_ACTION. Without Play services a
 * toast is shown and no broadcast is sent.
 */
package com.tutk.kalay.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.melvirex.fcm.GoogleFcmPush;

public class PushUtils {
    public static final String TAG = PushUtils.class.getSimpleName();
    public static boolean isPushOver=false;
    public static void startPush(String UID, Context context) {
        Log.i("google","startGoogleFcmPush");
        fetchFcmToken(context);
    }

    //----------------- FCM ----------------------
    private static void fetchFcmToken(final Context context) {
        final Intent intent = new Intent(Constant.GET_TOKEN_ACTION);
        if (checkPlayServices(context)) {
            // The token read, the registration and the broadcast all run on this thread, so
            // callers learn the result only by listening for GET_TOKEN_ACTION, not from startPush
            // returning.
            Thread thread=new Thread() {
                @Override
                public void run() {
                    super.run();
                        String token = FirebaseInstanceId.getInstance().getToken();
                        Log.i("google", "google Fcm Token = " + token);
                        // A null or empty token skips registration; both outcomes carry
                        // PUSH_TYPE_FCM, and the PUSH_TOKEN extra holds PUSH_TOKEN_SUCCESS or
                        // PUSH_TOKEN_FAILD.
                        if (!TextUtils.isEmpty(token)) {
                            GoogleFcmPush.GOOGLE_TOKEN = token;
                            GoogleFcmPush.mStartGoogle=true;
                            GoogleFcmPush.register(context);
                            GoogleFcmPush.syncMapping(context);
                            intent.putExtra(Constant.PUSH_TYPE,Constant.PUSH_TYPE_FCM);
                            intent.putExtra(Constant.PUSH_TOKEN,Constant.PUSH_TOKEN_SUCCESS);
                            context.sendBroadcast(intent);
                        }else{
                            intent.putExtra(Constant.PUSH_TYPE,Constant.PUSH_TYPE_FCM);
                            intent.putExtra(Constant.PUSH_TOKEN,Constant.PUSH_TOKEN_FAILD);
                            context.sendBroadcast(intent);
                        }
                }
            };
            thread.start();
        }else{
            Toast.makeText(context, "手机不支持Google服务", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Any result code other than ConnectionResult.SUCCESS, such as the service being missing or
     * needing an update, yields false.
     */
    public static boolean checkPlayServices(Context context) {
        final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        Log.i(TAG, "google server resultCode:" + resultCode);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        return false;
    }
    public static final String COUNTRY = "countryCode";
    public static final String LOCATIONS = "locations";
    public static final String DEFAULT = "-10000";
    public static final String CHINA = "CN";
    public static final String USA = "US";
}
