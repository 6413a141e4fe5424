/*
 * Turns each incoming FCM data message into a local notification: it makes sure the notification
 * channel exists, picks the camera UID, alert text, event type and a time value out of the
 * payload, and hands them to TPNSManager. Event type 2000 goes to showNotification and every other
 * value, null included, to showNotificationCam.
 */
package com.melvirex.fcm;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tutk.kalay.push.TPNSManager;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    private Context appContext;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        appContext = this.getApplicationContext();
        TPNSManager.setNotificationChannel(appContext);

        // 推送发送端是否采用的是自定义负载（是否是data message格式的消息）
        if (remoteMessage != null && remoteMessage.getData().size() > 0)
        {
            String uid = null;
            String event_type = null;
            String alert = null;
            String msg = null;
            double etime = 0;
            // Keys are matched exactly; unknown keys are skipped and a missing key leaves its
            // variable null, or 0 for etime.
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                String key = entry.getKey();

                if ("uid".equals(key)) {
                    uid = entry.getValue();
                } else if ("alert".equals(key)) {
                    alert = entry.getValue();
                } else if ("event_type".equals(key)) {
                    event_type = entry.getValue();
                } else if ("MSG".equals(key)) {
                    msg = entry.getValue();
                } else if ("".equals(key)) {
                    // Double.valueOf throws NumberFormatException for a non-numeric value, which
                    // ends message handling before any notification is shown.
                    etime = Double.valueOf(entry.getValue());
                }
            }
            if ("2000".equals(event_type))
                TPNSManager.showNotification(appContext,uid,alert,event_type,etime);
            else
                TPNSManager.showNotificationCam(appContext,uid,alert,event_type,etime);
        }

        if (remoteMessage.getNotification() != null)
        {
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }
}
