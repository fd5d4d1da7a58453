/*
 * Robolectric tests for QQ and Weibo login and for QQ sharing, against a local HttpServer that
 * plays both APIs. setUp points Tencent and UsersAPI at the server and logs out of QQ. The server
 * answers user info, records the body of each upload, and gives Weibo user data with a status a
 * test can change. answerStarted answers the activities the SDKs start. Background results are
 * awaited through the signals that ShadowSpCommon records.
 */
package com.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Await.await;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tauth.Tencent;
import com.weibo.sdk.android.api.UsersAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import engine.ShadowSpCommon;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	private HDCocos2dxActivity main;
	private HttpServer api;
	/**
	 * volatile because the server thread and the test thread share these: the server writes
	 * uploaded, and the test writes weiboStatus for the server to read.
	 */
	private volatile byte[] uploaded;
	private volatile int weiboStatus = 200;

	@Before
	public void setUp() throws Exception {
		main = Robolectric.setupActivity(HDCocos2dxActivity.class);
		shadowOf(main).getNextStartedActivityForResult(); // the splash
		Tencent.createInstance("", main).logout(main);
		api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		api.createContext("/user/get_simple_userinfo", answer("{\"ret\":0,\"nickname\":\"nick\"}"));
		api.createContext("/photo/upload_pic", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// Keeps the whole request body so that the picture test can look for the file's
				// bytes in it.
				uploaded = readAll(exchange.getRequestBody());
				answer("{\"ret\":0}").handle(exchange);
			}
		});
		api.createContext("/users/show.json", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// Status 200 returns a user; any other status returns an error body with that same
				// status.
				byte[] body = (weiboStatus == 200 ? "{\"id\":12345,\"name\":\"weibo user\"}" : "{\"error_code\":21327}").getBytes();
				exchange.sendResponseHeaders(weiboStatus, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		api.start();
		String url = "http://127.0.0.1:" + api.getAddress().getPort() + "/";
		Tencent.setApiServer(url);
		UsersAPI.setApiServer(url);
	}

	@After
	public void tearDown() {
		api.stop(0);
	}

	private static HttpHandler answer(final String json) {
		return new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] body = json.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		};
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until end of stream, copying only the n bytes that each read filled.
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static Callable<Boolean> signalled(final ShadowSpCommon engine, final String signal) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// await polls this until the engine has been sent the signal.
				return engine.signals().contains(signal);
			}
		};
	}

	/** Plays the app that the SDK started: it answers the request with this result. */
	private IntentForResult answerStarted(int resultCode, Intent result) {
		// Takes the activity the SDK started and delivers the result to it as if that activity had
		// finished.
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(started.intent, resultCode, result);
		return started;
	}

	/** Logs in to QQ and plays QQ granting it; returns what the engine heard. */
	private ShadowSpCommon loginToQQ() {
		SpQQ qq = new SpQQ();
		qq.login();
		// Grants the login with an openid, a token and a lifetime of 7776000 seconds, which is 90
		// days.
		answerStarted(Activity.RESULT_OK, new Intent().putExtra("openid", "oid")
				.putExtra("access_token", "tok").putExtra("expires_in", "7776000"));
		return Shadow.extract(qq);
	}

	/** Logs in to Weibo and plays Weibo granting it; returns what the engine heard. */
	private ShadowSpCommon loginToWeibo() {
		SpSinaWeibo weibo = new SpSinaWeibo();
		weibo.login();
		// expires_in is 3600 seconds; weiboLoginBindsTheAccount checks that it is stored as an
		// absolute time in milliseconds.
		answerStarted(Activity.RESULT_OK, new Intent().putExtra("access_token", "wtok")
				.putExtra("expires_in", "3600").putExtra("uid", "12345"));
		return Shadow.extract(weibo);
	}

	@Test
	public void qqLoginBindsTheAccountAndASecondLoginLogsOut() throws Exception {
		ShadowSpCommon engine = loginToQQ();
		await(signalled(engine, SpCommon.kSignalSpBindSuccess));
		assertEquals("tok", engine.data.get("access_token"));
		assertEquals("oid", engine.data.get("userid"));
		assertEquals("7776000", engine.data.get("expiration_date"));
		assertEquals(true, engine.data.get(SpCommon.kBindedKey));
		// The bind saves the account data exactly once.
		assertEquals(1, engine.saves);

		// The first login after binding starts no activity; the one after it starts one again.
		new SpQQ().login();
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		new SpQQ().login();
		assertNotNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void qqShareOfAQuestionReportsTheQQAppsAnswer() {
		SpContent question = new SpContent();
		question.idQuestion = 7;
		question.text = "listen";
		question.musicweb = "http://music.example/7";
		// Three answers: OK with an empty intent, cancel with no intent, and OK with error_code
		// -6; the first two count as success and only the error code gives failure.
		int[] results = { Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_OK };
		Intent[] answers = { new Intent(), null, new Intent().putExtra("error_code", -6) };
		String[] expected = { SpCommon.kSignalSpShareSuccess, SpCommon.kSignalSpShareSuccess, SpCommon.kSignalSpShareFailed };
		for (int i = 0; i < 3; i++) {
			SpQQ qq = new SpQQ();
			qq.share(question);
			Intent started = answerStarted(results[i], answers[i]).intent;
			assertEquals("listen", started.getStringExtra("summary"));
			assertEquals("http://music.example/7", started.getStringExtra("targetUrl"));
			// A new SpQQ on each pass keeps each share's signals separate.
			assertEquals(Collections.singletonList(expected[i]), ((ShadowSpCommon) Shadow.extract(qq)).signals());
		}
	}

	@Test
	public void qqShareOfAPictureUploadsTheWholeFile() throws Exception {
		byte[] picture = new byte[5000];
		// 5000 seeded random bytes, which the upload must contain as one unbroken run.
		new Random(1).nextBytes(picture);
		File file = File.createTempFile("share", ".jpg");
		Files.write(file.toPath(), picture);
		SpContent content = new SpContent();
		content.image = file.getPath();
		SpQQ qq = new SpQQ();
		qq.share(content);
		await(signalled((ShadowSpCommon) Shadow.extract(qq), SpCommon.kSignalSpShareSuccess));
		// indexOfSubList finds the file's bytes, in order, inside an upload body that may carry
		// more data around them.
		assertTrue(Collections.indexOfSubList(toList(uploaded), toList(picture)) >= 0);
	}

	private static java.util.List<Byte> toList(byte[] bytes) {
		Byte[] boxed = new Byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			boxed[i] = bytes[i];
		}
		return Arrays.asList(boxed);
	}

	@Test
	public void networkErrorsFailTheUploadAndBothBinds() throws Exception {
		// Binding port 0 and then closing it leaves a port that is very likely free, so
		// connections to it are refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Tencent.setApiServer("http://127.0.0.1:" + closed.getLocalPort() + "/");
		UsersAPI.setApiServer("http://127.0.0.1:" + closed.getLocalPort() + "/");
		SpContent content = new SpContent();
		content.image = File.createTempFile("share", ".jpg").getPath();
		SpQQ upload = new SpQQ();
		upload.share(content);
		// The upload fails first; each login then gets its grant, but its follow-up API call
		// cannot connect.
		await(signalled((ShadowSpCommon) Shadow.extract(upload), SpCommon.kSignalSpShareFailed));

		await(signalled(loginToQQ(), SpCommon.kSignalSpBindFailed));
		await(signalled(loginToWeibo(), SpCommon.kSignalSpBindFailed));
	}

	@Test
	public void weiboLoginBindsTheAccount() throws Exception {
		ShadowSpCommon engine = loginToWeibo();
		await(signalled(engine, SpCommon.kSignalSpBindSuccess));
		// The stored expiry is the current time plus expires_in, so 3600 s becomes the current
		// millis plus 3,600,000.
		assertEquals(String.valueOf(ShadowSystem.currentTimeMillis() + 3600 * 1000L), engine.data.get("expiration_date"));
		assertEquals("wtok", engine.data.get("access_token"));
		assertEquals("12345", engine.data.get("userid"));
		assertEquals("", engine.data.get("access_secret"));
		assertEquals(true, engine.data.get(SpCommon.kBindedKey));
		assertEquals(1, engine.saves);
	}

	@Test
	public void weiboApiErrorFailsTheBindAndCancelSendsNothing() throws Exception {
		// A non-200 status makes the users/show call fail.
		weiboStatus = 400;
		ShadowSpCommon engine = loginToWeibo();
		await(signalled(engine, SpCommon.kSignalSpBindFailed));
		// A failed bind still saves once, with the bound flag set to false.
		assertEquals(false, engine.data.get(SpCommon.kBindedKey));
		assertEquals(1, engine.saves);

		SpSinaWeibo cancelled = new SpSinaWeibo();
		cancelled.login();
		answerStarted(Activity.RESULT_CANCELED, null);
		// Runs anything posted to the main looper before checking that the cancelled login sent no
		// signal.
		ShadowLooper.idleMainLooper();
		assertTrue(((ShadowSpCommon) Shadow.extract(cancelled)).signals().isEmpty());
	}
}
