package com.cc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class Helper {

	public static final String TAG = "cc";

	public static void logv(String msg) {
		Log.v(TAG, msg);
	}

	/** The image at path, sampled down to about w x h. */
	public static Bitmap readBitmapAutoSize(String path, int w, int h) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = PhotoProxy.calculateInSampleSize(options, w, h);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** A w x h bitmap with the drawable drawn into it. */
	public static Bitmap createIconBitmap(BitmapDrawable drawable, int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/** The size in megabytes. */
	public static double photoSize(long bytes) {
		return bytes / (1024.0 * 1024.0);
	}

	/** A new empty .jpg file for the camera to write. */
	public static File createImageFile(Activity activity) throws IOException {
		return File.createTempFile("IMG_" + System.currentTimeMillis(), ".jpg",
				new File(Config.getLocalPathRoot(activity)));
	}
}
