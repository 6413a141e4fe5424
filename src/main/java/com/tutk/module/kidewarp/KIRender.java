/*
 * Forwards GLSurfaceView rendering callbacks, which arrive on the GL thread, to static native
 * methods on KIDewarp. Surface creation runs native setup and then an optional listener. Each size
 * change stores width and height for the getters before passing them to native code.
 */
package com.tutk.module.kidewarp;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class KIRender implements GLSurfaceView.Renderer {

    private OnSurfaceCreatedListener mOnSurfaceCreatedListener;
    /**
     * Zero until the first onSurfaceChanged call.
     */
    private int mWidth;
    private int mHeight;

    public int getViewWidth() {
        return mWidth;
    }

    public int getViewHeight() {
        return mHeight;
    }

    public void setOnSurfaceCreatedListener(OnSurfaceCreatedListener l) {
        mOnSurfaceCreatedListener = l;
    }

    public interface OnSurfaceCreatedListener {
        void onSurfaceCreated();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        KIDewarp.nativeOnSurfaceCreated();
        // The listener is called only after native setup has returned.
        if (mOnSurfaceCreatedListener != null) {
            mOnSurfaceCreatedListener.onSurfaceCreated();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
        KIDewarp.nativeOnSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        KIDewarp.nativeOnDrawFrame();
    }
}
