package com.privaria.project.flashgame4;

import android.app.Activity;

/**
 * The activity that the app's screens extend.
 */
public class BaseMenuActivity extends Activity {
}
