/*
 * Robolectric tests for the WeChat share and follow flows and the Alipay purchase. install adds a
 * package to the shadow package manager, with a support-API value in its meta-data and a launcher
 * activity. shareAndPick shares a song through SpWeiXin, picks one of the three dialog items and
 * returns the activity that started, if any. purchase runs PurchaseAlipay with a fixed order, and
 * each check reads what the engine was signalled from ShadowEngineObject.
 */
package com.cc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.alipay.MobileSecurePayer;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import engine.ShadowEngineObject;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareAndPurchaseTest {
	/**
	 * Toast expected when the installed app's support API is below
	 * SocialPlatform.TIMELINE_SUPPORTED_VERSION.
	 */
	private static final String TOO_OLD = "微信版本过低，请升级微信!";
	private HDCocos2dxActivity main;

	@Before
	public void setUp() {
		main = Robolectric.setupActivity(HDCocos2dxActivity.class);
		// Takes the splash off the queue so that later checks see only what the code under test
		// started.
		shadowOf(main).getNextStartedActivity(); // the splash
	}

	/** Installs a package, with WeChat's support API in its meta-data and a launcher activity. */
	private void install(String packageName, int supportApi) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.metaData = new Bundle();
		// The tests set this to TIMELINE_SUPPORTED_VERSION, which counts as new enough, or to one
		// below it, which counts as too old.
		info.applicationInfo.metaData.putInt(WXAPIFactory.META_SUPPORT_API, supportApi);
		shadowOf(main.getPackageManager()).installPackage(info);
		ComponentName launcher = new ComponentName(packageName, packageName + ".Launcher");
		// The launcher activity gives the follow flow something in the package to start.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(launcher, filter);
	}

	private Intent shareAndPick(int item) {
		SpContent content = new SpContent();
		content.text = "a song";
		content.music = "http://music.example/a.mp3";
		new SpWeiXin().share(content);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Three items: items 0 and 1 pick scenes 0 and 1, and the third starts nothing, as the
		// tests check.
		assertEquals(3, shadowOf(dialog).getItems().length);
		shadowOf(dialog).clickOnItem(item);
		assertFalse(dialog.isShowing());
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void weChatShareSendsTheMusicToTheChosenScene() {
		install("com.tencent.mm", SocialPlatform.TIMELINE_SUPPORTED_VERSION);
		for (int scene = 0; scene < 2; scene++) {
			Intent sent = shareAndPick(scene);
			assertEquals("com.tencent.mm", sent.getPackage());
			assertEquals(scene, sent.getIntExtra("scene", -1));
			assertEquals("a song", sent.getStringExtra("description"));
			assertEquals("http://music.example/a.mp3", sent.getStringExtra("musicUrl"));
			byte[] thumb = sent.getByteArrayExtra("thumbData");
			// The thumbnail is sent as PNG bytes, checked by their first four bytes.
			assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(thumb, 4));
			Bitmap bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
			assertEquals(100, bitmap.getWidth());
			// The thumbnail is 100 x 100.
			assertEquals(100, bitmap.getHeight());
		}
		assertNull(shareAndPick(2));
	}

	@Test
	public void weChatShareNeedsWeChatAndTimelineNeedsANewOne() {
		// With nothing installed, sharing starts nothing.
		assertNull(shareAndPick(0));
		assertEquals("", ShadowToast.getTextOfLatestToast());

		install("com.tencent.mm", SocialPlatform.TIMELINE_SUPPORTED_VERSION - 1);
		// With the support API one below the timeline version, scene 1 starts nothing and the
		// too-old toast shows.
		assertNull(shareAndPick(1));
		assertEquals(TOO_OLD, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void weChatFollowLaunchesANewEnoughWeChat() {
		new SpWeiXin().attention();
		// Following needs the app installed at the timeline version or later; only the last call
		// starts an activity, and it is in that package.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("", ShadowToast.getTextOfLatestToast());

		install("com.tencent.mm", SocialPlatform.TIMELINE_SUPPORTED_VERSION - 1);
		new SpWeiXin().attention();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(TOO_OLD, ShadowToast.getTextOfLatestToast());

		install("com.tencent.mm", SocialPlatform.TIMELINE_SUPPORTED_VERSION);
		new SpWeiXin().attention();
		assertEquals("com.tencent.mm", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
	}

	private PurchaseAlipay purchase() {
		PurchaseAlipay purchase = new PurchaseAlipay();
		purchase.data = "order=1";
		purchase.execute();
		// Runs what was posted back to the main thread before the signals are read.
		ShadowLooper.idleMainLooper();
		return purchase;
	}

	private static java.util.List<String> signals(PurchaseAlipay purchase) {
		return ((ShadowEngineObject) Shadow.extract(purchase)).signals();
	}

	@Test
	public void alipayPurchaseFailsUnlessAlipayAnswersPaid() {
		// With no payment app installed, the purchase fails.
		assertEquals(Collections.singletonList(PurchaseAlipay.kSignalPurchaseFailed), signals(purchase()));

		install("com.alipay.android.app", 0);
		// An installed app that answers unpaid still fails the purchase.
		assertEquals(Collections.singletonList(PurchaseAlipay.kSignalPurchaseFailed), signals(purchase()));

		// Sets the answer this test treats as paid; the finally restores STATUS_UNPAID so later
		// tests are unaffected.
		MobileSecurePayer.answerForTest("9000");
		try {
			String paid = "resultStatus={9000};memo={};result={order=1}";
			PurchaseAlipay purchase = purchase();
			assertEquals(paid, purchase.PayVerfiy);
			// On success PayVerfiy keeps the raw result string, and the signal carries it
			// URL-encoded after "=".
			assertEquals(Collections.singletonList(PurchaseAlipay.kSignalPurchaseAlipaySuccess + "=" + URLEncoder.encode(paid)),
					signals(purchase));
		} finally {
			MobileSecurePayer.answerForTest(MobileSecurePayer.STATUS_UNPAID);
		}
	}
}
