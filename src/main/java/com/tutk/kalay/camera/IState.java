/*
 * Callback delivering a camera state code with a snapshot bitmap.
 */
package com.tutk.kalay.camera;

import android.graphics.Bitmap;

public interface IState {
	void getState(int state, Bitmap snapshot);
}
