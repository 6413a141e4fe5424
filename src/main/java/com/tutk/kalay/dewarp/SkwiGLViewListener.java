/*
 * Receives DewarpView's single-tap notification through OnClick, delivered by way of the view's
 * Handler.
 */
package com.tutk.kalay.dewarp;

public interface SkwiGLViewListener {
    void OnClick();
}
