/*
 * Java peer for a native object whose pointer lives in __this__. emit, emitData, retain and
 * release are native, finalize releases the native reference on collection, and run posts work to
 * the activity's UI thread.
 */
package com.rensabex;

import android.app.Activity;
import android.os.Looper;

import com.cc.HDCocos2dxActivity;

public class Object {
	// native object pointer, accessed by name from native code
	private long __this__ = 0;
	
	@Override
    protected void finalize() throws Throwable {
		super.finalize();
		release();
	}
	
	public native void emit(String event);
	
	public native void emitData(String event, java.lang.Object data);
	
	public void run(Runnable obj) {
		Activity act = HDCocos2dxActivity.getActivity();
		act.runOnUiThread(obj);
	}
	
	public void loop() {
        if (Looper.myLooper() == null) {
                Looper.prepare();
        }
	}
	
	public synchronized native void retain();
	
	public synchronized native void release();
}
