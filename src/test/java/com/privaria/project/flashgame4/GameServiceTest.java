/*
 * Plays the PC against GameService over its TCP socket. The first test runs a whole configuration:
 * an info request, then the port, then the configuration start, a file, the finish and a second
 * start. It then sends a key and a mouse move through the bound binder. The second test shows that
 * a PC that closes is reported as disconnected and that a new PC is answered. Each test gets a
 * fresh service and socket from Harness.
 */
package com.privaria.project.flashgame4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;


import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameServiceTest {
	private Application app = RuntimeEnvironment.getApplication();
	private Harness pc;

	@Before
	public void start() throws Exception {
		// The device id must be set before the service is created, because the info reply carries
		// it at offset 44.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		pc = Harness.withGameService();
	}

	@After
	public void stop() throws Exception {
		pc.close();
		// finish_config is static and outlives the test, so it is reset here for the next test.
		Mouse.finish_config = false;
	}

	/** A reply with a body of just the command: "17WE", 4, command. */
	private void assertReply(int command) throws Exception {
		ByteBuffer b = Harness.le(pc.read(12));
		assertEquals(4, b.getInt(4));
		assertEquals(command, b.getInt(8));
	}

	/** The isConnect of the newest connection broadcast, or -1 if none was sent. */
	private int lastConnectState() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Reading the newest broadcast shows the current state even after several broadcasts were
		// sent.
		return sent.isEmpty() ? -1 : sent.get(sent.size() - 1).getIntExtra("isConnect", -1);
	}

	private static byte[] fileBody(String name, String data) {
		// The name is zero-padded to a 128-byte field and the data follows it. "ctl.xml" with
		// "<view_table/>" gives 7 + 121 padding + 13 = 141 bytes. Lengths are counted in chars,
		// which only holds for ASCII.
		byte[] body = Arrays.copyOf(name.getBytes(), 128 + data.length());
		System.arraycopy(data.getBytes(), 0, body, 128, data.length());
		return body;
	}

	@Test
	public void answersThePcAndSendsKeys() throws Exception {
		pc.send(100, new byte[0]);
		// The info reply has 68 bytes: magic, length 60 at offset 4, command 100 at offset 8, the
		// model in 32 bytes at 12, the id in 16 bytes at 44, and width and height at 60 and 64.
		// The length is 68 minus the 8 bytes of magic and length field.
		byte[] info = pc.read(68);
		ByteBuffer b = Harness.le(info);
		assertEquals("17WE", new String(info, 0, 4));
		assertEquals(60, b.getInt(4));
		assertEquals(100, b.getInt(8));
		// trim also strips the zero bytes that pad the text fields.
		assertEquals(android.os.Build.MODEL, new String(info, 12, 32).trim());
		assertEquals("356938035643809", new String(info, 44, 16).trim());
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		assertEquals(dm.widthPixels, b.getInt(60));
		assertEquals(dm.heightPixels, b.getInt(64));

		pc.send(101, new byte[] { 1, 2, 0, 0 });
		assertReply(101);
		assertEquals(10000, lastConnectState());
		pc.send(102, new byte[0]);
		assertReply(102);

		pc.send(104, fileBody("ctl.xml", "<view_table/>"));
		// A saved file is answered with 16 bytes, a length of 8, and the command 104 followed by
		// one more int.
		ByteBuffer saved = Harness.le(pc.read(16));
		assertEquals(8, saved.getInt(4));
		assertEquals(104, saved.getInt(8));
		File ui = app.getDir("UI", 0);
		assertEquals("<view_table/>", new String(Files.readAllBytes(new File(ui, "ctl.xml").toPath())));
		// a name that leaves the UI folder is not written, and gets no reply
		pc.send(104, fileBody("../escaped.txt", "x"));
		pc.send(103, new byte[0]);
		// The reply to 103 is the very next 12 bytes, so nothing was sent for the escaped name. A
		// 16-byte 104 reply would have shifted this read.
		assertReply(103);
		assertTrue(Mouse.finish_config);
		assertFalse(new File(ui.getParentFile(), "escaped.txt").exists());
		// the next configuration starts from an empty UI folder
		pc.send(102, new byte[0]);
		assertReply(102);
		assertFalse(new File(ui, "ctl.xml").exists());

		GameUtils.bindToService(app);
		Harness.waitFor(() -> GameUtils.sService != null);
		GameUtils.sService.sendTCPKeyDown(65);
		GameUtils.sService.sendTCPMouseMove(3, -4);
		// The 64 bytes are two 32-byte records, each with length 24. The first is type 0 with key
		// 65. The second, at offset 32, is type 2 with the move 3, -4.
		ByteBuffer keys = Harness.le(pc.read(64));
		assertArrayEquals(new int[] { 24, 0, 65, 0 }, new int[] { keys.getInt(4), keys.getInt(8), keys.getInt(12), keys.getInt(16) });
		assertArrayEquals(new int[] { 24, 2, 3, -4 }, new int[] { keys.getInt(36), keys.getInt(40), keys.getInt(44), keys.getInt(48) });
	}

	@Test
	public void aPcThatClosesIsReportedAndTheNextIsAnswered() throws Exception {
		// Half-closing sends end of stream to the phone while this end can still read.
		pc.socket.shutdownOutput();
		Harness.waitFor(() -> lastConnectState() == 10001);
		shadowOf(Looper.getMainLooper()).idle();
		// the phone closes its end too
		pc.socket.setSoTimeout(5000);
		// -1 is end of stream, which shows the phone closed its socket. The timeout bounds the
		// wait.
		assertEquals(-1, pc.in.read());
		pc.socket.close();
		// A new socket on the same port must be accepted and answered like the first one.
		pc.connect().send(100, new byte[0]);
		assertEquals(100, Harness.le(pc.read(68)).getInt(8));
	}
}
