/*
 * Turns raw touch events into drag, pinch zoom, fling, single-tap and double-tap callbacks.
 * touchMode records whether one finger drags or two fingers pinch, and isClick whether the touch
 * still counts as a tap. A single tap is reported 300 ms later from a Timer thread unless a second
 * tap within 300 ms turns it into a double tap. So onClick arrives off the calling thread, while
 * the other callbacks come on the thread that delivers touch events.
 */
package com.tutk.kalay.dewarp;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;

public class GestureHelper {
	public interface GestureHelperListener {
		void onMove(float deltaX, float deltaY);
		void onZoom(float factor);
		void onFling(float velocityX, float velocityY);
		void onClick();
		void onDoubleClick();
	}

	private GestureHelperListener listener;
	public GestureHelper(GestureHelperListener listener) {
		this.listener = listener;
	}

	private final int MODE_NONE = 0;
	private final int MODE_DRAG = 1;
	private final int MODE_ZOOM = 2;
	private PointF lastPoint = new PointF();
	private PointF downPoint = new PointF();
	private long lastTapTime;
	private long downTime;
	private long lastZoomTime;
	private Timer clickTimer = new Timer();
	private TimerTask clickTask;
	private int touchMode = MODE_NONE;
	private float lastSpan = 0;
	private boolean isClick = false;

	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = true;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			isClick = true;
			downPoint.set(event.getX(), event.getY());
			lastPoint.set(event.getX(), event.getY());
			touchMode = MODE_DRAG;

			downTime = System.currentTimeMillis();
			// 判断双击
			if (System.currentTimeMillis() - lastTapTime < 300
					&& clickTask != null) {
				// A new down within 300 ms of the last tap cancels the pending single click; if
				// that touch then turns into a drag, neither click fires.
				clickTask.cancel();
			}
			break;
		case MotionEvent.ACTION_UP:
			// isClick is false once the finger moved more than 20 px from the down point or a second
			// finger came down.
			if (!isClick) {
				// A fling needs the whole touch to last under 300 ms. Its velocity is the total
				// displacement in pixels, so a down at x=100 and an up at x=400 gives velocityX
				// 300.
				if (System.currentTimeMillis() - downTime < 300) {
					float velocityX = event.getX() - downPoint.x;
					float velocityY = event.getY() - downPoint.y;
					listener.onFling(velocityX, velocityY);
				}
			} else {
				if (System.currentTimeMillis() - lastTapTime < 300) {
					// Clearing the tap time makes a third quick tap start a new single click
					// instead of another double click.
					lastTapTime = 0;
					listener.onDoubleClick();
				} else {
					if (clickTask != null)
						clickTask.cancel();
					clickTask = new TimerTask() {
						@Override
						public void run() {
							listener.onClick();
						}
					};

					// The single click fires 300 ms later on the timer thread, leaving time for a
					// second tap to cancel it.
					clickTimer.schedule(clickTask, 300);
					lastTapTime = System.currentTimeMillis();
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			float span = spacing(event);
			isClick = false;
			// Fingers 10 px apart or closer leave the touch in drag mode.
			if (span > 10f) {
				touchMode = MODE_ZOOM;
				lastSpan = span;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one finger of a pinch stops both drag and zoom until the next first-finger
			// down.
			touchMode = MODE_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			PointF new_point = new PointF();
			new_point.set(event.getX(), event.getY());
			// Both coordinates are truncated to int before subtracting, and the 20 px tap limit is
			// measured from the down point.
			int moveX = (int) new_point.x - (int) downPoint.x;
			int moveY = (int) new_point.y - (int) downPoint.y;
			if (Math.abs(moveX) > 20 || Math.abs(moveY) > 20) {
				isClick = false;
			}
			if (touchMode == MODE_DRAG) {
				float deltaX = event.getX() - lastPoint.x;
				float deltaY = event.getY() - lastPoint.y;
				listener.onMove(deltaX, deltaY);
				lastPoint.set(event.getX(), event.getY());

			} else if (touchMode == MODE_ZOOM) {
				// Zoom updates are limited to one per 33 ms. The ratio is against the previous
				// span, so a span of 200 followed by 220 sends 1.1.
				if (System.currentTimeMillis() - lastZoomTime < 33)
					return consumed;
				if (event.getPointerCount() == 1)
					return consumed;
				float newSpan = spacing(event);
				float ratio = newSpan / lastSpan;
				lastSpan = newSpan;
				listener.onZoom(ratio);
				lastZoomTime = System.currentTimeMillis();
			}
			break;
		default:
			// Any other action, such as ACTION_CANCEL, returns false and is not handled.
			consumed = false;
			break;
		}
		return consumed;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
