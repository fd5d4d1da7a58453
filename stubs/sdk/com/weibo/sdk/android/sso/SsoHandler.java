/*
 * Stand-in for the Weibo SDK (sign-in service, not rebuilt): authorize starts the Weibo app for a
 * result, authorizeCallBack hands that result to the listener.
 */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboException;

public class SsoHandler {
	public static final String WEIBO_PACKAGE = "com.sina.weibo";
	public static final String ACTION_AUTHORIZE = "com.sina.weibo.action.AUTHORIZE";
	public static final int REQUEST_AUTHORIZE = 0x5B01;

	private final Activity mActivity;
	private final Weibo mWeibo;
	private WeiboAuthListener mListener;

	public SsoHandler(Activity activity, Weibo weibo) {
		mActivity = activity;
		mWeibo = weibo;
	}

	/**
	 * Only the Weibo app is started; the real SDK falls back to a web sign-in page without it.
	 */
	public void authorize(WeiboAuthListener listener) {
		mListener = listener;
		Intent intent = new Intent(ACTION_AUTHORIZE).setPackage(WEIBO_PACKAGE);
		intent.putExtra("appKey", mWeibo.appKey);
		intent.putExtra("redirectUri", mWeibo.redirectUrl);
		mActivity.startActivityForResult(intent, REQUEST_AUTHORIZE);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_AUTHORIZE || mListener == null) {
			return;
		}
		WeiboAuthListener listener = mListener;
		mListener = null;
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onCancel();
		} else if (data.hasExtra("error")) {
			listener.onWeiboException(new WeiboException(data.getStringExtra("error"), resultCode));
		} else {
			listener.onComplete(data.getExtras());
		}
	}
}
