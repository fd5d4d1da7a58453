/*
 * Hosts the app and lets objects created by the engine reach Android: onCreate stores the instance
 * in a static field that getContext and getActivity return, and on a fresh start it launches
 * SplashActivity. A PhotoProxy, SpSinaWeibo or SpQQ that waits for an activity result puts itself
 * in the matching public field. onActivityResult then hands every result to whichever of them is
 * set. Saved and restored state goes to the photo proxy only. Photo results come back through
 * onGetPhotoData, which forwards them to the engine.
 */
package com.cc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's main activity: the objects that the engine creates reach Android through it.
 */
public class HDCocos2dxActivity extends Activity implements PhotoProxy.OnGetPhotoDataListener {

	/**
	 * Set in onCreate and null before that; each new onCreate overwrites it with the newest
	 * instance.
	 */
	private static HDCocos2dxActivity sActivity;

	public PhotoProxy currentPhotoProxy;
	public SpSinaWeibo currentSpSinaWeibo;
	public SpQQ currentSpQQ;

	public static Context getContext() {
		return sActivity;
	}

	public static HDCocos2dxActivity getActivity() {
		return sActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
		// A null bundle means a fresh start, so the splash is not launched again when the activity
		// is recreated.
		if (savedInstanceState == null) {
			startActivity(new Intent(this, SplashActivity.class));
		}
	}

	/** The engine hears which photo was saved. */
	private native void nativeOnGetPhotoData(int resultCode, String photoData);

	@Override
	public void onGetPhotoData(int resultCode, String photoData) {
		nativeOnGetPhotoData(resultCode, photoData);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// each one clears its own field when it is done, so take all three first
		PhotoProxy photoProxy = currentPhotoProxy;
		SpSinaWeibo spSinaWeibo = currentSpSinaWeibo;
		SpQQ spQQ = currentSpQQ;
		if (photoProxy != null) {
			photoProxy.onActivityResult(requestCode, resultCode, data);
		}
		if (spSinaWeibo != null) {
			spSinaWeibo.onActivityResult(requestCode, resultCode, data);
		}
		if (spQQ != null) {
			spQQ.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (currentPhotoProxy != null) {
			currentPhotoProxy.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (currentPhotoProxy != null) {
			currentPhotoProxy.onHandleSavedInstanceState(savedInstanceState);
		}
	}
}
