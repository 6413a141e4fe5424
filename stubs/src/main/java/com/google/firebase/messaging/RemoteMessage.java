// Stand-in for Firebase's push message: carries the data map it was given and no notification part.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
	private final Map<String, String> data;

	public RemoteMessage(Map<String, String> data) {
		this.data = data;
	}

	public Map<String, String> getData() {
		return data;
	}

	/**
	 * Always null here; Firebase returns any notification part.
	 */
	public Notification getNotification() {
		return null;
	}

	public static class Notification {
	}
}
