/*
 * Robolectric tests for the photo dialog, the update service and network tracking. The photo tests
 * build a PhotoProxy whose image Uri is Config.getPhotoPath and click a dialog button. They then
 * play the camera, crop or album activity by writing a JPEG or returning a result, and check
 * through ShadowHDCocos2dxActivity what the engine was told. The update test serves a package from
 * a local HttpServer and drives UpdateService until it stops itself. The network test swaps the
 * shadow connectivity state and then sends a broadcast.
 */
package com.cc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.GoodEar.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import engine.ShadowEngineObject;
import engine.ShadowHDCocos2dxActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUpdateNetworkTest {
	/** Plays the media store: every picked image is the file at path; a scanned file stays a file Uri. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static so a test can set it before the provider instance, which Robolectric creates,
		 * answers a query.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			// Returns one row whatever the query, so any content Uri resolves to this path.
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private HDCocos2dxActivity main;

	@Before
	public void setUp() {
		main = Robolectric.setupActivity(HDCocos2dxActivity.class);
		// setupActivity runs onCreate, which starts the splash; taking it off the queue makes the
		// next started activity the one a test is looking for.
		shadowOf(main).getNextStartedActivityForResult(); // the splash
		// Registered under MediaStore.AUTHORITY so that the album path's content queries land in
		// MediaStoreProvider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	private PhotoProxy proxyShowing(Object type) throws Exception {
		PhotoProxy proxy = new PhotoProxy();
		// The proxy saves its photo to this Uri, which assertPhotoReported decodes; without it
		// showPhotoDialog throws, as the close test checks.
		proxy.setmImageUri(Uri.fromFile(new File(Config.getPhotoPath(main))));
		// Results reach the engine through the activity's listener, and its shadow records them.
		proxy.setOnGetPhotoDataListener(HDCocos2dxActivity.getActivity());
		proxy.showPhotoDialog(type);
		return proxy;
	}

	private Intent click(int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(button).performClick();
		// Every button closes the dialog; the close button starts nothing, so this returns null
		// for it.
		assertFalse(dialog.isShowing());
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		return started == null ? null : started.intent;
	}

	private static void writeJpeg(File file, int w, int h) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		// A blank bitmap compressed at quality 90 is enough for a decodable JPEG of the given
		// size.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** The engine heard of the saved photo times times, each with RESULT_OK and its path. */
	private void assertPhotoReported(int times) {
		String path = Config.getPhotoPath(main);
		// Each report is recorded as "resultCode=path", so two reports give two copies of "-1="
		// plus the photo path, since RESULT_OK is -1.
		assertEquals(Collections.nCopies(times, Activity.RESULT_OK + "=" + path),
				((ShadowHDCocos2dxActivity) Shadow.extract(main)).photos);
		// Decoding shows that the file holds an image, not only that a report was made.
		assertNotNull(BitmapFactory.decodeFile(path));
	}

	@Test
	public void cameraPhotoIsSavedAndReported() throws Exception {
		proxyShowing(PhotoProxy.PHOTO_TYPE_PIC);
		Intent camera = click(R.id.photograph_btn);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Plays the camera: writes into the output Uri the proxy chose, then answers OK with no
		// data.
		writeJpeg(new File(output.getPath()), 640, 480);
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		assertPhotoReported(1);
	}

	@Test
	public void portraitIsCroppedToTheGivenSize() throws Exception {
		// A plain portrait type is expected to crop to 320 x 320; a CropInfo passes its own 200 x
		// 100, which must reach both the aspect and the output extras.
		Object[] types = { PhotoProxy.PHOTO_TYPE_PORTRAIT, new PhotoProxy.CropInfo(200, 100, PhotoProxy.PHOTO_TYPE_PORTRAIT) };
		int[][] sizes = { { 320, 320 }, { 200, 100 } };
		for (int i = 0; i < 2; i++) {
			proxyShowing(types[i]);
			Intent camera = click(R.id.photograph_btn);
			writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 640, 480);
			shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);

			// For a portrait, the camera result starts the crop activity instead of reporting at
			// once.
			Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
			assertEquals("com.android.camera.action.CROP", crop.getAction());
			assertArrayEquals(sizes[i], new int[] { crop.getIntExtra("aspectX", 0), crop.getIntExtra("aspectY", 0) });
			assertArrayEquals(sizes[i], new int[] { crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0) });
			// assertPhotoReported(i + 1) below shows that this bitmap-less OK result added no
			// report.
			main.onActivityResult(PhotoProxy.REQUEST_DATA_PHOTO, Activity.RESULT_OK, new Intent()); // no bitmap: nothing to save
			Bitmap cropped = Bitmap.createBitmap(sizes[i][0], sizes[i][1], Bitmap.Config.ARGB_8888);
			shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
			// Reports add up across the loop, so the second pass expects two.
			assertPhotoReported(i + 1);
			// The saved width follows the returned bitmap, for example 200 on the CropInfo pass.
			assertEquals(sizes[i][0], BitmapFactory.decodeFile(Config.getPhotoPath(main)).getWidth());
		}
	}

	@Test
	public void albumPictureIsReadSavedAndReported() throws Exception {
		File picked = File.createTempFile("picked", ".jpg");
		writeJpeg(picked, 800, 600);
		// The provider resolves any picked content Uri to this file.
		MediaStoreProvider.path = picked.getPath();

		proxyShowing(PhotoProxy.PHOTO_TYPE_PIC);
		Intent album = click(R.id.album_btn);
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		assertEquals("image/*", album.getType());
		// The album result carries a content Uri, which the provider resolves to the picked file
		// before it is saved to the photo path.
		shadowOf(main).receiveResult(album, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertPhotoReported(1);
	}

	@Test
	public void closeStartsNothingAndAMissingImageUriThrows() throws Exception {
		proxyShowing(PhotoProxy.PHOTO_TYPE_PIC);
		assertNull(click(R.id.close_btn));
		try {
			new PhotoProxy().showPhotoDialog(PhotoProxy.PHOTO_TYPE_PIC);
			throw new AssertionError("no image Uri must throw");
		} catch (Exception expected) {
			assertEquals("没有设置图片路径", expected.getMessage());
		}
	}

	/** Runs the update service for url, the clock going on faster than a real one, until it stops itself. */
	private Notification update(String url) throws Exception {
		// Starts the service with the package URL and hint as extras, as one start command with
		// flags 0 and startId 1.
		UpdateService service = Robolectric.buildService(UpdateService.class,
				new Intent().putExtra("packageUrl", url).putExtra("packageHint", "GoodEar 2")).create().startCommand(0, 1).get();
		// Each round sleeps 20 ms of real time and advances the main looper by 100 ms, so the
		// download thread gets real time while posted work runs five times faster; 500 rounds cap
		// the real sleep at about 10 seconds.
		for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		// The last progress notification lives in the private field mNotification, so it is read
		// by reflection and kept in lastProgress for the caller.
		Field progress = UpdateService.class.getDeclaredField("mNotification");
		progress.setAccessible(true);
		lastProgress = (Notification) progress.get(service);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The caller treats the notification posted with id 1 as the final one.
		return shadowOf(nm).getNotification(1);
	}

	private Notification lastProgress;

	@Test
	public void updateDownloadsThePackageAndOffersToInstallIt() throws Exception {
		// 20000 seeded random bytes give a body that a truncated or altered download would not
		// match.
		final byte[] apk = new byte[20000];
		new Random(2).nextBytes(apk);
		// Port 0 lets the system choose a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app.apk", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				exchange.sendResponseHeaders(200, apk.length);
				exchange.getResponseBody().write(apk);
				exchange.close();
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			Notification done = update(base + "/app.apk");
			// The service saves the download as tmp.apk in the app's storage folder.
			File saved = new File(Config.getLocalPathRoot(main) + "tmp.apk");
			assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
			FrameLayout parent = new FrameLayout(main);
			android.view.View progressView = lastProgress.contentView.apply(main, parent);
			// Once the download ends, the last progress view shows 100% and a full bar.
			assertEquals("100%", ((TextView) progressView.findViewById(R.id.pt)).getText().toString());
			assertEquals(100, ((ProgressBar) progressView.findViewById(R.id.pb)).getProgress());
			Intent install = shadowOf(done.contentIntent).getSavedIntent();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			// The final notification's intent opens the saved file as a package to install.
			assertEquals(Uri.fromFile(saved), install.getData());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(1, main.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getInt("version_code", -1));

			// The server has no context for this path and so answers 404; the final notification's
			// ticker must then carry the failure text.
			assertEquals("网络发生错误，已经取消下载,请重新下载", update(base + "/missing.apk").tickerText.toString());
		} finally {
			server.stop(0);
		}
	}

	private void setNetworks(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both network types are replaced on each call, so no state from an earlier call lingers.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_MOBILE, 0, true, mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void networkFollowsConnectivityBroadcasts() {
		setNetworks(true, false);
		// Network reads the current state when it is constructed, before any broadcast.
		Network network = new Network();
		assertTrue(network.WIFI);
		assertFalse(network.MOBILE);

		setNetworks(false, true);
		// Only the broadcast makes the existing Network see the new state; idling the looper
		// delivers it.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertFalse(network.WIFI);
		assertTrue(network.MOBILE);
		// Exactly one reachability signal reaches the engine for this change.
		assertEquals(Collections.singletonList(network.kSignalNetworkReachabilityChanged),
				((ShadowEngineObject) Shadow.extract(network)).signals());
	}
}
