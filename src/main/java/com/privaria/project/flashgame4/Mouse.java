/*
 * Relays a touchpad and two button areas to a PC as mouse input. Each touch listener calls a
 * handler that works out a movement delta or a button state, then calls a private helper that
 * sends a packet through GameService.mUDP. Tap-to-click is a state machine shared between touch
 * events and Timer tasks, all synchronized on the activity. The service is bound in onCreate and
 * unbound in onDestroy, and the connection receiver is registered only between onResume and
 * onPause. The back key, an OK result from CustomMade and a disconnect broadcast all end the
 * activity through backConnet.
 */
package com.privaria.project.flashgame4;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.privaria.project.flashgame4.datastore.MyHandler2;
import com.privaria.project.flashgame4.service.GameService;
import com.privaria.project.flashgame4.updateUtil.Constant;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that turns touches on a touchpad view and two button views into mouse events sent
 * through GameService.mUDP; tapping the touchpad can also act as a left click. Until a PC has
 * connected, mUDP is null and touches send nothing.
 */
public class Mouse extends BaseMenuActivity implements
		GestureDetector.OnGestureListener {
	private static final String TAG = "RemoteDroid";
	/**
	 * When true, the left and right buttons latch, so each release alternates between sending a
	 * press and a release.
	 */
	private boolean toggleButton = false;
	private boolean leftToggle = false;
	private boolean rightToggle = false;
	/**
	 * Pointer count of the previous touchpad event; a move yields a delta only when this was 1.
	 */
	private int lastPointerCount = 0;
	private float xHistory;
	private float yHistory;
	/**
	 * Time in ms of the last tap event that counts, with 0 meaning reset; it is measured against
	 * Settings.clickTime.
	 */
	private long lastTap = 0;
	private Timer tapTimer;
	/**
	 * Tap flow: NONE, then FIRST once the timer presses, then SECOND on a quick second touch, then
	 * DOUBLE and DOUBLE_FINISH, and back to NONE.
	 */
	private static final int TAP_NONE = 0;
	private static final int TAP_FIRST = 1;
	private static final int TAP_SECOND = 2;
	private static final int TAP_DOUBLE = 3;
	private static final int TAP_DOUBLE_FINISH = 4;
	/**
	 * Tap-to-click state, changed by touch events on the UI thread and by tapTimer tasks on the
	 * timer's own thread, both under this activity's lock, as is tapTimer.
	 */
	private int tapState = TAP_NONE;
	private FrameLayout below;
	private Intent intent;
	
	public static Mouse _instance;	//singleton pattern
	ConnectReceiver connectReceiver;
	
	/**
	 * The keyboard button opens CustomMade only while this is true.
	 */
	public static boolean finish_config=false;
	
	public static MyHandler2 handler;

	private GameUtils.ServiceToken mToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Settings must be loaded before the touch handlers read tapToClick and clickTime.
		Settings.init(getApplicationContext());

		_instance = this;
		/* create receiver */
		connectReceiver = new ConnectReceiver();
		System.out.println("new connectreceiver");

		// The token is held until onDestroy releases it.
		mToken = GameUtils.bindToService(this);
		try {
			setContentView(R.layout.mouse);
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


			// Initiate screen size
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			initTouchpad();
			initLeftButton();
			initRightButton();

			//keyboard button
			below = findViewById(R.id.flKeyboardButton);
			
			//ONCLICK
			below.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(finish_config){
					
						/* start CustomMade activity */
						Intent in = new Intent();
						in.setClass(Mouse.this, CustomMade.class);
						// onActivityResult checks only the result code, not this request code.
						startActivityForResult(in, 10001);
					}
								
					
				}/*end onclick*/
			});/* end onclicklistener */

		} catch (Exception ex) {
		    Log.d(TAG, ex.toString());
			System.out.println("mouse click error");
			
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) 
	{
		switch ( resultCode )
		{
			case Activity.RESULT_OK:
				backConnet();
				break;

			default:
				break;
		}

	}
	// Back to Connection Status
	public void backConnet() {
		intent = getIntent();
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}

	// deal the key back press
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			backConnet();
			break;
		}// switch
		// False is returned for every key, so none is reported as consumed.
		return false;
	}// deal the key back press

	@Override
	protected void onResume() {
		/* register a connection reseiver to receive the message
		 * "BC_TCPconnected"
		 */
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.privaria.project.flashgame4.BC_TCPconnected");
		// Pairs with the unregister in onPause, so disconnects are heard only while in the
		// foreground.
		registerReceiver(connectReceiver, filter);
		super.onResume();
	}
	@Override
	protected void onStop() {
	
		super.onStop();
		
	}
	@Override
	protected void onPause() {
		unregisterReceiver(connectReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		GameUtils.unbindFromService(mToken);
		super.onDestroy();
	}

	private void initTouchpad() {
		FrameLayout fl = findViewById(R.id.flTouchPad);
		fl.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				return onMouseMove(ev);
			}

		});
	}

	private void initLeftButton() {
		FrameLayout fl = findViewById(R.id.flLeftButton);
		fl.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				return onLeftTouch(ev);
			}
		});
	}

	private void initRightButton() {
		FrameLayout iv = findViewById(R.id.flRightButton);
		iv.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				return onRightTouch(ev);
			}
		});
	}

	/**
	 * With clickTime 200: down at 0 and up at 100 starts a timer that presses at once and releases
	 * 200 ms later, a click. A second down before that release cancels the timer and holds the
	 * press (SECOND). An up within clickTime then runs a 10 ms timer for release, press, release,
	 * a double click. A slower up releases, ending a drag.
	 */
	protected synchronized boolean onMouseMove(MotionEvent ev) {

		float xMove = 0;
		float yMove = 0;
		// Fixed at 1, so every pointer-count check below passes.
		int pointerCount = 1;

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (Settings.tapToClick && pointerCount == 1) {
				if (tapState == TAP_NONE) {
					lastTap = System.currentTimeMillis();
				} else if (tapState == TAP_FIRST) {
					if (tapTimer != null) {
						tapTimer.cancel();
						tapTimer = null;
						tapState = TAP_SECOND;
						lastTap = System.currentTimeMillis();
					}
				}

			}

			xHistory = ev.getX();
			yHistory = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (Settings.tapToClick && pointerCount == 1) {
				long now = System.currentTimeMillis();
				// Time since the matching down, or since 0 after a reset, which always exceeds
				// clickTime.
				long elapsed = now - lastTap;

				if (elapsed <= Settings.clickTime) {
					if (tapState == TAP_NONE) {
						lastTap = now;
						tapTimer = new Timer();
						tapTimer.scheduleAtFixedRate(new TimerTask() {

							@Override
							public void run() {
								firstTapUp();
							}

						}, 0, Settings.clickTime);
					} else if (tapState == TAP_SECOND) {
						tapTimer = new Timer();
						tapTimer.scheduleAtFixedRate(new TimerTask() {

							@Override
							public void run() {
								secondTapUp();
							}

						}, 0, 10);
					}
				} else {
					lastTap = 0;
					if (tapState == TAP_SECOND) {
						tapState = TAP_NONE;
						lastTap = 0;
						leftButtonUp();
					}
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (pointerCount == 1) {
				if (lastPointerCount == 1) {
					// Delta from the last event; at 276 it is cut to int, so 100.0 to 103.7 sends
					// 3 and the 0.7 is lost.
					xMove = ev.getX() - xHistory;
					yMove = ev.getY() - yHistory;
				}
				xHistory = ev.getX();
				yHistory = ev.getY();
			}
			mouseMove((int) xMove, (int) yMove);
			break;
		}

		lastPointerCount = pointerCount;

		// True keeps the later events of the gesture coming to this view.
		return true;
	}

	protected synchronized void secondTapUp() {
		// Clears the left latch so a later left-button press does not send an extra release first.
		leftToggle = false;
		if (tapState == TAP_SECOND) {
			leftButtonUp();
			lastTap = 0;
			tapState = TAP_DOUBLE;
		} else if (tapState == TAP_DOUBLE) {
			leftButtonDown();
			tapState = TAP_DOUBLE_FINISH;
		} else if (tapState == TAP_DOUBLE_FINISH) {
			leftButtonUp();
			tapState = TAP_NONE;
			// Cancelling from inside its own task stops any further runs.
			tapTimer.cancel();
			tapTimer = null;
		}
	}

	protected synchronized void firstTapUp() {
		// Runs at once to press, then one period later to release and stop, unless a second touch
		// cancels the timer first.
		leftToggle = false;
		if (tapState == TAP_NONE) {

			tapState = TAP_FIRST;
			leftButtonDown();

		} else if (tapState == TAP_FIRST) {
			leftButtonUp();
			tapState = TAP_NONE;
			lastTap = 0;
			tapTimer.cancel();
			tapTimer = null;
		}
	}

	/**
	 * Without latching, down presses (first releasing a latched press) and up releases; with
	 * latching, each up flips the state.
	 */
	protected boolean onLeftTouch(MotionEvent ev) {
		switch (ev.getAction()) {
		// just click once route
		case MotionEvent.ACTION_DOWN: // pressed
			if (!toggleButton) {

				if (leftToggle) {
					leftButtonUp();
					leftToggle = false;
				}
				leftButtonDown();

			}
			break;
		case MotionEvent.ACTION_UP: // pressed off
			if (!toggleButton) {
				leftButtonUp();
			} else {
				if (leftToggle) {
					leftButtonUp();
				} else {
					leftButtonDown();
				}
				leftToggle = !leftToggle;
			}

			break;
		default:
			break;
		}
		return true;
	}

	private void moveMouseWithSecondFinger(MotionEvent ev) {
	}

	private synchronized void leftButtonDown() {
		if (GameService.mUDP != null)
			GameService.mUDP.sendKeyPress(1);
		System.out.println("send leftbutton down");
	}

	private synchronized void leftButtonUp() {
		if (GameService.mUDP != null)
			GameService.mUDP.sendKeyRelease(1);
		
	}

	protected boolean onRightTouch(MotionEvent ev) {
		switch (ev.getAction()) {
		// just click once route
		case MotionEvent.ACTION_DOWN:
			if (!toggleButton) {

				if (rightToggle) {
					rightButtonUp();
					rightToggle = false;
				}
				rightToggle = false;
				rightButtonDown();

			}
			break;
		case MotionEvent.ACTION_UP: // pressed off
			if (!toggleButton) {
				rightButtonUp();
			} else {
				if (rightToggle) {
					rightButtonUp();
				} else {
					rightButtonDown();
				}
				rightToggle = !rightToggle;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			moveMouseWithSecondFinger(ev);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Sent on every move event, even when both deltas are 0.
	 */
	private void mouseMove(int x, int y) {
		if (GameService.mUDP != null)
			GameService.mUDP.sendMouseMove(x, y);
	}

	private void rightButtonDown() {
		if (GameService.mUDP != null)
			GameService.mUDP.sendKeyPress(2);
	}

	private void rightButtonUp() {
		if (GameService.mUDP != null)
			GameService.mUDP.sendKeyRelease(2);
	}

	protected void drawButton(FrameLayout fl, int resid) {
		fl.setBackgroundResource(resid);
	}

	/**
	 * The gesture callbacks do nothing; input arrives through the view touch listeners.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	/* Receiver to receive the results from the other thread or activity */
	private class ConnectReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as -1; only TCP_UNCONNECTED closes the screen.
			int isConnect = intent
					.getIntExtra("isConnect", -1);
			if (Constant.TCP_UNCONNECTED == isConnect) {
				backConnet();
			}

		}

	}

}
