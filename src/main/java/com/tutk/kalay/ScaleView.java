/*
 * Draws a horizontal ruler of tick marks from minNumber to maxNumber, each step standing for
 * minutes after initTime, under a fixed red centre line. onDraw places every tick relative to
 * centerNum and the shared pixel offset. onTouchEvent moves that offset with the finger, clamps it
 * to the ruler's ends, converts it back to the number under the line and reports changes to the
 * listener. On release it snaps the offset to that number's tick. setCenterNum resets both the
 * chosen number and the drag.
 */
package com.tutk.kalay;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A minute ruler: the centre line marks the chosen minute, dragging moves the ruler under it. */
public class ScaleView extends View {
	public interface ScaleNumberListener {
		void onNumberChanged(int number);
		void onStateChanged(int state);
	}

	/**
	 * Values are minute counts relative to initTime. allBlockNum is how many steps span the view
	 * width, and number is the value currently under the centre line.
	 */
	private int maxNumber = 30, minNumber = -30, scaleNumber = 1, allBlockNum = 30, centerNum = 0, number = 0;
	private long initTime = System.currentTimeMillis();
	private float lastX;
	/**
	 * Pixel shift of the whole ruler. A positive offset moves ticks right, which lowers the chosen
	 * number.
	 */
	private float offset;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final SimpleDateFormat format = new SimpleDateFormat("HH:mm");
	private ScaleNumberListener listener;

	public ScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(30);
	}

	public void setMaxNumber(int maxNumber) {
		this.maxNumber = maxNumber;
	}

	public void setMinNumber(int minNumber) {
		this.minNumber = minNumber;
	}

	public void setScaleNumber(int scaleNumber) {
		this.scaleNumber = scaleNumber;
	}

	public void setAllBlockNum(int allBlockNum) {
		this.allBlockNum = allBlockNum;
	}

	public void setTextSize(int textSize) {
		paint.setTextSize(textSize);
	}

	public void setCenterNum(int centerNum) {
		// number follows the new centre so the first drag compares against it rather than a stale
		// value.
		this.centerNum = number = centerNum;
		offset = 0;
		invalidate();
	}

	public void setInitTime(long timeMillis) {
		initTime = timeMillis;
		invalidate();
	}

	public void setNumberListener(ScaleNumberListener listener) {
		this.listener = listener;
	}

	private float blockWidth() {
		return (float) getWidth() / allBlockNum;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, h = getHeight();
		paint.setColor(Color.GRAY);
		for (int n = minNumber; n <= maxNumber; n += scaleNumber) {
			// Example: width 600 and allBlockNum 30 give 20 px per step; with scaleNumber 1,
			// centerNum 0 and offset 0, tick 5 sits 100 px right of centre.
			float x = cx + (n - centerNum) / scaleNumber * blockWidth() + offset;
			// Every fifth step gets a long tick and an HH:mm label.
			boolean major = n % (5 * scaleNumber) == 0;
			canvas.drawLine(x, 0, x, major ? h / 2 : h / 4, paint);
			if (major)
				canvas.drawText(format.format(new Date(initTime + n * 60000L)), x, h - paint.descent(), paint);
		}
		paint.setColor(Color.RED);
		canvas.drawLine(cx, 0, cx, h, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			float bw = blockWidth();
			// Offset is kept between (centerNum - maxNumber) and (centerNum - minNumber) steps, so
			// neither end of the ruler can pass the centre line; with the defaults and 20 px
			// blocks that is -600 to 600 px.
			offset = Math.max((centerNum - maxNumber) / scaleNumber * bw,
					Math.min((centerNum - minNumber) / scaleNumber * bw, offset + event.getX() - lastX));
			lastX = event.getX();
			// Rounds to whole steps: offset 45 px with 20 px blocks gives round(2.25) = 2, so n =
			// centerNum - 2.
			int n = centerNum - Math.round(offset / bw) * scaleNumber;
			// The listener hears only changes of the rounded value, not every move event.
			if (n != number && listener != null)
				listener.onNumberChanged(n);
			number = n;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// Snaps so the chosen tick lands exactly under the centre line.
			offset = (centerNum - number) / scaleNumber * blockWidth();
			invalidate();
			if (listener != null)
				listener.onStateChanged(1);
			break;
		}
		return true;
	}
}
