// Stand-in for the camera SDK's snapshot callback.
package com.tutk.IOTC;

public interface CameraListener {
	void OnSnapshotComplete();
}
