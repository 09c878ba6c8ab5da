/*
 * Sends input events as UDP_MSGPacket datagrams from a DatagramSocket on a system-chosen local
 * port to the address and port given at construction.
 */
package com.privaria.project.flashgame4.service;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UDP {

	int port;
	DatagramSocket socket;
	InetAddress IP;

	public static final int KEYDOWN = 0, KEYUP = 1, MOUSEMOVE = 2;

	public UDP(int port, InetAddress mInetAddress) {
		this.port = port;
		try {
			socket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		IP = mInetAddress;
	}

	public void UDP_close() {
		socket.close();
	}

	public void sendKeyPress(int keyId) {
		UDP_MSGPacket msg = new UDP_MSGPacket(KEYDOWN, keyId);
		UDP_send(msg);
	}

	public void sendKeyRelease(int keyId) {
		UDP_MSGPacket msg = new UDP_MSGPacket(KEYUP, keyId);
		UDP_send(msg);
	}

	/**
	 * Mouse moves carry X and Y as the two arguments; key events carry the key id and 0.
	 */
	public void sendMouseMove(int X, int Y) {
		UDP_MSGPacket msg = new UDP_MSGPacket(MOUSEMOVE, X, Y);
		UDP_send(msg);
	}

	/**
	 * Send failures are printed and dropped, so callers get no error; each packet goes to the IP
	 * and port stored by the constructor.
	 */
	public void UDP_send(MSGPacket aPacket) {
		try {

			byte[] byteArray = aPacket.getByteArray();
			DatagramPacket packet = new DatagramPacket(byteArray,
					byteArray.length, IP, port);
			System.out.println("DatagramPacket new");
			socket.send(packet);
			System.out.println("packet send");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
