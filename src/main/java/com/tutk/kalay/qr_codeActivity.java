/*
 * Opens the back camera in onResume and frees it in onPause. The preview starts once both the
 * camera and the surface exist, whichever comes second. Each preview frame's luminance plane goes
 * to the ZXing QR reader; frames without a readable code are dropped, and the first decoded text,
 * trimmed, is taken as the UID. A UID already in NewMultiViewActivity.CameraList ends the screen
 * with RESULT_QR_DUPLICATED. Otherwise AddDeviceActivity opens with that UID and the forwarded
 * "dev_tmptype".
 */
package com.tutk.kalay;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tutk.kalay.camera.MyCamera;

import java.io.IOException;
import java.util.List;

/**
 * Reads a QR code holding a bare UID from the phone camera's preview, then adds that device
 * through AddDeviceActivity and passes its result back.
 */
public class qr_codeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private SurfaceHolder holder;
	/**
	 * Follows the surface's lifetime, which runs independently of resume and pause.
	 */
	private boolean hasSurface = false;
	private Camera camera;
	private int previewWidth, previewHeight;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_code);
		holder = ((SurfaceView) findViewById(R.id.svPreview)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		List<String> focusModes = params.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(params);
		}
		// onPreviewFrame assumes frames of this size when wrapping the raw bytes.
		previewWidth = params.getPreviewSize().width;
		previewHeight = params.getPreviewSize().height;
		camera.setPreviewCallback(this);
		if (hasSurface)
			startPreview();
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Debug_Log.i("qr_codeActivity", "startPreview " + e);
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is cleared first so no frame arrives while stopping or after release.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		String uid;
		try {
			// An NV21 frame starts with width×height luminance bytes, so the whole frame is the
			// crop, unmirrored.
			uid = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
					previewWidth, previewHeight, 0, 0, previewWidth, previewHeight, false)))).getText().trim();
		} catch (ReaderException e) {
			// A frame without a code is skipped and the next one is tried.
			return;
		}
		Debug_Log.i("qr_codeActivity", "==== scanned UID ==== " + uid);
		// Releasing here stops further frames, so one code is handled once.
		releaseCamera();
		for (MyCamera c : NewMultiViewActivity.CameraList) {
			// Compared ignoring case, so a code in different case still counts as already added.
			if (uid.equalsIgnoreCase(c.getUID())) {
				setResult(NewMultiViewActivity.RESULT_QR_DUPLICATED);
				finish();
				return;
			}
		}
		Intent intent = new Intent(this, AddDeviceActivity.class);
		intent.putExtra("uid", uid);
		intent.putExtra("dev_tmptype", getIntent().getIntExtra("dev_tmptype", 0));
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled add form comes back to scanning (onResume reopens the camera).
		if (resultCode == RESULT_OK && data != null) {
			// AddDeviceActivity's data is passed through unchanged.
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		hasSurface = true;
		// Covers a surface that appears after onResume already opened the camera.
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		hasSurface = false;
	}
}
