// Stand-in for Firebase's messaging service: a plain Service whose message callbacks the app overrides.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	public void onMessageReceived(RemoteMessage message) {
	}

	public void onDeletedMessages() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
