/*
 * Reacts to connectivity broadcasts by storing whether a network is up in the shared
 * PushUtil.networkEnable flag, then asking the push service either to start or to close its
 * connection.
 */
package com.melvirex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = conn.getActiveNetworkInfo();
		// No active network at all (null) is handled the same as a network that exists but is not
		// connected.
		if (net != null && net.isConnected()) {
			PushUtil.networkEnable = true;
			Log.i("PushClient", "call start push service");
			Intent connectIntent = new Intent(PushUtil.INTENT_ACTION_START_PUSH_SERVICE);
			// Limits the start intent to this app's own package.
			connectIntent.setPackage(context.getPackageName());
			context.startService(connectIntent);
		} else {
			PushUtil.networkEnable = false;
			Intent closeIntent = new Intent(context, PushService.class);
			closeIntent.setAction(PushUtil.INTENT_ACTION_CLOSE_CONNECTION);
			context.startService(closeIntent);
		}
	}
}
