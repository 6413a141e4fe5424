// Stand-in for the camera SDK's video-view tap callback.
package com.tutk.IOTC;

public interface MonitorClickListener {
	void OnClick();
}
