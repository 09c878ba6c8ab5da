/*
 * Runs SocketService directly, with a local socket as the PC. The first test checks that a message
 * cut into pieces is still read whole. It also checks the info and port replies, the connected
 * broadcast with its port, and that a second configuration start empties the UI folder. The second
 * test occupies port 33233 first, then collects uncaught exceptions from every thread the service
 * starts. It expects that list to stay empty.
 */
package com.privaria.project.flashgame4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.privaria.project.flashgame4.service.SocketService;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {

	@Test
	public void answersInfoAndPort() throws Exception {
		// startCommand(0, 1) delivers onStartCommand with flags 0 and start id 1.
		Harness pc = new Harness(Robolectric.buildService(SocketService.class).create().startCommand(0, 1)).connect();
		try {
			// a message that arrives in pieces, cut inside "17WE" and inside its length
			byte[] ask = { '1', '7', 'W', 'E', 4, 0, 0, 0, 100, 0, 0, 0 };
			// With Nagle's algorithm off, each piece below leaves as its own segment, and the
			// sleeps let the service read the partial data.
			pc.socket.setTcpNoDelay(true);
			OutputStream out = pc.socket.getOutputStream();
			// The cuts fall after "17", then after "WE" plus half of the length field, then the
			// rest.
			out.write(ask, 0, 2);
			Thread.sleep(100);
			out.write(ask, 2, 4);
			Thread.sleep(100);
			out.write(ask, 6, 6);
			ByteBuffer info = Harness.le(pc.read(68));
			assertEquals(60, info.getInt(4));
			assertEquals(100, info.getInt(8));
			// Read little-endian, 0xD1, 0x81 is 0x81D1 = 33233, the port that the broadcast then
			// carries.
			pc.send(101, new byte[] { (byte) 0xD1, (byte) 0x81, 0, 0 });
			ByteBuffer port = Harness.le(pc.read(12));
			assertEquals(4, port.getInt(4));
			assertEquals(101, port.getInt(8));
			Intent connected = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
			assertEquals(10000, connected.getIntExtra("isConnect", -1));
			assertEquals(33233, connected.getIntExtra("port", -1));

			// a second configuration empties the UI folder of the first one's files
			pc.send(102, new byte[0]);
			pc.read(12);
			// The name is padded with zeros to 128 bytes, followed by two zero data bytes.
			pc.send(104, Arrays.copyOf("pad.xml".getBytes(), 130));
			pc.read(16);
			pc.send(102, new byte[0]);
			pc.read(12);
			assertEquals(0, RuntimeEnvironment.getApplication().getDir("UI", 0).list().length);
		} finally {
			pc.close();
		}
	}

	@Test
	public void aTakenPortLeavesNoThreadToFail() throws Exception {
		List<Throwable> failed = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Every thread's uncaught exceptions go into the list, so a failure in a server thread
		// reaches the assertion.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> failed.add(e));
		// Holding the port makes the service's own bind on 33233 fail.
		try (ServerSocket taken = new ServerSocket(33233)) {
			Set<Thread> running = Thread.getAllStackTraces().keySet();
			ServiceController<SocketService> service = Robolectric.buildService(SocketService.class).create().startCommand(0, 1);
			// Threads that were not running before the service started are joined for up to a
			// second each, so that their failures are recorded before the check.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (!running.contains(t)) {
					t.join(1000);
				}
			}
			service.destroy();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals("[]", failed.toString());
	}
}
