// Stand-in for the camera SDK's decoder-view callback.
package com.tutk.IOTC;

public interface MediaCodecListener {
	void Unavailable();
	void monitorIsReady();
	void zoomSurface(float scale);
}
