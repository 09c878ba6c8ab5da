package com.privaria.project.flashgame4;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.privaria.project.flashgame4.service.GameService;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Does the host's part for the tests: starts GameService and plays the PC on 127.0.0.1:33233. */
class Harness {
	final ServiceController<?> service;
	Socket socket;
	DataInputStream in;

	Harness(ServiceController<?> service) {
		this.service = service;
	}

	/** Starts GameService and connects to it as the PC. */
	static Harness withGameService() throws IOException {
		return new Harness(startGameService()).connect();
	}

	/** Creates GameService and hands its binder to bindService, as Android would. */
	static ServiceController<GameService> startGameService() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<GameService> service = Robolectric.buildService(GameService.class).create();
		// Robolectric does not bind on its own. This makes bindService for GameService deliver the
		// service's own binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, GameService.class), service.get().onBind(null));
		return service;
	}

	/** Runs the main looper until the condition holds, failing after five seconds. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Broadcasts and binding callbacks run only when the main looper is idled. The sleep
			// gives the service's threads time to move on.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Every int in these messages is little-endian.
	 */
	static ByteBuffer le(byte[] bytes) {
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	Harness connect() throws IOException {
		socket = new Socket("127.0.0.1", 33233);
		in = new DataInputStream(socket.getInputStream());
		return this;
	}

	/** Closes the PC's end, then destroys the service. */
	void close() throws IOException {
		socket.close();
		service.destroy();
	}

	/** Sends one message: "17WE", the body's length, the command, then the rest of the body. */
	void send(int command, byte[] rest) throws IOException {
		// The length counts the command and the rest: send(101, four bytes) writes 16 bytes with
		// length 8.
		ByteBuffer b = ByteBuffer.allocate(12 + rest.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("17WE".getBytes()).putInt(4 + rest.length).putInt(command).put(rest);
		OutputStream out = socket.getOutputStream();
		out.write(b.array());
		out.flush();
	}

	/** Reads n bytes from the phone while the main looper runs. */
	byte[] read(int n) throws IOException {
		// Polls available() instead of blocking in readFully. Blocking would stop the main looper
		// and any reply that waits on it.
		waitFor(() -> {
			try {
				return in.available() >= n;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}
}
