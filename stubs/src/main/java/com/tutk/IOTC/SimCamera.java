// Stand-in for the cameras themselves: each one in sim_cameras.properties keeps its state, answers IOCTRL from it, makes frames.
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimCamera {
	static final int AUDIO_CODEC = 0x8A, PLAY_CHANNEL = 1, FIRMWARE = 0x01020003;
	private static List<SimCamera> all;

	public final String uid;
	final String ip;
	final int port;
	volatile boolean online;
	volatile int lanDelay; // ms it takes to answer a LAN search; 0 after reset
	final List<Camera> clients = new CopyOnWriteArrayList<Camera>();
	private final Properties p;
	private final long loaded;
	private final int type, w, h;
	private final int[] px;
	private String password, wifiOn;
	private List<String[]> wifi;
	private List<long[]> events;
	private int recordMode, motion, quality, videoMode, staLed, irLed, battery, sdTotal, sdFree;
	private long clockOffset;
	private Play play;

	private static class Play {
		Camera client;
		int ctrlChannel;
		long requested, pos;
		long[] event;
		boolean paused;
	}

	public static synchronized List<SimCamera> all() {
		if (all == null) {
			all = new ArrayList<SimCamera>();
			Properties p = new Properties();
			try (InputStream in = SimCamera.class.getResourceAsStream("/sim_cameras.properties")) {
				p.load(in);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			long now = System.currentTimeMillis() / 1000 * 1000;
			for (String uid : p.getProperty("cameras").split(","))
				all.add(new SimCamera(p, uid.trim(), now));
		}
		return all;
	}

	public static SimCamera find(String uid) {
		for (SimCamera s : all())
			if (s.uid.equalsIgnoreCase(uid))
				return s;
		return null;
	}

	private SimCamera(Properties p, String uid, long loaded) {
		this.p = p;
		this.uid = uid;
		this.loaded = loaded;
		type = Integer.parseInt(get("type"));
		String[] size = get("size").split("x");
		w = Integer.parseInt(size[0]);
		h = Integer.parseInt(size[1]);
		px = new int[w * h];
		String[] lan = get("lan") == null ? null : get("lan").split(":");
		ip = lan == null ? null : lan[0];
		port = lan == null ? 0 : Integer.parseInt(lan[1]);
		reset();
	}

	private String get(String key) {
		return p.getProperty(uid + "." + key);
	}

	// Factory state, as the settings file gives it.
	public synchronized void reset() {
		online = !"false".equals(get("online"));
		lanDelay = 0;
		password = get("password");
		battery = Integer.parseInt(get("battery"));
		String[] sd = get("sd").split("/");
		sdTotal = Integer.parseInt(sd[0]);
		sdFree = Integer.parseInt(sd[1]);
		wifi = new ArrayList<String[]>();
		for (String net : get("wifi").split(";"))
			wifi.add(net.split("/", -1));
		wifiOn = wifi.get(0)[0];
		events = new ArrayList<long[]>();
		for (String e : get("events").split(";"))
			if (!e.isEmpty()) {
				String[] f = e.split("/");
				events.add(new long[] { loaded - Long.parseLong(f[0]) * 60000, Long.parseLong(f[1]), Long.parseLong(f[2]) * 1000 });
			}
		recordMode = videoMode = irLed = 0;
		motion = 50;
		quality = staLed = 1;
		clockOffset = 0;
		play = null;
	}

	// Takes the camera off the network (its sessions are lost) or back on.
	public void setOnline(boolean on) {
		online = on;
		if (!on)
			for (Camera c : clients)
				c.lost();
	}

	synchronized boolean checkPassword(String pw) {
		return password.equals(pw);
	}

	synchronized boolean hasChannel(Camera c, int ch) {
		return ch == 0 || ch == PLAY_CHANNEL && play != null && play.client == c;
	}

	synchronized int kbps() {
		return 4096 / quality;
	}

	synchronized byte[] ioctrl(Camera c, int ch, int type, byte[] d) {
		ByteBuffer q = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
		int v = d.length >= 8 ? q.getInt(4) : 0;
		boolean ok;
		switch (type) {
		case 784:
			ok = v >= 0 && v <= 2;
			if (ok)
				recordMode = v;
			return result(ok);
		case 786:
			return out(8).putInt(ch).putInt(recordMode).array();
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ:
			return listEvents(ch, millis(d, 4), millis(d, 12));
		case 794:
			return playControl(c, ch, v, millis(d, 12));
		case 800:
			ok = v >= 1 && v <= 5;
			if (ok)
				quality = v;
			return result(ok);
		case 802:
			return out(8).putInt(ch).putInt(quality).array();
		case 804:
			ok = v >= 0 && v <= 100;
			if (ok)
				motion = v;
			return result(ok);
		case 806:
			return out(8).putInt(ch).putInt(motion).array();
		case 810:
			return out(12).putInt(ch).putInt(AUDIO_CODEC).array();
		case 816:
			return out(48).put(text(get("name"), 16)).put(text("SimCam", 16)).putInt(FIRMWARE).putInt(ch).putInt(sdTotal).putInt(sdFree).array();
		case 818:
			ok = password.equals(string(d, 0, 32));
			if (ok)
				password = string(d, 32, 32);
			return result(ok);
		case 832:
			ByteBuffer list = out(4 + 36 * wifi.size()).putInt(wifi.size());
			for (String[] net : wifi)
				list.put(text(net[0], 32)).put((byte) 1).put(Byte.parseByte(net[1])).put(Byte.parseByte(net[2])).put((byte) (net[0].equals(wifiOn) ? 1 : 0));
			return list.array();
		case 834:
			String ssid = string(d, 0, 32), pw = string(d, 32, 64);
			for (String[] net : wifi)
				if (net[0].equals(ssid) && (net[3].isEmpty() || net[3].equals(pw))) {
					wifiOn = ssid;
					return result(true);
				}
			return result(false);
		case 880:
			// 1 turns the picture upside down: flip and mirror, mode 3
			ok = v >= 0 && v <= 3;
			if (ok)
				videoMode = v == 1 ? 3 : v;
			return out(8).putInt(ch).putInt(ok ? 0 : -1).array();
		case 882:
			return out(8).putInt(ch).putInt(videoMode).array();
		case 896:
			ok = sdTotal > 0;
			if (ok) {
				sdFree = sdTotal;
				events.clear();
			}
			return out(8).putInt(0).putInt(ok ? 0 : -1).array();
		case 2070:
			return result(syncTime(q));
		case 20481:
			return out(4).putInt(irLed).array();
		case 20483:
			ok = v == 0 || v == 1;
			if (ok)
				irLed = v;
			return result(ok);
		case 20489:
			return out(8).putInt(staLed).put((byte) battery).array();
		case 20491:
			ok = v == 0 || v == 1;
			if (ok)
				staLed = v;
			return result(ok);
		case 24577:
			reset();
			return result(true);
		}
		return null;
	}

	private boolean syncTime(ByteBuffer q) {
		Calendar cal = Calendar.getInstance(new SimpleTimeZone(q.getInt(28) * 1000, "device"));
		cal.setLenient(false);
		cal.set(q.getInt(0), q.getInt(4) - 1, q.getInt(8), q.getInt(12), q.getInt(16), q.getInt(20));
		try {
			clockOffset = cal.getTimeInMillis() - System.currentTimeMillis();
		} catch (IllegalArgumentException e) {
			return false;
		}
		return true;
	}

	private byte[] listEvents(int ch, long from, long to) {
		List<long[]> found = new ArrayList<long[]>();
		for (long[] e : events)
			if (e[0] >= from && e[0] <= to && found.size() < 255)
				found.add(e);
		ByteBuffer b = out(12 + 12 * found.size()).putInt(ch).putInt(found.size()).put((byte) 0).put((byte) 1).put((byte) found.size()).put((byte) 0);
		for (long[] e : found)
			b.put(AVIOCTRLDEFs.STimeDay.fromMillis(e[0]).toByteArray()).put((byte) e[1]).put((byte) 0).putShort((short) 0);
		return b.array();
	}

	private byte[] playControl(Camera c, int ch, int command, long time) {
		int v = 0;
		if (command == AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START) {
			if (play != null && play.client == c && play.paused && play.requested == time) {
				play.paused = false;
				v = PLAY_CHANNEL;
			} else {
				play = null;
				v = -1;
				for (long[] e : events)
					if (time >= e[0] && time < e[0] + e[2]) {
						play = new Play();
						play.client = c;
						play.ctrlChannel = ch;
						play.requested = time;
						play.pos = time - e[0];
						play.event = e;
						v = PLAY_CHANNEL;
					}
			}
		} else if (command == AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE && play != null) {
			play.paused = !play.paused;
		} else if (command == AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP) {
			play = null;
		} else if (command == 17) {
			v = play != null ? 0 : -2;
		}
		return out(8).putInt(command).putInt(v).array();
	}

	// One frame: a colour shifting with the camera's clock and a sweeping bar; in playback the bar shows the position in the
	// event. A square marks the top left of the scene (flip and mirror move it); fisheye frames are a disc.
	Bitmap frame(Camera c, int ch) {
		int color, bar, end = -1;
		synchronized (this) {
			if (ch == PLAY_CHANNEL) {
				if (play == null || play.client != c || play.paused)
					return null;
				play.pos += 100;
				color = Color.rgb((int) play.event[1] * 40 % 256, 90, 200);
				bar = (int) (play.pos * w / play.event[2]);
				if (play.pos >= play.event[2]) {
					end = play.ctrlChannel;
					play = null;
				}
			} else {
				long t = System.currentTimeMillis() + clockOffset;
				int k = (int) (t / 40 % 510);
				k = k > 255 ? 510 - k : k;
				color = irLed == 1 ? Color.rgb(k / 2 + 64, k / 2 + 64, k / 2 + 64) : Color.rgb(k, 160, 255 - k);
				bar = (int) (t % 10000 * w / 10000);
			}
			if (end < 0) {
				int s = h / 8, mx = ((videoMode & 2) != 0 ? 3 * w : w) / 4 - s / 2, my = ((videoMode & 1) != 0 ? 3 * h : h) / 4 - s / 2, r = Math.min(w, h);
				for (int y = 0; y < h; y++)
					for (int x = 0; x < w; x++) {
						int dx = 2 * x - w, dy = 2 * y - h;
						px[y * w + x] = type == 3 && dx * dx + dy * dy > r * r ? Color.BLACK
								: x >= mx && x < mx + s && y >= my && y < my + s || Math.abs(x - bar) < w / 64 ? Color.WHITE : color;
					}
				return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
			}
		}
		c.ioctrl(end, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP, out(8).putInt(AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END).putInt(PLAY_CHANNEL).array());
		return null;
	}

	private static ByteBuffer out(int n) {
		return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] result(boolean ok) {
		return out(4).putInt(ok ? 0 : -1).array();
	}

	private static byte[] text(String s, int n) {
		return Arrays.copyOf(s.getBytes(), n);
	}

	private static String string(byte[] d, int off, int n) {
		return new String(d, off, n).trim();
	}

	private static long millis(byte[] d, int off) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set((d[off] & 0xFF) | (d[off + 1] & 0xFF) << 8, d[off + 2] - 1, d[off + 3], d[off + 5], d[off + 6], d[off + 7]);
		return cal.getTimeInMillis();
	}
}
