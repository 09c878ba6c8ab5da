package com.privaria.project.flashgame4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.privaria.project.flashgame4.service.SocketService;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {

	@Test
	public void answersInfoAndPort() throws Exception {
		Harness pc = new Harness(Robolectric.buildService(SocketService.class).create().startCommand(0, 1)).connect();
		try {
			pc.send(100, new byte[0]);
			ByteBuffer info = Harness.le(pc.read(68));
			assertEquals(60, info.getInt(4));
			assertEquals(100, info.getInt(8));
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
			pc.send(104, Arrays.copyOf("pad.xml".getBytes(), 130));
			pc.read(16);
			pc.send(102, new byte[0]);
			pc.read(12);
			assertEquals(0, RuntimeEnvironment.getApplication().getDir("UI", 0).list().length);
		} finally {
			pc.close();
		}
	}
}
