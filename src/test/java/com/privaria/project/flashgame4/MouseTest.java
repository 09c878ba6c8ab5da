package com.privaria.project.flashgame4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.privaria.project.flashgame4.service.GameService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MouseTest {
	private Harness pc;
	private ActivityController<Mouse> controller;
	private Mouse mouse;

	@Before
	public void launch() throws Exception {
		pc = Harness.withGameService();
		// mUDP is only set after the PC connection, and Mouse needs it to send datagrams.
		Harness.waitFor(() -> GameService.mUDP != null);
		controller = Robolectric.buildActivity(Mouse.class).setup();
		mouse = controller.get();
	}

	@After
	public void close() throws Exception {
		pc.close();
		GameService.mUDP = null;
		Mouse.finish_config = false;
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Reads the next datagram: its type and its two arguments. */
	private static String next(DatagramSocket udp) throws Exception {
		// The buffer is larger than 32 bytes, so a longer datagram shows up as a wrong length
		// instead of being cut off.
		DatagramPacket p = new DatagramPacket(new byte[64], 64);
		udp.receive(p);
		assertEquals(32, p.getLength());
		ByteBuffer b = Harness.le(p.getData());
		assertEquals("17WE", new String(p.getData(), 0, 4));
		assertEquals(24, b.getInt(4));
		return b.getInt(8) + " " + b.getInt(12) + " " + b.getInt(16);
	}

	/** The tap timer's thread while it waits for the activity's lock, or null. */
	private static Thread waitingTimer() {
		// "Timer-" is the default name of a java.util.Timer thread. BLOCKED means it is waiting
		// for a monitor, here the one the test holds on mouse.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("Timer-") && t.getState() == Thread.State.BLOCKED)
				.findFirst().orElse(null);
	}

	@Test
	public void touchesArriveAsDatagrams() throws Exception {
		// UDP and TCP ports are separate, so this can share 33233 with the service's TCP port. The
		// timeout turns a missing datagram into a failure instead of a hang.
		try (DatagramSocket udp = new DatagramSocket(33233, InetAddress.getByName("127.0.0.1"))) {
			udp.setSoTimeout(5000);
			View pad = mouse.findViewById(R.id.flTouchPad);
			touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
			touch(pad, MotionEvent.ACTION_MOVE, 30, 50);
			// The move from (10,10) to (30,50) gives the deltas 20 and 40, with type 2.
			assertEquals("2 20 40", next(udp));

			View left = mouse.findViewById(R.id.flLeftButton);
			touch(left, MotionEvent.ACTION_DOWN, 1, 1);
			// The left button is argument 1 and the right button is argument 2. Type 0 is a press
			// and type 1 is a release.
			assertEquals("0 1 0", next(udp));
			touch(left, MotionEvent.ACTION_UP, 1, 1);
			assertEquals("1 1 0", next(udp));
			View right = mouse.findViewById(R.id.flRightButton);
			touch(right, MotionEvent.ACTION_DOWN, 1, 1);
			assertEquals("0 2 0", next(udp));
			touch(right, MotionEvent.ACTION_UP, 1, 1);
			assertEquals("1 2 0", next(udp));

			// a tap presses the left button, and releases it clickTime later
			touch(pad, MotionEvent.ACTION_DOWN, 5, 5);
			touch(pad, MotionEvent.ACTION_UP, 5, 5);
			assertEquals("0 1 0", next(udp));
			assertEquals("1 1 0", next(udp));

			// a second touch that comes just as the next tap's release run starts, while that run
			// waits for it, makes a double click
			touch(pad, MotionEvent.ACTION_DOWN, 5, 5);
			touch(pad, MotionEvent.ACTION_UP, 5, 5);
			assertEquals("0 1 0", next(udp));
			Thread timer;
			// Java monitors are reentrant, so holding mouse's lock does not block touches
			// dispatched on this same thread.
			synchronized (mouse) {
				Harness.waitFor(() -> waitingTimer() != null);
				timer = waitingTimer();
				touch(pad, MotionEvent.ACTION_DOWN, 5, 5);
			}
			// The timer must get the lock and carry on before the up is sent.
			Harness.waitFor(() -> timer.getState() != Thread.State.BLOCKED);
			touch(pad, MotionEvent.ACTION_UP, 5, 5);
			// The first release is the held-back release of the second tap, and the next press and
			// release make the double click.
			assertEquals("1 1 0", next(udp));
			assertEquals("0 1 0", next(udp));
			assertEquals("1 1 0", next(udp));
		}
	}

	@Test
	public void touchesBeforeAPcConnectsSendNothing() {
		// The test has no assertions: it passes as long as none of the touches throws while mUDP
		// is null.
		GameService.mUDP = null; // as before any PC has connected
		touch(mouse.findViewById(R.id.flTouchPad), MotionEvent.ACTION_DOWN, 10, 10);
		touch(mouse.findViewById(R.id.flTouchPad), MotionEvent.ACTION_MOVE, 30, 50);
		touch(mouse.findViewById(R.id.flLeftButton), MotionEvent.ACTION_DOWN, 1, 1);
		touch(mouse.findViewById(R.id.flRightButton), MotionEvent.ACTION_DOWN, 1, 1);
	}

	@Test
	public void keyboardOpensCustomMadeOnceConfigured() {
		View keyboard = mouse.findViewById(R.id.flKeyboardButton);
		keyboard.performClick();
		// While finish_config is false, the keyboard button starts no activity.
		assertNull(shadowOf(mouse).getNextStartedActivity());
		Mouse.finish_config = true;
		keyboard.performClick();
		Intent started = shadowOf(mouse).getNextStartedActivity();
		assertEquals(CustomMade.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void backEndsCanceled() {
		mouse.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(mouse.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mouse).getResultCode());
	}
}
