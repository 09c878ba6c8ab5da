/*
 * Checks the exact bytes of UDP_MSGPacket, OSCMessage and TCP_MSGPacket against little-endian
 * arrays built by packet. Each array starts with "17WE" and then lists the expected ints in order.
 */
package com.privaria.project.flashgame4.service;

import static org.junit.Assert.assertArrayEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PacketTest {

	/** "17WE" followed by the ints, little-endian. */
	private static byte[] packet(int... ints) {
		// Four bytes for "17WE" plus four per int; packet(4, 103) is 12 bytes.
		ByteBuffer b = ByteBuffer.allocate(4 + 4 * ints.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("17WE".getBytes());
		for (int i : ints) {
			b.putInt(i);
		}
		return b.array();
	}

	@Test
	public void packetBytes() {
		// Arguments that are not given are sent as zeros: (0, 65) fills the first two of six body
		// ints, which is 24 bytes.
		assertArrayEquals(packet(24, 0, 65, 0, 0, 0, 0), new UDP_MSGPacket(0, 65).getByteArray());
		// Negative values keep their two's-complement form, so -4 is written as FC FF FF FF.
		assertArrayEquals(packet(24, 2, 300, -4, 0, 0, 0), new UDP_MSGPacket(2, 300, -4).getByteArray());
		assertArrayEquals(packet(32, 1, 7, 8, 0, 0, 0), new OSCMessage(1, 7, 8).getByteArray());
		// For a command with no data, the length 4 counts only the command int.
		assertArrayEquals(packet(4, 103), new TCP_MSGPacket(103, RuntimeEnvironment.getApplication()).getByteArray());
		assertArrayEquals(packet(8, 104, 0), new TCP_MSGPacket(104, RuntimeEnvironment.getApplication()).getByteArray());
	}
}
