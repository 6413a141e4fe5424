// Stand-in for the camera SDK's hardware-decoder video view: a Monitor that reports the decoded size.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

public class MediaCodecMonitor extends Monitor {
	public MediaCodecMonitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getVideoWidth() {
		Bitmap bmp = frame;
		return bmp == null ? 0 : bmp.getWidth();
	}

	public int getVideoHeight() {
		Bitmap bmp = frame;
		return bmp == null ? 0 : bmp.getHeight();
	}
}
