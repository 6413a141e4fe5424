// Stand-in for Firebase's instance id: makes one token on this machine and keeps it in a file in the temp directory.
package com.google.firebase.iid;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private static String token;

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	/**
	 * Never null here, unlike Firebase's getToken, which gives null while no token exists yet.
	 */
	public synchronized String getToken() {
		if (token == null) {
			File file = new File(System.getProperty("java.io.tmpdir"), "fcm-stand-in-token");
			try {
				if (file.exists()) token = new String(Files.readAllBytes(file.toPath()), "UTF-8").trim();
				if (token == null || token.isEmpty()) {
					token = UUID.randomUUID().toString();
					Files.write(file.toPath(), token.getBytes("UTF-8"));
				}
			} catch (IOException e) {
				if (token == null) token = UUID.randomUUID().toString();
			}
		}
		return token;
	}
}
