/*
 * Robolectric tests of the game's start path. Launching the main activity must start a
 * SplashActivity whose background bitmap is 480 x 320 and which finishes after two seconds. A
 * photo request's activity result must reach the engine through the shadowed native call, and
 * afterwards the activity's current photo proxy, QQ and Sina Weibo objects must all be null.
 */
package com.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import engine.ShadowHDCocos2dxActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launchShowsSplashThatFinishesAfterTwoSeconds() {
		// setupActivity runs the activity through create, start and resume, so any activity it
		// starts in those steps is queued on its shadow; the first queued one must be the splash.
		HDCocos2dxActivity main = Robolectric.setupActivity(HDCocos2dxActivity.class);
		Intent shown = shadowOf(main).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), shown.getComponent().getClassName());

		// The splash is built from the exact intent the main activity sent, so it sees the same
		// extras that a real start would give it.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shown).setup().get();
		// The background is read from the first child of the content frame, and the width and
		// height are those of the decoded bitmap.
		BitmapDrawable background = (BitmapDrawable) ((ViewGroup) splash.findViewById(android.R.id.content))
				.getChildAt(0).getBackground();
		assertEquals(480, background.getBitmap().getWidth());
		assertEquals(320, background.getBitmap().getHeight());

		// The clock moves 1900 ms and then 100 ms more: the splash must still be up at 1.9 s and
		// finishing by 2.0 s, so its delay lies above 1900 ms and at most 2000 ms.
		ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
		assertFalse(splash.isFinishing());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void activityResultReachesEachCurrentObject() throws Exception {
		HDCocos2dxActivity main = Robolectric.setupActivity(HDCocos2dxActivity.class);
		PhotoProxy proxy = new PhotoProxy();
		proxy.setPhotoType(PhotoProxy.PHOTO_TYPE_PORTRAIT);
		proxy.setmImageUri(Uri.fromFile(new File(Config.getPhotoPath(main))));
		proxy.setOnGetPhotoDataListener(HDCocos2dxActivity.getActivity());
		new SpQQ().login();
		new SpSinaWeibo().login();

		// The "data" extra carries a 320 x 320 bitmap, the shape of a crop result.
		Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
		main.onActivityResult(PhotoProxy.REQUEST_DATA_PHOTO, Activity.RESULT_OK, cropped);

		// RESULT_OK is -1, so the shadow must record exactly one entry, "-1=" followed by the same
		// photo path that was given to the proxy as its image Uri.
		assertEquals(Collections.singletonList(Activity.RESULT_OK + "=" + Config.getPhotoPath(main)),
				((ShadowHDCocos2dxActivity) Shadow.extract(main)).photos);
		assertNull(main.currentPhotoProxy);
		assertNull(main.currentSpQQ);
		assertNull(main.currentSpSinaWeibo);
	}
}
