// Stand-in for the camera SDK's device session: talks to the simulated cameras (SimCamera) instead of the network.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Camera {
	public static final int CONNECTION_STATE_CONNECTING = 1, CONNECTION_STATE_CONNECTED = 2, CONNECTION_STATE_DISCONNECTED = 3,
			CONNECTION_STATE_UNKNOWN_DEVICE = 4, CONNECTION_STATE_WRONG_PASSWORD = 5, CONNECTION_STATE_TIMEOUT = 6, CONNECTION_STATE_CONNECT_FAILED = 8;
	static final List<Camera> sessions = new CopyOnWriteArrayList<Camera>();
	private static final AtomicInteger lastSid = new AtomicInteger();

	public boolean mEnableDither;
	public int debugSID = -1, debugavIndex = -1, debugavIOType, debugavIOret;
	volatile SimCamera sim;
	final List<Monitor> monitors = new CopyOnWriteArrayList<Monitor>();
	private final CopyOnWriteArrayList<IRegisterIOTCListener> listeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
	private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
		Thread t = new Thread(r, "Camera");
		t.setDaemon(true);
		return t;
	});
	private final Set<Integer> channels = ConcurrentHashMap.newKeySet(), listening = ConcurrentHashMap.newKeySet(), speaking = ConcurrentHashMap.newKeySet();
	private final Map<Integer, Thread> shows = new ConcurrentHashMap<Integer, Thread>();
	private final Map<Integer, Bitmap> lastFrames = new ConcurrentHashMap<Integer, Bitmap>();
	private final Map<Integer, String[]> snapshots = new ConcurrentHashMap<Integer, String[]>();
	private volatile CameraListener cameraListener;
	private OutputStream recorder;
	private String thumbnailPath;
	private volatile Bitmap lastFrame;
	private volatile int frameCount;
	private int sid = -1, audioInputCodec = SimCamera.AUDIO_CODEC;
	private boolean echoCanceler;

	{
		worker.allowCoreThreadTimeOut(true);
	}

	private class Cmd implements Runnable {
		final int ch;
		final Runnable r;

		Cmd(int ch, Runnable r) {
			this.ch = ch;
			this.r = r;
		}

		public void run() {
			r.run();
		}
	}

	public static void init() {
		SimCamera.all();
	}

	public static void uninit() {
		for (Camera c : sessions)
			c.disconnect();
	}

	/**
	 * Only simulated cameras that have a LAN address and are online are found, each after waiting
	 * its lanDelay in turn on the caller's thread, whereas the camera SDK searches the local
	 * network.
	 */
	public static st_LanSearchInfo[] SearchLAN() {
		List<st_LanSearchInfo> found = new ArrayList<st_LanSearchInfo>();
		for (SimCamera s : SimCamera.all())
			if (s.ip != null && s.online) {
				sleep(s.lanDelay);
				found.add(new st_LanSearchInfo(s.uid, s.ip, s.port));
			}
		return found.toArray(new st_LanSearchInfo[0]);
	}

	public void registerIOTCListener(IRegisterIOTCListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void unregisterIOTCListener(IRegisterIOTCListener listener) {
		listeners.remove(listener);
	}

	public void SetCameraListener(CameraListener listener) {
		cameraListener = listener;
	}

	public void connect(final String uid) {
		worker.execute(() -> {
			drop();
			session(CONNECTION_STATE_CONNECTING);
			SimCamera s = SimCamera.find(uid);
			// Unlike the SDK, which connects by UID over the network, the outcome is taken from
			// the simulated camera: a null UID or one not 20 characters long fails, an unknown UID
			// gives UNKNOWN_DEVICE, and an offline camera gives TIMEOUT after a 3000 ms wait
			// instead of 200.
			int code = uid == null || uid.length() != 20 ? CONNECTION_STATE_CONNECT_FAILED : s == null ? CONNECTION_STATE_UNKNOWN_DEVICE
					: s.online ? CONNECTION_STATE_CONNECTED : CONNECTION_STATE_TIMEOUT;
			sleep(code == CONNECTION_STATE_TIMEOUT ? 3000 : 200);
			if (code == CONNECTION_STATE_CONNECTED) {
				sim = s;
				s.clients.add(this);
				sessions.add(this);
				sid = debugSID = lastSid.incrementAndGet();
			}
			session(code);
		});
	}

	public void disconnect() {
		worker.execute(this::drop);
	}

	void lost() {
		worker.execute(() -> {
			drop();
			session(CONNECTION_STATE_DISCONNECTED);
		});
	}

	private void drop() {
		for (int ch : channels)
			close(ch);
		shows.clear();
		if (sim != null)
			sim.clients.remove(this);
		sessions.remove(this);
		sim = null;
		sid = -1;
	}

	public void start(final int avChannel, String viewAccount, final String viewPassword) {
		worker.execute(() -> {
			SimCamera s = sim;
			if (s == null)
				return;
			int code = !s.checkPassword(viewPassword) ? CONNECTION_STATE_WRONG_PASSWORD : s.hasChannel(this, avChannel) ? CONNECTION_STATE_CONNECTED
					: CONNECTION_STATE_CONNECT_FAILED;
			if (code == CONNECTION_STATE_CONNECTED) {
				channels.add(avChannel);
				debugavIndex = avChannel;
			}
			for (IRegisterIOTCListener l : listeners)
				l.receiveChannelInfo(this, avChannel, code);
		});
	}

	public void stop(final int avChannel) {
		worker.execute(() -> close(avChannel));
	}

	private void close(int ch) {
		channels.remove(ch);
		shows.remove(ch);
		listening.remove(ch);
		speaking.remove(ch);
		lastFrames.remove(ch);
		snapshots.remove(ch);
	}

	public boolean isSessionConnected() {
		return sim != null;
	}

	public boolean isChannelConnected(int avChannel) {
		return sim != null && channels.contains(avChannel);
	}

	public int getMSID() {
		return sid;
	}

	public int getbResend() {
		return 0;
	}

	public void sendIOCtrl(final int avChannel, final int type, final byte[] data) {
		worker.execute(new Cmd(avChannel, () -> {
			SimCamera s = sim;
			byte[] answer = s != null && channels.contains(avChannel) ? s.ioctrl(this, avChannel, type, data) : null;
			debugavIOType = type;
			debugavIOret = answer == null ? -1 : 0;
			if (answer != null)
				ioctrl(avChannel, type + 1, answer);
		}));
	}

	void ioctrl(int avChannel, int type, byte[] data) {
		for (IRegisterIOTCListener l : listeners)
			l.receiveIOCtrlData(this, avChannel, type, data);
	}

	public void removeAllCmd(int avChannel) {
		worker.getQueue().removeIf(r -> r instanceof Cmd && ((Cmd) r).ch == avChannel);
	}

	public void startShow(int avChannel, boolean b, boolean runSoft, boolean b2) {
		worker.execute(() -> show(avChannel, runSoft));
	}

	public void startShow(int avChannel, boolean runSoft, boolean b1, boolean b2, boolean b3, boolean b4, boolean b5) {
		worker.execute(() -> show(avChannel, runSoft));
	}

	private void show(final int ch, final boolean soft) {
		Thread t = new Thread(() -> {
			long since = System.currentTimeMillis();
			int n = 0;
			while (shows.get(ch) == Thread.currentThread()) {
				SimCamera s = sim;
				Bitmap bmp = s != null && channels.contains(ch) ? s.frame(this, ch) : null;
				if (bmp != null) {
					frame(ch, bmp, n++ % 10 == 0, soft);
					if (n % 10 == 0) {
						long now = System.currentTimeMillis();
						for (IRegisterIOTCListener l : listeners)
							l.receiveFrameInfo(this, ch, s.kbps(), (int) (10000 / Math.max(1, now - since)), s.clients.size(), frameCount, 0);
						since = now;
					}
				}
				sleep(100);
			}
		}, "CameraShow");
		t.setDaemon(true);
		shows.put(ch, t);
		t.start();
	}

	private void frame(int ch, Bitmap bmp, boolean keyFrame, boolean soft) {
		frameCount++;
		lastFrame = bmp;
		lastFrames.put(ch, bmp);
		record(bmp);
		String[] snap = snapshots.remove(ch);
		if (snap != null)
			snapshot(bmp, snap);
		for (Monitor m : monitors)
			if (m.channel == ch)
				m.frame(bmp);
		byte[] none = new byte[0];
		for (IRegisterIOTCListener l : listeners)
			if (soft)
				l.receiveFrameData(this, ch, bmp, keyFrame);
			else
				l.receiveFrameDataForMediaCodec(this, ch, none, 0, 0, none, keyFrame, getVideoCodecId(ch));
	}

	public void stopShow(int avChannel) {
		worker.execute(() -> shows.remove(avChannel));
	}

	public void resetEventCount() {
		frameCount = 0;
	}

	public void setSnapshot(Context context, int avChannel, String path) {
		snap(avChannel, new String[] { path, "notify" });
	}

	public void setSnapshotByCurrentBitmap(Context context, int avChannel, String path) {
		snap(avChannel, new String[] { path });
	}

	private void snap(int ch, final String[] snap) {
		final Bitmap bmp = lastFrames.get(ch);
		if (bmp != null)
			worker.execute(() -> snapshot(bmp, snap));
		else
			snapshots.put(ch, snap);
	}

	private void snapshot(Bitmap bmp, String[] snap) {
		png(bmp, snap[0]);
		CameraListener l = cameraListener;
		if (snap.length > 1 && l != null)
			l.OnSnapshotComplete();
	}

	private static void png(Bitmap bmp, String path) {
		try (OutputStream out = new FileOutputStream(path)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file gets JPEG images written back to back, one per shown frame, not the video stream
	 * the SDK records, and the flag b is ignored.
	 */
	public synchronized boolean startRecording(String path, boolean b) {
		try {
			recorder = new BufferedOutputStream(new FileOutputStream(path));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private synchronized void record(Bitmap bmp) {
		if (recorder != null)
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, recorder);
	}

	public synchronized void stopRecording() {
		if (recorder == null)
			return;
		try {
			recorder.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		recorder = null;
		if (thumbnailPath != null && lastFrame != null)
			png(lastFrame, thumbnailPath.replaceAll("\\.[^./]*$", "") + ".png");
	}

	public void setThumbnailPath(String recordPath, Context context) {
		thumbnailPath = recordPath;
	}

	/**
	 * No audio is received or played in this stub: the channel only joins the listening set and
	 * the listener is told, whereas the SDK plays the camera's sound; startSpeaking likewise sends
	 * nothing.
	 */
	public void startListening(final int avChannel, boolean b) {
		worker.execute(() -> {
			boolean ok = channels.contains(avChannel);
			if (ok)
				listening.add(avChannel);
			for (IRegisterIOTCListener l : listeners)
				l.retStartListen(this, avChannel, ok);
		});
	}

	public void stopListening(int avChannel) {
		worker.execute(() -> listening.remove(avChannel));
	}

	public void startSpeaking(final int avChannel) {
		worker.execute(() -> {
			boolean ok = channels.contains(avChannel);
			if (ok)
				speaking.add(avChannel);
			for (IRegisterIOTCListener l : listeners)
				l.retStartChannel(this, avChannel, ok ? 0 : -1);
		});
	}

	public void stopSpeaking(int avChannel) {
		worker.execute(() -> speaking.remove(avChannel));
	}

	/**
	 * Nothing in this stub reads this flag, so no echo cancelling takes place, unlike in the SDK.
	 */
	public void startAcousticEchoCanceler() {
		echoCanceler = true;
	}

	public void stopAcousticEchoCanceler() {
		echoCanceler = false;
	}

	public int getVideoCodecId(int avChannel) {
		return 0x4E;
	}

	public int getAudioInputCodecId(int avChannel) {
		return audioInputCodec;
	}

	public void setAudioInputCodecId(int avChannel, int codecId) {
		audioInputCodec = codecId;
	}

	public int getAudioOutputCodecId(int avChannel) {
		return SimCamera.AUDIO_CODEC;
	}

	private void session(int code) {
		for (IRegisterIOTCListener l : listeners)
			l.receiveSessionInfo(this, code);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
