/*
 * Shows the controller described by the XML files that the private "UI" folder holds, and turns
 * its touches and accelerometer gestures into key events for the PC. onCreate picks the
 * alphabetically first XML file and parses it with MyHandler2. It lays out that description's
 * first view as a FrameLayout, with one view per button, and builds a SensorDetectListener only
 * when a sensor list was parsed. Every touch or gesture goes through sendKey to
 * GameUtils.sService, so the service must already be bound when input arrives. onResume and
 * onPause register and unregister the connection receiver and the sensor listener as a pair.
 */
package com.privaria.project.flashgame4;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.privaria.project.flashgame4.datastore.MyHandler2;
import com.privaria.project.flashgame4.datastore.SensorData;
import com.privaria.project.flashgame4.datastore.SensorListData;
import com.privaria.project.flashgame4.datastore.buttondata;
import com.privaria.project.flashgame4.datastore.viewdata;
import com.privaria.project.flashgame4.sensorUtil.SensorDetectListener;
import com.privaria.project.flashgame4.updateUtil.Constant;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

/**
 * Shows the controller that the PC sent into the UI folder: its first view with its buttons,
 * whose touches and the sensor gestures are sent to the PC as key events through GameService.
 */
public class CustomMade extends Activity {
	private static final String TAG = "CustomMade";
	private SensorManager mSensorManager;
	private SensorDetectListener mSensorListener;
	private ConnectReceiver connectReceiver = new ConnectReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getDir creates the folder when it is missing. The trailing separator lets file names
		// from the description be appended directly.
		File dir = getDir("UI", MODE_PRIVATE);
		String path = dir.getPath() + File.separator;
		// With no XML file the array is empty, so xmls[0] throws and the catch below ends the
		// screen.
		String[] xmls = dir.list(new FilenameFilter() {
			public boolean accept(File d, String name) {
				return name.endsWith(".xml");
			}
		});
		MyHandler2 handler = new MyHandler2();
		viewdata view;
		try {
			// Sorting makes the choice stable: with "a.xml" and "pad.xml" present, "a.xml" is
			// parsed.
			Arrays.sort(xmls);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new File(dir, xmls[0]), handler);
			// A description without a view_table gives a null table here, so this throws and the
			// screen finishes.
			view = handler.getViewTableData().get(0);
		} catch (Exception e) {
			Log.e(TAG, "cannot read the controller description", e);
			// The return keeps the rest of onCreate from running on a screen that is finishing
			// with no content.
			finish();
			return;
		}

		// Comparing on the literal also handles a null orientation, and every value except exactly
		// "landscape" gives portrait.
		setRequestedOrientation("landscape".equals(view.orientation)
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		FrameLayout layout = new FrameLayout(this);
		if (view.bg != null && !view.bg.equals("")) {
			layout.setBackground(Drawable.createFromPath(path + view.bg));
		}
		// Buttons are added in description order, so where they overlap a later button is drawn
		// above an earlier one.
		for (int i = 0; i < view.size(); i++) {
			layout.addView(buttonView(view.get(i), path));
		}
		setContentView(layout);

		SensorListData sensors = handler.getSensorListDate();
		// Without a sensor list mSensorListener stays null, and onResume and onPause then skip the
		// sensor calls.
		if (sensors != null) {
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			mSensorListener = new SensorDetectListener(sensors.getStyle(), sensors.getSensorList());
			mSensorListener.setOnSensorActionListener(new SensorDetectListener.OnSensorActionListener() {
				public void onDown(SensorData sd) {
					if (sd == null) {
						return;
					}
					sendKey(sd.getKey(), true);
					// Vibrates for 100 ms, and only for entries whose feedback flag is set.
					if (sd.isFeedback()) {
						((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
					}
				}

				public void onUp(SensorData sd) {
					if (sd != null) {
						sendKey(sd.getKey(), false);
					}
				}
			});
		}
	}

	/**
	 * Sizes come from getwidth and getheight, which take the folder path. A button without a width
	 * or height takes its image's size, for example 60x45 in the test. The x and y margins with
	 * top-left gravity put the button at absolute coordinates.
	 */
	private View buttonView(final buttondata button, String path) {
		View v = new View(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				button.getwidth(path), button.getheight(path), Gravity.LEFT | Gravity.TOP);
		lp.leftMargin = button.getx();
		lp.topMargin = button.gety();
		v.setLayoutParams(lp);
		// StateListDrawable uses the first state that matches, and the empty state set matches
		// every state. The pressed image must therefore be added before the default, or it would
		// never show.
		StateListDrawable images = new StateListDrawable();
		if (button.press != null && !button.press.equals("")) {
			images.addState(new int[] { android.R.attr.state_pressed },
					Drawable.createFromPath(path + button.press));
		}
		if (button.bg != null && !button.bg.equals("")) {
			images.addState(new int[0], Drawable.createFromPath(path + button.bg));
		}
		v.setBackground(images);
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The listener consumes every event, so the view's own touch handling never
					// runs and the pressed state has to be set here.
					v.setPressed(true);
					sendKey(button.getid(), true);
					break;
				case MotionEvent.ACTION_UP:
				// Cancel is treated like up, so the PC never keeps a key held after an interrupted
				// touch.
				case MotionEvent.ACTION_CANCEL:
					v.setPressed(false);
					sendKey(button.getid(), false);
					break;
				}
				return true;
			}
		});
		return v;
	}

	/**
	 * Only RemoteException is caught, so sService must be non-null before any input reaches this
	 * method.
	 */
	private void sendKey(int key, boolean down) {
		try {
			if (down) {
				GameUtils.sService.sendTCPKeyDown(key);
			} else {
				GameUtils.sService.sendTCPKeyUp(key);
			}
		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.privaria.project.flashgame4.BC_TCPconnected");
		// Each registration here must be matched by the unregister calls in onPause. This keeps
		// the screen listening only while it is in the foreground.
		registerReceiver(connectReceiver, filter);
		if (mSensorListener != null) {
			mSensorManager.registerListener(mSensorListener,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	protected void onPause() {
		unregisterReceiver(connectReceiver);
		if (mSensorListener != null) {
			mSensorManager.unregisterListener(mSensorListener);
		}
		super.onPause();
	}

	/* The PC went away: go back to the touchpad, which goes back as well. */
	private class ConnectReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as -1, so only the unconnected value ends the screen.
			if (Constant.TCP_UNCONNECTED == intent.getIntExtra("isConnect", -1)) {
				CustomMade.this.setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}
}
