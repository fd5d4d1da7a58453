/*
 * Routes push broadcasts for a single app id to four abstract callbacks that a subclass
 * implements. Each accepted action is a PushUtil action constant followed by "_" and the
 * constructor's app id. Broadcasts carrying other app ids, or any unmatched action, fall through
 * every branch and are ignored.
 */
package com.melvirex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushHandler extends BroadcastReceiver {
	/**
	 * Suffix compared against every incoming action.
	 */
	private String mAppId;

	public PushHandler(String appId) {
		mAppId = appId;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(PushUtil.BROADCAST_INTENT_ACTION_REGISTED + "_" + mAppId)) {
			String devicePushToken = intent
					.getStringExtra(PushUtil.EXTRA_DEVICE_PUSH_TOKEN);
			onRegisted(context, devicePushToken);
		} else if (action.equals(PushUtil.BROADCAST_INTENT_ACTION_ONMESSAGE + "_" + mAppId)) {
			String message = intent.getStringExtra(PushUtil.EXTRA_PAYLOAD);
			onMessage(context, message);
		} else if (action.equals(PushUtil.BROADCAST_INTENT_ACTION_UNREGISTED + "_" + mAppId)) {
			// A missing unregister result is reported as false.
			boolean result = intent.getBooleanExtra(
					PushUtil.INTENT_EXTRA_UNREGIST_RESULT, false);
			onUnregisted(context, result);
		} else if (action.equals(PushUtil.BROADCAST_INTENT_ACTION_ONERROR + "_" + mAppId)) {
			// A missing error id arrives as -1.
			int errorId = intent.getIntExtra(PushUtil.EXTRA_ERROR_ID, -1);
			String errorReason = intent
					.getStringExtra(PushUtil.EXTRA_ERROR_REASON);
			onError(context, errorId, errorReason);
		}
	}

	public abstract void onRegisted(Context context, String devicePushToken);

	public abstract void onMessage(Context context, String message);

	public abstract void onUnregisted(Context context, boolean result);

	public abstract void onError(Context context, int errorId,
			String errorReason);
}
