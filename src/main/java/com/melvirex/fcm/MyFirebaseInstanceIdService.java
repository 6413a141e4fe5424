/*
 * On every token refresh, stores a non-empty FCM token in GoogleFcmPush.GOOGLE_TOKEN and
 * re-registers the client through GoogleFcmPush.register; TextUtils.isEmpty drops both null and
 * empty tokens, so register is never called without one.
 */
package com.melvirex.fcm;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private final String TAG = MyFirebaseInstanceIdService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        // 获取FirebaseInstanceID注册返回的Token
        String token = FirebaseInstanceId.getInstance().getToken();
        handleToken(token);
    }

    private void handleToken(String token) {
        if (!TextUtils.isEmpty(token)) {
            GoogleFcmPush.GOOGLE_TOKEN = token;
            GoogleFcmPush.register(this);
        }
    }
}
