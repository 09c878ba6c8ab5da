package com.privaria.project.flashgame4.service;

import java.io.ByteArrayOutputStream;

/**
 * Collects the bytes of a packet: a char as one byte, an int as four bytes in little-endian
 * order, and a byte array as it is.
 */
public class OSCJavaToByteArrayConverter {

	private ByteArrayOutputStream stream = new ByteArrayOutputStream();

	public void write(char c) {
		// Only the low eight bits are written, so a char above 255 loses its high byte.
		stream.write(c);
	}

	public void write(int i) {
		// Low byte first: 0x01020304 is written as 04 03 02 01. The unsigned shift needs no mask
		// for the top byte.
		stream.write(i & 0xFF);
		stream.write((i >> 8) & 0xFF);
		stream.write((i >> 16) & 0xFF);
		stream.write(i >>> 24);
	}

	public void write(byte[] bytes) {
		stream.write(bytes, 0, bytes.length);
	}

	public byte[] toByteArray() {
		return stream.toByteArray();
	}
}
