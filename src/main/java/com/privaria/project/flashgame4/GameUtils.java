/*
 * Starts GameService and binds to it, publishing its interface in the static sService once the
 * connection arrives. Binding is asynchronous, so sService stays null until onServiceConnected
 * runs. The ServiceToken keeps the same context and connection together, which unbindFromService
 * needs to release the binding.
 */
package com.privaria.project.flashgame4;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.privaria.project.flashgame4.service.GameService;
import com.privaria.project.flashgame4.service.IGameService;

/**
 * Starts GameService, binds to it and keeps its interface in sService.
 */
public class GameUtils {
	public static IGameService sService = null;

	public static class ServiceToken {
		Context mContext;
		ServiceConnection mConnection;

		ServiceToken(Context context, ServiceConnection connection) {
			mContext = context;
			mConnection = connection;
		}
	}

	public static ServiceToken bindToService(Context context) {
		Intent intent = new Intent(context, GameService.class);
		// Starting the service as well as binding it keeps the service running after the last
		// unbind.
		context.startService(intent);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				sService = IGameService.Stub.asInterface(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Callers must be ready for sService to become null again after the service goes
				// away.
				sService = null;
			}
		};
		if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			return new ServiceToken(context, connection);
		}
		// A refused bind yields null, which unbindFromService accepts and ignores.
		return null;
	}

	public static void unbindFromService(ServiceToken token) {
		if (token == null) {
			return;
		}
		token.mContext.unbindService(token.mConnection);
	}
}
