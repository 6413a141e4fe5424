// Stand-in for the native fisheye dewarp renderer: keeps mode, scale, offset, profile and frame; draws only a clear.
package com.tutk.module.kidewarp;

import android.graphics.Bitmap;
import android.opengl.GLES20;

public class KIDewarp {
	public enum KIDewarpMode { KIDewarp_Orig, KIDewarp_Flat, KIDewarp_Pano, KIDewarp_Sphere }

	private static int mode = KIDewarpMode.KIDewarp_Sphere.ordinal();
	private static float scale = 1, offsetX, offsetY;
	private static CamProfile profile;
	private static Bitmap frame;

	public static synchronized void setMode(int m) {
		mode = m;
	}

	public static synchronized float setScale(float s) {
		scale = Math.max(1, Math.min(5, s));
		return scale;
	}

	public static synchronized float[] offsetFrame(float x, float y) {
		offsetX = x;
		offsetY = y;
		return new float[] { offsetX, offsetY };
	}

	public static void adjustCenter(Bitmap bitmap, CamProfile out) {
		out.X0 = bitmap.getWidth() / 2;
		out.Y0 = bitmap.getHeight() / 2;
		out.Radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2;
		out.VisualAngle = 180;
		out.CutOff = 0;
		out.RSPH = 1;
	}

	public static synchronized void setCamProfile(CamProfile p) {
		profile = p;
	}

	public static synchronized void updateFrame(Bitmap bitmap) {
		frame = bitmap;
	}

	public static void nativeOnSurfaceCreated() {
		GLES20.glClearColor(0, 0, 0, 1);
	}

	public static void nativeOnSurfaceChanged(int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	public static void nativeOnDrawFrame() {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}
}
