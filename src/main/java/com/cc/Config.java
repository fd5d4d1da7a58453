package com.cc;

import android.content.Context;

import java.io.File;

public class Config {

	/** The app's storage folder, ending in "/"; created if missing. */
	public static String getLocalPathRoot(Context context) {
		File root = context.getExternalFilesDir(null);
		root.mkdirs();
		return root.getAbsolutePath() + "/";
	}

	/** The one photo file that the camera, crop and album pick write and report. */
	public static String getPhotoPath(Context context) {
		return getLocalPathRoot(context) + "photo.jpg";
	}
}
