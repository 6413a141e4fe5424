// Stand-in for the camera SDK's session facts: Mode 0 P2P, 1 relay, 2 LAN.
package com.tutk.IOTC;

public class St_SInfo {
	public byte Mode, NatType;
}
