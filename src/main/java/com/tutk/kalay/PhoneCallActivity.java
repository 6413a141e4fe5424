/*
 * Marks the matching camera as on a call while the screen exists, plays a looping tone while the
 * screen is in the foreground, and either hands its extras to LiveViewActivity or just closes. The
 * player lives from onResume to onPause, so leaving the screen silences it and returning restarts
 * the tone from the beginning.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tutk.kalay.camera.MyCamera;

/**
 * The doorphone call screen NewMultiViewActivity opens for a push of event type "2000": it rings
 * with the chosen tone until the call is answered (live view with talking) or hung up.
 */
public class PhoneCallActivity extends Activity {
	private MyCamera camera;
	private MediaPlayer player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_call);
		// The extras must be present; "dev_uid" picks the camera by a case-insensitive match, and
		// with no match nothing is flagged.
		final Bundle extras = getIntent().getExtras();
		String uid = extras.getString("dev_uid");
		((TextView) findViewById(R.id.txtCallName)).setText(getString(R.string.txt_call_incoming, extras.getString("dev_nickname")));
		((TextView) findViewById(R.id.txtCallUID)).setText(uid);
		for (MyCamera c : NewMultiViewActivity.CameraList) {
			if (c.getUID().equalsIgnoreCase(uid)) {
				camera = c;
				camera.bIsOnCall = true;
				break;
			}
		}

		findViewById(R.id.btnAnswer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets the static auto-live flag and tags the intent with event type "2000" before
				// opening live view; finish then leads to onDestroy, which clears bIsOnCall.
				NewMultiViewActivity.isAutoRunLive = true;
				Intent intent = new Intent(PhoneCallActivity.this, LiveViewActivity.class);
				intent.putExtras(extras);
				intent.putExtra("event_type", "2000");
				startActivity(intent);
				finish();
			}
		});
		findViewById(R.id.btnHangUp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// Same tone names as TPNSManager.showNotification; unknown or empty rings dingling.
	private int getToneRes(String sound) {
		if ("ring01.mp3".equalsIgnoreCase(sound))
			return R.raw.ring01;
		else if ("ring02.mp3".equalsIgnoreCase(sound))
			return R.raw.ring02;
		else if ("ring03.wav".equalsIgnoreCase(sound))
			return R.raw.ring03;
		return R.raw.dingling;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// create returns null when the player cannot be prepared, and the call is then silent.
		player = MediaPlayer.create(this, getToneRes(getIntent().getStringExtra("push_sound")));
		if (player != null) {
			player.setLooping(true);
			player.start();
		}
	}

	@Override
	protected void onPause() {
		if (player != null) {
			// The player is stopped and released on every pause, so nothing rings in the
			// background.
			player.stop();
			player.release();
			player = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (camera != null)
			camera.bIsOnCall = false;
		super.onDestroy();
	}
}
