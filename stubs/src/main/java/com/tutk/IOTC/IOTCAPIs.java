// Stand-in for the camera SDK's connection module: session facts of the simulated cameras.
package com.tutk.IOTC;

public class IOTCAPIs {
	public static int IOTC_Setup_Session_Alive_Timeout(int seconds) {
		return 0;
	}

	public static int IOTC_WakeUp_Setup_Auto_WakeUp(int enable) {
		return 0;
	}

	public static int IOTC_Session_Check(int sid, St_SInfo info) {
		for (Camera c : Camera.sessions) {
			SimCamera s = c.sim;
			if (s != null && c.getMSID() == sid) {
				info.Mode = (byte) (s.ip != null ? 2 : 0);
				info.NatType = (byte) (s.ip != null ? 0 : 3);
				return 0;
			}
		}
		return -14;
	}

	public static int IOTC_Get_Nat_Type() {
		return 3;
	}
}
