package com.melvirex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Action names end with the app id, so each handler only reacts to its own app's broadcasts.
 */
public abstract class PushHandler extends BroadcastReceiver {
	private String mAppId;

	public PushHandler(String appId) {
		mAppId = appId;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A null action throws here; actions matching none of the four are ignored.
		if (action.equals("com.goodear.push.notification.Registed_" + mAppId)) {
			String devicePushToken = intent
					.getStringExtra("com.goodear.push.DevicePushToken");
			onRegisted(context, devicePushToken);
		} else if (action.equals("com.goodear.push.notification.OnMessage_" + mAppId)) {
			String message = intent.getStringExtra("com.goodear.push.Payload");
			onMessage(context, message);
		} else if (action.equals("com.goodear.push.notification.Unregisted_" + mAppId)) {
			// A missing result extra reports the unregistration as failed.
			boolean result = intent.getBooleanExtra(
					"com.goodear.push.UnregistResult", false);
			onUnregisted(context, result);
		} else if (action.equals("com.goodear.push.notification.OnError_" + mAppId)) {
			// -1 reaches onError when the intent carries no error id.
			int errorId = intent.getIntExtra("com.goodear.push.ErrorId", -1);
			String errorReason = intent
					.getStringExtra("com.goodear.push.ErrorReason");
			onError(context, errorId, errorReason);
		}
	}

	public abstract void onRegisted(Context context, String devicePushToken);

	public abstract void onMessage(Context context, String message);

	public abstract void onUnregisted(Context context, boolean result);

	public abstract void onError(Context context, int errorId,
			String errorReason);
}
