/*
 * Runs SoftwareUpdate.Download off the UI thread, with params[0] as the URL and params[1] as the
 * file name under external storage. The result reports success.
 */
package com.privaria.project.flashgame4.updateUtil;

import android.os.AsyncTask;

public class DownloadAsyncTask extends AsyncTask<String, Integer, Boolean> {

	@Override
	protected Boolean doInBackground(String... params) {
		String mrl = params[0];
		String filename = params[1];
		SoftwareUpdate su = SoftwareUpdate.getInstance();

		if (su.Download(mrl, filename) == true) {

			return true;

		}
		return false;
	}

}
