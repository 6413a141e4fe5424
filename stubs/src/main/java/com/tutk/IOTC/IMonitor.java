// Stand-in for the camera SDK's video-view interface.
package com.tutk.IOTC;

public interface IMonitor {
	void SetOnMonitorClickListener(MonitorClickListener listener);
	void setMaxZoom(float maxZoom);
	void enableDither(boolean dither);
	void attachCamera(Camera camera, int avChannel);
	void deattachCamera();
	void setMonitorBackgroundColor(int color);
	void setMediaCodecListener(MediaCodecListener listener);
	void cleanFrameQueue();
}
