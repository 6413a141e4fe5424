package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.SimCamera;
import com.tutk.kalay.camera.MyCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The camera session as the app drives it through MyCamera, against the simulated cameras. */
@RunWith(RobolectricTestRunner.class)
public class CameraSdkTest {
	static final String UID = "SIMIPCAM000000000001";
	final List<int[]> results = new CopyOnWriteArrayList<>();
	final List<byte[]> answers = new CopyOnWriteArrayList<>();
	MyCamera camera;

	final IRegisterIOTCListener listener = new IRegisterIOTCListener() {
		public void receiveFrameData(Camera c, int ch, Bitmap b, boolean k) { }
		public void receiveFrameDataForMediaCodec(Camera c, int ch, byte[] b, int l, int i, byte[] b2, boolean k, int n) { }
		public void receiveFrameInfo(Camera c, int ch, long br, int fr, int on, int fc, int ifc) { }
		public void receiveSessionInfo(Camera c, int code) { results.add(new int[] {-1, code}); }
		public void receiveChannelInfo(Camera c, int ch, int code) { results.add(new int[] {ch, code}); }
		public void receiveIOCtrlData(Camera c, int ch, int type, byte[] data) { if (type == 803) answers.add(data); }
		public void retStartChannel(Camera c, int ch, int r) { }
		public void retStartListen(Camera c, int ch, Boolean r) { }
		public void debugSessionInfo(Camera c, int code) { }
		public void debugChannelInfo(Camera c, int ch, int code) { }
		public void debugIOCtrlData(Camera c, int ch, int type, int size, byte[] data) { }
	};

	@Before
	public void setUp() {
		SimCamera.find(UID).reset();
		MyCamera.init(null);
	}

	@After
	public void tearDown() {
		camera.disconnect();
		MyCamera.uninit();
	}

	private MyCamera connect(String password) throws InterruptedException {
		camera = new MyCamera("cam", UID, "admin", password);
		camera.registerIOTCListener(listener);
		camera.registerIOTCListener(listener);
		camera.connect(UID);
		camera.start(0, "admin", camera.getPassword());
		for (int i = 0; i < 100 && !hasChannelResult(); i++) Thread.sleep(50);
		return camera;
	}

	private boolean hasChannelResult() {
		for (int[] r : results) if (r[0] == 0) return true;
		return false;
	}

	private int channelResult() {
		int code = 0, count = 0;
		for (int[] r : results) if (r[0] == 0) { code = r[1]; count++; }
		assertEquals("a listener registered twice hears each result once", 1, count);
		return code;
	}

	@Test
	public void rightPasswordConnectsTheChannel() throws Exception {
		connect("a12345678");
		assertEquals(Camera.CONNECTION_STATE_CONNECTED, channelResult());
		assertTrue(camera.isSessionConnected() && camera.isChannelConnected(0));
		camera.disconnect();
		for (int i = 0; i < 100 && camera.isSessionConnected(); i++) Thread.sleep(50);
		assertFalse(camera.isChannelConnected(0));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		connect("nope");
		assertEquals(Camera.CONNECTION_STATE_WRONG_PASSWORD, channelResult());
		assertFalse(camera.isChannelConnected(0));
	}

	@Test
	public void qualityAnswerComesFromTheRequest() throws Exception {
		connect("a12345678");
		camera.commandSetStreamReq(0, (byte) 5);
		camera.commandGetQVGAWithChannel(0);
		for (int i = 0; i < 100 && answers.isEmpty(); i++) Thread.sleep(50);
		assertEquals(5, Packet.byteArrayToInt_Little(answers.get(0), 4));
	}
}
