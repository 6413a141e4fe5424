/*
 * Single-method callback that receives a Bitmap and a boolean onKeyBack flag.
 */
package com.tutk.kalay;

import android.graphics.Bitmap;

public interface IFisheyeSnapshot {
	void getSnapshot(Bitmap bitmap, boolean onKeyBack);
}
