// Stand-in for the SlidingMenu library: a layer over the activity's content that shows or hides a menu on the left.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_WINDOW = 0;

	private View menu;
	private int behindOffset;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setFadeDegree(float degree) {
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setMenu(int layoutId) {
		menu = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		int width = getResources().getDisplayMetrics().widthPixels - behindOffset;
		addView(menu, new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		menu.setClickable(true);
		menu.setVisibility(GONE);
	}

	/**
	 * Ignores slideStyle and only lays itself over the content view, where the library moves the
	 * window's content into itself.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(this,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() {
		return menu.getVisibility() == VISIBLE;
	}

	public void toggle() {
		menu.setVisibility(isMenuShowing() ? GONE : VISIBLE);
	}

	/**
	 * animate is ignored.
	 */
	public void toggle(boolean animate) {
		toggle();
	}
}
