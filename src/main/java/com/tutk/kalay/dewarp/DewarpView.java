/*
 * Shows dewarped video frames in an OpenGL ES 3 view that draws only on request, and turns
 * gestures reported by GestureHelper into mode, offset and scale changes. Handlers on the UI
 * thread update the fields, queue the matching KIDewarp calls to the GL thread with queueEvent,
 * then call requestRender. A fling is animated by a scheduler task about every 33 ms. setBitmap
 * feeds each frame and loads or computes a lens profile whenever the frame size changes. setDevice
 * must run before restoreState or surface destruction, because both use its per-device preferences
 * file.
 */
package com.tutk.kalay.dewarp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.tutk.kalay.ThreadPoolProxy;
import com.tutk.module.kidewarp.CamProfile;
import com.tutk.module.kidewarp.KIDewarp;
import com.tutk.module.kidewarp.KIRender;

import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class DewarpView extends GLSurfaceView implements KIRender.OnSurfaceCreatedListener {

	private Context context;
	private String deviceId;
	/**
	 * The profile in use and the frame size it was loaded for; a frame of a different size makes
	 * setBitmap fetch a new profile.
	 */
	private CamProfile profile = null;
	private float profileWidth = 0;
	private float profileHeight = 0;
	/**
	 * Set when the renderer reports a new surface and cleared when the surface is destroyed;
	 * gestures, setMode and setBitmap do nothing while it is false.
	 */
	private boolean surfaceReady = false;
	/**
	 * Makes the next frame upload on the GL thread reapply mode, scale and offsets, so state
	 * restored or changed before the surface existed reaches KIDewarp.
	 */
	private boolean needsSync = false;
	private boolean surfaceCreated = false;

	private GestureHelper gestureHelper;
	private KIRender render;
	private SharedPreferences prefs;

	public DewarpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DewarpView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		Log.e("Toco","init---Dewarp---1");
		this.context = context;
		gestureHelper = new GestureHelper(mGestureListener);
		render = new KIRender();
		render.setOnSurfaceCreatedListener(this);
		setEGLContextClientVersion(3);
		setRenderer(render);
		// With RENDERMODE_WHEN_DIRTY a frame is drawn only after requestRender, which is why every
		// state change below ends with that call.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		Log.e("Toco","init---Dewarp---2");
		// Runs the profile computation in setBitmap off the calling thread.
		threadPool = new ThreadPoolProxy(2, 3, 10000);

		// Scheduler
		scheduler = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
			@Override
			public Thread newThread(@NonNull Runnable r) {
				Thread thread = new Thread(r);
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	/**
	 * Call before restoreState() or surfaceDestroyed(), which both read or write this preferences
	 * file.
	 */
	public void setDevice(String uid) {
		deviceId = uid;
		prefs = context.getSharedPreferences(SharePrefNames.NAME_DEWARP+deviceId,
				Context.MODE_PRIVATE);
	}

	public void restoreState() {
		// Mode is stored as an enum ordinal. The defaults are sphere mode, zero offsets, a scale
		// of 1 and zoom mode off. prefs is null until setDevice has run.
		mode = KIDewarp.KIDewarpMode.values()[prefs.getInt(SharePrefNames.KEY_MODE, KIDewarp.KIDewarpMode.KIDewarp_Sphere.ordinal())];
		offsetX = prefs.getFloat(SharePrefNames.KEY_OFFSET_X, 0);
		offsetY = prefs.getFloat(SharePrefNames.KEY_OFFSET_Y, 0);
		scale = prefs.getFloat(SharePrefNames.KEY_SCALE, 1);
		isZoomMode = prefs.getBoolean(SharePrefNames.KEY_ZOOM_MODE, false);
	}

	@Override
	public void onSurfaceCreated() {
		surfaceReady = true;
		needsSync = true;
		surfaceCreated = true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A view taken off the window is discarded (each layout change builds a new one), so its
		// threads end with it.
		scheduler.shutdown();
		threadPool.shutdown();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		surfaceReady = false;
		// Writes the same keys restoreState reads, so the next view for this device starts where
		// this one stopped.
		prefs.edit()
		.putInt(SharePrefNames.KEY_MODE, mode.ordinal())
				.putFloat(SharePrefNames.KEY_OFFSET_X, offsetX)
				.putFloat(SharePrefNames.KEY_OFFSET_Y, offsetY)
				.putFloat(SharePrefNames.KEY_SCALE, scale)
				.putBoolean(SharePrefNames.KEY_ZOOM_MODE, isZoomMode)
				.apply();
	}

	private ThreadPoolProxy threadPool = null;
	private ScheduledExecutorService scheduler = null;

	private TimerTask flingTask;
	// TimerTask.cancel() does not stop a task run by the scheduler, so its future is kept too
	private ScheduledFuture<?> flingFuture;
	/**
	 * 33 ms per tick gives about 30 updates a second; flingFrames counts those ticks down from 25.
	 */
	private final int FRAME_INTERVAL= 33;
	private int flingFrames=0;

	private boolean isZoomMode = false;
	private KIDewarp.KIDewarpMode mode = KIDewarp.KIDewarpMode.KIDewarp_Sphere;
	private float offsetX = 0;
	private float offsetY = 0;
	// Guards each read-modify-write of the offsets: the UI thread, the fling scheduler and the GL thread all update them.
	private final Object offsetLock = new Object();
	private float scale = 1;

	public KIDewarp.KIDewarpMode getMode() {
		return mode;
	}

	public void setScaleMax(boolean isFish) {
		// The scale a double tap zooms to: 5 for a fisheye lens, otherwise 1.8.
		if(isFish){
			scaleMax = 5;
		}else{
			scaleMax = 1.8f;
		}
		Log.e("Toco","setSCALE_MAX--SCALE_MAX---:"+scaleMax);
		 
	}

	private float scaleMax = 5;
	private SkwiGLViewListener skwiListener = null;

	public void setSkwiGLViewListener(SkwiGLViewListener listener) {
		skwiListener = listener;
	}

	public void setMode(final KIDewarp.KIDewarpMode mode) {
		// Calls made before the surface exists are dropped. Otherwise the scale resets to 1 and
		// the mode, scale and current offsets are sent again on the GL thread.
		if (surfaceReady) {
			this.mode = mode;
			Log.e("Toco","mGestureListener--KIDewarpMode---:"+this.mode);
			scale = 1.0f;
			queueEvent(new Runnable() {
				@Override
				public void run() {
					KIDewarp.setMode(DewarpView.this.mode.ordinal());
					KIDewarp.setScale(scale);
					KIDewarp.offsetFrame(offsetX, offsetY);
				}
			});
			requestRender();
		}
	}

	/**
	 * Bound to the thread that builds the view, and used to deliver taps that GestureHelper
	 * reports from its timer thread.
	 */
	private Handler handler = new Handler();

	private GestureHelper.GestureHelperListener mGestureListener = new GestureHelper.GestureHelperListener() {
		@Override
		public void onMove(float deltaX, float deltaY) {
			if (surfaceReady) {
				Log.e("Toco","mGestureListener--onMove---:");
				if (flingTask != null)
					flingTask.cancel();
				if (flingFuture != null)
					flingFuture.cancel(false);
				synchronized (offsetLock) {
					if (mode == KIDewarp.KIDewarpMode.KIDewarp_Sphere) {
						Log.e("Toco","mGestureListener--onMove---mMode == KIDewarp_Sphere:");
						// In sphere mode, dragging a full view width moves offsetX by 3, so 100 px
						// on a 1000 px view adds 0.3. Vertical moves shrink as scale grows, and
						// offsetY never goes below 0.
						offsetX += deltaX / render.getViewWidth() * 3;
						offsetY += deltaY / render.getViewHeight() * (2 / scale);
						if (offsetY < 0)
							offsetY = 0;
					} else if (mode == KIDewarp.KIDewarpMode.KIDewarp_Pano) {
						// In pano mode a full-width drag moves offsetX by 0.5; flat and original
						// modes ignore drags.
						offsetX += deltaX / render.getViewWidth() * 0.5f;
					} else if (mode == KIDewarp.KIDewarpMode.KIDewarp_Flat) {
					} else if (mode == KIDewarp.KIDewarpMode.KIDewarp_Orig) {
					}
				}

				queueEvent(new Runnable() {
					@Override
					public void run() {
						synchronized (offsetLock) {
							// When KIDewarp returns an array, its first two values replace the
							// offsets. The lock keeps a fling step from changing them between the
							// call and the write-back.
							float[] results = KIDewarp.offsetFrame(offsetX, offsetY);
							if (results != null) {
								offsetX = results[0];
								offsetY = results[1];
							}
						}
					}
				});
				requestRender();
			}
		}

		@Override
		public void onZoom(float ratio) {
			if (surfaceReady) {
				// Each pinch ratio multiplies the scale; the value that KIDewarp.setScale returns
				// on the GL thread then becomes the scale.
				scale *= ratio;
				Log.e("Toco","mGestureListener--onZoom---:");

				queueEvent(new Runnable() {
					@Override
					public void run() {
						scale = KIDewarp.setScale(scale);
					}
				});
				requestRender();
			}
		}

		@Override
		public void onFling(float velocityX, float velocityY) {
			if (flingTask != null)
				flingTask.cancel();
			if (flingFuture != null)
				flingFuture.cancel(false);
			// Each tick first decrements the count. With counts 24 to 9 the step is velocity/3 per
			// view height (sphere) or /20 (pano); with 8 to 4 it is /5 or /23; with 3 to 0 it is
			// /10 or /25. For example, velocityX 300 on a 600 px tall sphere view steps 0.167,
			// then 0.1, then 0.05.
			flingFrames = 25;
			flingTask = new TimerTask() {
				@Override
				public void run() {
					{
						if (flingFrames <= 0) {
							// Once the count is used up, later ticks do nothing until the next
							// move or fling cancels flingFuture or the scheduler shuts down.
							cancel();
						} else {
							flingFrames--;
							synchronized (offsetLock) {
								if (mode == KIDewarp.KIDewarpMode.KIDewarp_Sphere) {
									if (flingFrames <= 3) {
										offsetX += velocityX / 10
												/ render.getViewHeight();
									} else if (flingFrames <= 8 && flingFrames > 3) {
										offsetX += velocityX / 5
												/ render.getViewHeight();
									} else {
										offsetX += velocityX / 3
												/ render.getViewHeight();
									}
								} else if (mode == KIDewarp.KIDewarpMode.KIDewarp_Pano) {
									if (flingFrames <= 3) {
										offsetX += velocityX / 25
												/ render.getViewHeight();
									} else if (flingFrames <= 8 && flingFrames > 3) {
										offsetX += velocityX / 23
												/ render.getViewHeight();
									} else {
										offsetX += velocityX / 20
												/ render.getViewHeight();
									}
								}
							}

							queueEvent(new Runnable() {
								@Override
								public void run() {
									synchronized (offsetLock) {
										float[] results = KIDewarp.offsetFrame(
												offsetX, offsetY);
										if (results != null) {
											offsetX = results[0];
											offsetY = results[1];
										}
									}
									// Redraws only after the new offsets are in place, which is
									// why the request is made from inside the GL event.
									requestRender();
								}
							});
						}
					}
				}
			};
			flingFuture = scheduler.scheduleAtFixedRate(flingTask, 0, FRAME_INTERVAL,
					TimeUnit.MILLISECONDS);
		}

		@Override
		public void onClick() {
			if (surfaceReady) {
				if (skwiListener != null) {
					// GestureHelper reports single taps on its timer thread, so the listener is
					// called through the handler.
					handler.post(new Runnable() {
						@Override
						public void run() {
							skwiListener.OnClick();
						}
					});
				}
			}
		}

		@Override
		public void onDoubleClick() {
			if (surfaceReady) {
				// Double tap toggles between a scale of 0.1 and scaleMax.
				if(isZoomMode){
					isZoomMode = false;
					scale = 0.1f;
				}else{
					isZoomMode = true;
					scale = scaleMax;
				}
				Log.e("Toco", "SCALE_MAX:"+scaleMax+"----setSCALE_MAX--SCALE_MAX---:"+scale);
				Log.e("Toco","mGestureListener--onDoubleClick---mScale:"+scale);
				queueEvent(new Runnable() {
					@Override
					public void run() {
						// The scale becomes the value KIDewarp.setScale returns, not the requested
						// 0.1 or scaleMax.
						scale = KIDewarp.setScale(scale);
					}
				});
				requestRender();
			}
		}

	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureHelper.onTouchEvent(event);
	}

	public synchronized void setBitmap(final Bitmap bitmap) {
		Log.e("Toco","---Dewarp---setBitmap-----mIsReady:"+surfaceReady);
		// Frames that arrive before the surface exists, or that are null or recycled, are skipped.
		if (!surfaceReady || bitmap == null || bitmap.isRecycled())
			return;
		Log.e("Toco","---Dewarp---setBitmap----*****************");
		try {
			// The profile is looked up again only when the frame size changes, for example from
			// 1920x1080 to 1280x720.
			if (profile == null || profileWidth != bitmap.getWidth() || profileHeight != bitmap.getHeight()) {
				profileWidth = bitmap.getWidth();
				profileHeight = bitmap.getHeight();
				profile = CamProfileManager.getProfile(context, deviceId, (int) profileWidth, (int) profileHeight);
				if (profile == null) {
					// With no saved profile for this size, KIDewarp.adjustCenter fills a new
					// profile from this frame on a pool thread. The result is saved so later
					// frames of this size load it. Frames keep uploading in the meantime.
					threadPool.submit(new Runnable() {
						@Override
						public void run() {
							profile = new CamProfile();
							KIDewarp.adjustCenter(bitmap, profile);
							CamProfileManager.saveProfile(context, deviceId, (int) profileWidth, (int) profileHeight, profile);
							queueEvent(new Runnable() {
								@Override
								public void run() {
									KIDewarp.setCamProfile(profile);
								}
							});
							requestRender();
						}
					});
				} else {
					queueEvent(new Runnable() {
						@Override
						public void run() {
							KIDewarp.setCamProfile(profile);
						}
					});
					requestRender();
				}
			}
			// Every accepted frame is uploaded on the GL thread. The first upload after a surface
			// is created also pushes the held mode, scale and offsets.
			queueEvent(new Runnable() {
				@Override
				public void run() {
					KIDewarp.updateFrame(bitmap);
					if (needsSync) {
						KIDewarp.setMode(mode.ordinal());
						KIDewarp.setScale(scale);
						KIDewarp.offsetFrame(offsetX, offsetY);
						needsSync = false;
					}
				}
			});
			requestRender();
		} catch (Exception e) {
		}
	}

}
