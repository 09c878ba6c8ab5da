/*
 * Tests how SensorDetectListener turns accelerometer samples into key presses and releases, under
 * Robolectric so that real Sensor and SensorEvent objects can be built. Each test calls listener
 * to get a listener whose callbacks append "down k" or "up k" to the shared calls list. It then
 * pushes samples through feed and compares the recorded calls with what is expected.
 */
package com.privaria.project.flashgame4.sensorUtil;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import com.privaria.project.flashgame4.datastore.SensorData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorDetectListenerTest {
	/**
	 * Shared by every listener built in a test; listener does not clear it, so a test that builds
	 * a second listener must clear it itself.
	 */
	private final List<String> calls = new ArrayList<>();
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	/**
	 * Keys follow the action's position, not its name: in "xpos", "xneg", "yneg", "zpos", xpos is
	 * key 1 and yneg is key 3.
	 */
	private SensorDetectListener listener(int style, String... actions) {
		ArrayList<SensorData> sensors = new ArrayList<>();
		for (int i = 0; i < actions.length; i++) {
			SensorData sd = new SensorData();
			sd.setAction(actions[i]);
			sd.setKey(i + 1);
			sensors.add(sd);
		}
		SensorDetectListener l = new SensorDetectListener(style, sensors);
		l.setOnSensorActionListener(new SensorDetectListener.OnSensorActionListener() {
			public void onDown(SensorData sd) {
				calls.add("down " + sd.getKey());
			}

			public void onUp(SensorData sd) {
				calls.add("up " + sd.getKey());
			}
		});
		return l;
	}

	private void feed(SensorDetectListener l, float x, float y, float z) {
		// Every sample uses the same accelerometer and timestamp 1, so only the x, y and z values
		// differ from one call to the next.
		l.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(1)
				.setValues(new float[] { x, y, z }).build());
	}

	@Test
	public void swingNeedsAFullWindowAndARangeOf27() {
		// Style 1 selects swing detection.
		SensorDetectListener l = listener(1, "xpos", "xneg", "yneg", "zpos");
		for (int i = 0; i < 10; i++) {
			feed(l, i == 0 ? 20 : -20, 0, 0); // the window is not full yet
		}
		assertEquals(List.of(), calls);
		feed(l, 20, 0, 0); // the minimum comes before the maximum: towards +X
		feed(l, 20, 0, 0); // the same flip again does not repeat
		assertEquals(List.of("down 1"), calls);
		l = listener(1, "xpos", "xneg", "yneg", "zpos");
		calls.clear();
		// These ten Y samples are all 0 except the third, which is 13, so this axis's maximum is
		// 13.
		for (int i = 0; i < 10; i++) {
			feed(l, 0, i == 2 ? 13 : 0, 0);
		}
		feed(l, 0, -13.9f, 0); // Y spans 26.9: below 27, still
		feed(l, 0, -14.5f, 20); // Y spans 27.5, more than Z, from its maximum down: towards -Y
		assertEquals(List.of("down 3"), calls);
	}

	@Test
	public void rotationBands() {
		// Style 2 selects rotation; "left" is key 1 and "right" is key 2.
		SensorDetectListener l = listener(2, "left", "right");
		for (float y : new float[] { 5, 5, 9, 0, -5, -9, 2, 10, -2.5f, 1 }) {
			feed(l, 0, y, 0);
		}
		// The ten Y values yield one press and release of key 1, then two of key 2, and each down
		// gets its up before the next down.
		assertEquals(Arrays.asList("down 1", "up 1", "down 2", "up 2", "down 2", "up 2"), calls);
	}
}
