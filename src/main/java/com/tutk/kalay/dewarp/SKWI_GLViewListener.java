/*
 * Declares one callback, OnClick, which takes no arguments and returns nothing.
 */
package com.tutk.kalay.dewarp;

public interface SKWI_GLViewListener {
	void OnClick();
}
