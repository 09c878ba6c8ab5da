/*
 * Runs a background check that returns true only when the game package is installed and the server
 * lists a newer version code. SoftwareUpdate.getMessage then holds the update text.
 */
package com.privaria.project.flashgame4.updateUtil;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class VersionAsyncTask extends AsyncTask<Context,String,Boolean>{

	@Override
	protected Boolean doInBackground(Context... params) {
		Context mContext=params[0];
		SoftwareUpdate su = SoftwareUpdate.getInstance();
		Log.d("tttttttttttttttttt", "tttttttttttttttt");
		// Sets the installed flag that the version lookup inside canUpdate depends on.
		if (su.isGameAppExist(mContext)) {
			if (su.canUpdate(mContext)) {
				Log.d("xxxxxxxxxxxxxxx", "xxxxxxxxxxxxxxxxxx");
				return true;

			} else {
				Log.d("yyyyyyyyyyyyyyyyy", "yyyyyyyyyyyyyy");
				return false;
			}
		}
		return false;
	
	}
	

}
