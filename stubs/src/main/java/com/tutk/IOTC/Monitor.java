// Stand-in for the camera SDK's video view: draws the latest frame of the attached camera channel.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;

public class Monitor extends SurfaceView implements IMonitor {
	int channel = -1;
	volatile Bitmap frame;
	private Camera camera;
	private MonitorClickListener clickListener;
	private MediaCodecListener codecListener;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private int background = Color.BLACK;
	private float zoom = 1, maxZoom = 1;
	private final ScaleGestureDetector scaler;

	public Monitor(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				zoom = Math.max(1, Math.min(maxZoom, zoom * d.getScaleFactor()));
				invalidate();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector d) {
				if (zoom == 1 && codecListener != null)
					codecListener.zoomSurface(1f);
			}
		});
	}

	void frame(Bitmap bmp) {
		boolean first = frame == null;
		frame = bmp;
		postInvalidate();
		if (first && codecListener != null)
			codecListener.monitorIsReady();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(background);
		Bitmap bmp = frame;
		if (bmp != null) {
			canvas.scale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
			canvas.drawBitmap(bmp, null, new Rect(0, 0, getWidth(), getHeight()), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaler.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP && !scaler.isInProgress() && clickListener != null)
			clickListener.OnClick();
		return true;
	}

	@Override
	public void attachCamera(Camera camera, int avChannel) {
		deattachCamera();
		this.camera = camera;
		channel = avChannel;
		camera.monitors.add(this);
	}

	@Override
	public void deattachCamera() {
		if (camera != null)
			camera.monitors.remove(this);
		camera = null;
		cleanFrameQueue();
	}

	@Override
	public void cleanFrameQueue() {
		frame = null;
		postInvalidate();
	}

	@Override
	public void SetOnMonitorClickListener(MonitorClickListener listener) {
		clickListener = listener;
	}

	@Override
	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public void enableDither(boolean dither) {
		paint.setDither(dither);
	}

	@Override
	public void setMonitorBackgroundColor(int color) {
		background = color;
		postInvalidate();
	}

	@Override
	public void setMediaCodecListener(MediaCodecListener listener) {
		codecListener = listener;
	}
}
