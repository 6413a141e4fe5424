/*
 * Extends the IOTC Camera with the app's device record (nickname, UID, view password and a
 * per-instance UUID) and builders for IO-control requests. Most commands go through send, which
 * packs ints into a little-endian buffer and calls sendIOCtrl. The password, Wi-Fi, playback and
 * event-list commands lay out mixed byte fields by hand. commandSetTimeSyncReq also remembers the
 * zone that getTimeZone later returns.
 */
package com.tutk.kalay.camera;

import android.content.Context;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

// Requests carry little-endian ints (channel first) and fixed-size byte fields; each request number is its response number - 1.
public class MyCamera extends Camera {
	public String mUID;
	public int LastAudioMode, mInLiveChannel;
	public boolean bIsInLive, bIsOnCall;
	public IState iState;
	/**
	 * The UUID is new each time the object is built, so it tells instances apart rather than
	 * devices; screens match on UUID and UID together.
	 */
	private final String name, uuid = UUID.randomUUID().toString();
	private String password;
	private int timeZone;

	/**
	 * viewAccount is not kept.
	 */
	public MyCamera(String nickname, String uid, String viewAccount, String viewPassword) {
		name = nickname;
		mUID = uid;
		password = viewPassword;
	}

	public static void init(Context context) {
		Camera.init();
	}

	public String getUUID() {
		return uuid;
	}

	public String getUID() {
		return mUID;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns the zone last sent by commandSetTimeSyncReq, or 0 before any, for every channel.
	 */
	public int getTimeZone(int avChannel) {
		return timeZone;
	}

	public boolean getSDCardFormatSupported(int avChannel) {
		return true;
	}

	/**
	 * Fixed size: each layout below must fill it exactly, for example 32 + 32 = 64 bytes for the
	 * password request.
	 */
	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Each value takes 4 bytes: send(0, 816, 0) sends 4 bytes, and send(ch, 880, ch, mode) sends
	 * 8, with a negative mode byte sign-extended to an int.
	 */
	private void send(int avChannel, int type, int... values) {
		ByteBuffer b = buffer(4 * values.length);
		for (int v : values)
			b.putInt(v);
		sendIOCtrl(avChannel, type, b.array());
	}

	public void commandGetVideoModeReq(int avChannel) {
		send(avChannel, 882, avChannel);
	}

	public void commandSetVideoModeReq(int avChannel, byte mode) {
		send(avChannel, 880, avChannel, mode);
	}

	public void commandGetStaLedReq(int avChannel) {
		send(avChannel, 20489, avChannel);
	}

	public void commandSetStaLedReq(int avChannel, byte state) {
		send(avChannel, 20491, avChannel, state);
	}

	public void commandGetIRLedReq(int avChannel) {
		send(avChannel, 20481, avChannel);
	}

	public void commandSetIRLedReq(int avChannel, byte state) {
		send(avChannel, 20483, avChannel, state);
	}

	public void commandSetStreamReq(int avChannel, byte quality) {
		send(avChannel, 800, avChannel, quality);
	}

	public void commandGetQVGAWithChannel(int avChannel) {
		send(avChannel, 802, avChannel);
	}

	public void commandGetAudioOutFormatWithChannel(int avChannel) {
		send(avChannel, 810, avChannel);
	}

	public void commandSetPasswordWithOld(String oldPassword, String newPassword) {
		// Each password fills a 32-byte field, zero-padded or cut at 32 bytes, encoded in the
		// platform default charset. The request always goes on channel 0.
		sendIOCtrl(0, 818, buffer(64).put(Arrays.copyOf(oldPassword.getBytes(), 32)).put(Arrays.copyOf(newPassword.getBytes(), 32)).array());
	}

	public void commandSetTimeSyncReq(int year, int month, int day, int hour, int minute, int second, int flags, int timeZone) {
		this.timeZone = timeZone;
		// Eight ints, 32 bytes, in argument order.
		send(0, 2070, year, month, day, hour, minute, second, flags, timeZone);
	}

	public void commandGetRecordMode() {
		send(0, 786, 0);
	}

	public void commandSetRecordReq(int avChannel, int recordType) {
		send(avChannel, 784, avChannel, recordType);
	}

	public void commandGetMotionDetect() {
		send(0, 806, 0);
	}

	public void commandSetMotionDetect(int avChannel, int sensitivity) {
		send(avChannel, 804, avChannel, sensitivity);
	}

	public void commandGetDeviceInfo() {
		send(0, 816, 0);
	}

	public void commandFormatSDCardReq() {
		send(0, 896, 0);
	}

	public void commandListWifiApReq() {
		send(0, 832, 0);
	}

	public void commandSetWifiReq(byte[] ssid, byte[] password, byte mode, byte enctype) {
		// A 32-byte SSID and a 64-byte password, each padded or cut, then the mode and encryption
		// bytes: 98 bytes in all.
		sendIOCtrl(0, 834, buffer(98).put(Arrays.copyOf(ssid, 32)).put(Arrays.copyOf(password, 64)).put(mode).put(enctype).array());
	}

	public void commandResetDeviceReq() {
		send(0, 24577, 0);
	}

	public void commandRecordPlayControl(int avChannel, int command, int param, byte[] time) {
		// Three ints, then exactly the first 8 bytes of time; time must hold at least 8.
		sendIOCtrl(avChannel, 794, buffer(20).putInt(avChannel).putInt(command).putInt(param).put(time, 0, 8).array());
	}

	public void commandListEventReq(int avChannel, long startMillis, long endMillis) {
		// Channel int first, then the start and end STimeDay encodings, which together must fill
		// the remaining 16 bytes.
		sendIOCtrl(avChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ, buffer(20).putInt(avChannel)
				.put(AVIOCTRLDEFs.STimeDay.fromMillis(startMillis).toByteArray()).put(AVIOCTRLDEFs.STimeDay.fromMillis(endMillis).toByteArray()).array());
	}
}
