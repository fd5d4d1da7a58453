package com.melvirex;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Like IntentService, the intents are handled in order on one worker thread, but the service does
 * not stop itself once they are handled: its state lasts from one intent to the next.
 */
public abstract class NonStopIntentService extends Service {
	private final String mName;
	private Looper mServiceLooper;
	private Handler mServiceHandler;

	public NonStopIntentService(String name) {
		mName = name;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread thread = new HandlerThread("NonStopIntentService[" + mName + "]");
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new Handler(mServiceLooper) {
			@Override
			public void handleMessage(Message msg) {
				onHandleIntent((Intent) msg.obj);
			}
		};
	}

	@Override
	public void onStart(Intent intent, int startId) {
		mServiceHandler.sendMessage(mServiceHandler.obtainMessage(startId, intent));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mServiceLooper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected abstract void onHandleIntent(Intent intent);
}
