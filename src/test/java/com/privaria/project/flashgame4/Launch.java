package com.privaria.project.flashgame4;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privaria.project.flashgame4.service.GameService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app as Android would, with Robolectric as the host: GameService, then Mouse, and
 * keeps the main looper running for -Dlaunch.seconds (120 by default) so that a PC can connect.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		ServiceController<GameService> service = Harness.startGameService();
		// setup runs create, start and resume, as Android does when the screen is shown.
		ActivityController<Mouse> mouse = Robolectric.buildActivity(Mouse.class).setup();
		long seconds = Long.getLong("launch.seconds", 120);
		System.out.println("Launch: Mouse is showing; GameService waits on port 33233 for " + seconds + " s");
		// Robolectric runs the main looper only when asked, so it is idled in a loop. Without
		// that, no broadcast or binding callback would run while a PC is connected.
		long end = System.nanoTime() + seconds * 1000000000L;
		while (System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		System.out.println("Launch: stopping");
		// Torn down in lifecycle order, before the service goes.
		mouse.pause().stop().destroy();
		service.destroy();
	}
}
