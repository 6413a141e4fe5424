// Stand-in for the camera SDK's session callback interface.
package com.tutk.IOTC;

import android.graphics.Bitmap;

public interface IRegisterIOTCListener {
	void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean isKeyFrame);
	void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int frameType, byte[] header, boolean isKeyFrame, int codecId);
	void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount);
	void receiveSessionInfo(Camera camera, int resultCode);
	void receiveChannelInfo(Camera camera, int avChannel, int resultCode);
	void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);
	void retStartChannel(Camera camera, int avChannel, int result);
	void retStartListen(Camera camera, int avChannel, Boolean result);
	void debugSessionInfo(Camera camera, int resultCode);
	void debugChannelInfo(Camera camera, int avChannel, int resultCode);
	void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int size, byte[] data);
}
