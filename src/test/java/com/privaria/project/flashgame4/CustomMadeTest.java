/*
 * Drives CustomMade end to end. The test writes a controller description and its PNG images into
 * the UI folder, starts GameService, connects to it as the PC, binds the service and registers an
 * accelerometer. It checks the landscape orientation and the button positions and sizes. It checks
 * that touches and a sensor swing reach the PC socket as key events. Finally it checks that a
 * disconnect broadcast ends the screen with RESULT_OK.
 */
package com.privaria.project.flashgame4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;


import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CustomMadeTest {
	private Application app = RuntimeEnvironment.getApplication();
	private Harness pc;

	@After
	public void stop() throws Exception {
		pc.close();
	}

	private static void image(File dir, String name, int w, int h) throws Exception {
		// Only the width and height matter here, because a button without a size takes its image's
		// size.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
	}

	/** The next key event on the PC socket: its type and key. */
	private String nextKey() throws Exception {
		// Each key event is 32 little-endian bytes, with the event type at offset 8 and the key at
		// offset 12. Type 0 is a press and type 1 is a release.
		ByteBuffer b = Harness.le(pc.read(32));
		return b.getInt(8) + " " + b.getInt(12);
	}

	@Test
	public void showsTheControllerAndSendsItsKeys() throws Exception {
		// with no description in the UI folder, the screen ends at once
		assertTrue(Robolectric.buildActivity(CustomMade.class).setup().get().isFinishing());
		File ui = app.getDir("UI", 0);
		// The first button has no size and takes its 60x45 image. The second gives 50x40
		// explicitly. The sensor entry maps "xpos" to key 39 with feedback.
		Files.write(new File(ui, "pad.xml").toPath(), ("<controller><sensor_list style=\"1\">"
				+ "<sensor action=\"xpos\" key=\"39\" feedback=\"on\"/></sensor_list>"
				+ "<view_table num=\"1\"><view id=\"1\" bg=\"bg.png\" orientation=\"landscape\">"
				+ "<button id=\"37\" x=\"20\" y=\"30\" bg=\"b.png\" press=\"p.png\"/>"
				+ "<button id=\"38\" x=\"100\" y=\"30\" width=\"50\" height=\"40\"/>"
				+ "</view></view_table></controller>").getBytes());
		image(ui, "bg.png", 200, 100);
		image(ui, "b.png", 60, 45);
		image(ui, "p.png", 60, 45);
		pc = Harness.withGameService();
		GameUtils.bindToService(app);
		// Until the bind completes sService is null, and a touch would fail in sendKey.
		Harness.waitFor(() -> GameUtils.sService != null);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor must exist before the activity is built, because onResume asks for the
		// default accelerometer.
		shadowOf(sensors).addSensor(accelerometer);

		CustomMade screen = Robolectric.buildActivity(CustomMade.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
		// Child 0 of the content frame is the FrameLayout that onCreate sets as content, and its
		// children are the buttons in description order.
		ViewGroup pad = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		View first = pad.getChildAt(0);
		View second = pad.getChildAt(1);
		// The margins give left 20 and top 30, and the first image gives the size 60x45.
		assertEquals("20 30 60 45", first.getLeft() + " " + first.getTop() + " " + first.getWidth() + " " + first.getHeight());
		assertEquals("100 30 50 40", second.getLeft() + " " + second.getTop() + " " + second.getWidth() + " " + second.getHeight());

		long t = SystemClock.uptimeMillis();
		first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals("0 37", nextKey());
		first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals("1 37", nextKey());

		// ten samples fill the window, and a swing from -15 to 14 on X is a flip towards +X
		for (int i = 0; i <= 10; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setTimestamp(i).setValues(new float[] { i < 10 ? -15 : 14, 0, 0 }).build());
		}
		// The gesture sends key 39 as a press, and the entry's feedback flag makes the phone
		// vibrate.
		assertEquals("0 39", nextKey());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		// 10001 is the unconnected state, so the receiver registered in onResume finishes the
		// screen.
		app.sendBroadcast(new Intent("com.privaria.project.flashgame4.BC_TCPconnected").putExtra("isConnect", 10001));
		// The broadcast is delivered on the main looper, which waitFor keeps running.
		Harness.waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}
}
