// Stand-in for the camera SDK's IOCTRL definitions: message numbers and structures the app uses.
package com.tutk.IOTC;

import java.util.Arrays;
import java.util.Calendar;

public class AVIOCTRLDEFs {
	public static final int IOTYPE_USER_IPCAM_LISTEVENT_REQ = 792, IOTYPE_USER_IPCAM_LISTEVENT_RESP = 793;
	public static final int IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP = 795;
	public static final int IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP = 805, IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP = 807;
	public static final int IOTYPE_USER_IPCAM_DEVINFO_RESP = 817, IOTYPE_USER_IPCAM_SETPASSWORD_RESP = 819;
	public static final int AVIOCTRL_RECORD_PLAY_PAUSE = 0, AVIOCTRL_RECORD_PLAY_STOP = 1, AVIOCTRL_RECORD_PLAY_END = 7, AVIOCTRL_RECORD_PLAY_START = 16;

	public static class SWifiAp {
		public byte[] ssid;
		public byte mode, enctype, signal, status;

		public SWifiAp(byte[] ssid, byte mode, byte enctype, byte signal, byte status) {
			this.ssid = ssid;
			this.mode = mode;
			this.enctype = enctype;
			this.signal = signal;
			this.status = status;
		}

		public static int getTotalSize() {
			return 36;
		}
	}

	// [0..1] year LE, [2] month 1-12, [3] day, [4] weekday (0 Sunday), [5] hour, [6] minute, [7] second; local time
	public static class STimeDay {
		private final byte[] b;

		public STimeDay(byte[] data) {
			b = Arrays.copyOf(data, 8);
		}

		public static STimeDay fromMillis(long millis) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(millis);
			int y = c.get(Calendar.YEAR);
			return new STimeDay(new byte[] { (byte) y, (byte) (y >> 8), (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
					(byte) (c.get(Calendar.DAY_OF_WEEK) - 1), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND) });
		}

		public byte[] toByteArray() {
			return b;
		}

		public String getLocalTime() {
			return format("%04d/%02d/%02d %02d:%02d:%02d");
		}

		public String getLocalTime2() {
			return format("%04d%02d%02d_%02d%02d%02d");
		}

		private String format(String f) {
			return String.format(f, (b[0] & 0xFF) | (b[1] & 0xFF) << 8, b[2], b[3], b[5], b[6], b[7]);
		}
	}
}
