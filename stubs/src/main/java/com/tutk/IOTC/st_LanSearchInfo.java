// Stand-in for the camera SDK's LAN search result: one camera found on the local network.
package com.tutk.IOTC;

public class st_LanSearchInfo {
	public byte[] UID, IP;
	public int port;

	st_LanSearchInfo(String uid, String ip, int port) {
		UID = uid.getBytes();
		IP = ip.getBytes();
		this.port = port;
	}
}
