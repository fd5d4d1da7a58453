/*
 * Robolectric tests of the push client against a local PushServer. RegisterService registers an
 * app and leads to PushService opening a WebSocket, and messages then arrive as per-app broadcasts
 * at PushHandler subclasses. The tests also cover heartbeat and reconnect alarms, unregistering,
 * server errors, connectivity changes and the log file. Robolectric only records started services,
 * so startNext and buildService run them by hand, and tearDown destroys each one. setUp points
 * PushUtil's static URLs at the server and resets the static networkEnable flag, which some tests
 * change.
 */
package com.melvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Await.await;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import push.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/** A caller's handler: records what reaches it. */
	static class Recorder extends PushHandler {
		/**
		 * Filled from onReceive on the main looper, and read by the tests through await polling.
		 */
		final List<String> events = new ArrayList<String>();

		Recorder(String appId) {
			super(appId);
		}

		/**
		 * Expected tokens take the form DeviceID:AppID, because that is the DevicePushToken the
		 * local server's subscribe answers.
		 */
		public void onRegisted(Context context, String devicePushToken) {
			events.add("registed " + devicePushToken);
		}

		public void onMessage(Context context, String message) {
			events.add("message " + message);
		}

		public void onUnregisted(Context context, boolean result) {
			events.add("unregisted " + result);
		}

		/**
		 * Only the id is kept, so the assertions match strings such as "error -1".
		 */
		public void onError(Context context, int errorId, String errorReason) {
			events.add("error " + errorId);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final PushServer server = new PushServer();
	/**
	 * Every service started through startNext or by hand is added here, so tearDown can destroy
	 * it.
	 */
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	@Before
	public void setUp() throws Exception {
		// The server binds free ports, so its URL exists only after start, and the PushUtil URLs
		// must be set after this call.
		server.start();
		PushUtil.setPushUrl(server.url());
		PushUtil.setPushVersion("1");
		PushUtil.setCheckUrl(server.url() + "device/navigate");
		// networkEnable is static and some tests set it to false, so each test starts from true.
		PushUtil.networkEnable = true;
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	@After
	public void tearDown() throws Exception {
		for (ServiceController<?> service : services) {
			service.destroy();
		}
		server.stop();
	}

	private Recorder handler(String appId) {
		Recorder recorder = new Recorder(appId);
		IntentFilter filter = new IntentFilter();
		// For app "a" this listens for, among others, com.goodear.push.notification.OnMessage_a,
		// so a recorder only hears broadcasts whose action ends in its own app id.
		for (String action : new String[] { "Registed_", "OnMessage_", "Unregisted_", "OnError_" }) {
			filter.addAction("com.goodear.push.notification." + action + appId);
		}
		app.registerReceiver(recorder, filter);
		return recorder;
	}

	private static Callable<Boolean> has(final List<String> events, final String event) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return events.contains(event);
			}
		};
	}

	/** Plays Android: the service that the manifest names for the next started intent handles it. */
	private ServiceController<?> startNext(Class<? extends android.app.Service> type) {
		// getNextStartedService removes the intent from the queue, so each call consumes exactly
		// one recorded start.
		Intent intent = shadowOf(app).getNextStartedService();
		ServiceController<?> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		services.add(service);
		return service;
	}

	private ScheduledAlarm alarm(String action) {
		// Matches on the action of the intent saved in each alarm's PendingIntent; null means no
		// alarm with that action is scheduled, which is how the tests check that an alarm was
		// cancelled.
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/** Registers app "a" and lets the push service connect; returns the push service. */
	private ServiceController<?> registerAndConnect(Recorder recorder) throws Exception {
		PushUtil.regist(app, "a");
		startNext(RegisterService.class);
		await(has(recorder.events, "registed " + PushUtil.getDeviceID(app) + ":a"));
		// The PushService start may be queued later from a background thread, so the queue is
		// peeked without being consumed until an intent appears; then its action is checked.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).peekNextStartedService() != null;
			}
		});
		Intent push = shadowOf(app).peekNextStartedService();
		assertEquals(PushUtil.INTENT_ACTION_START_PUSH_SERVICE, push.getAction());
		ServiceController<?> service = startNext(PushService.class);
		// Connected means the server holds exactly one WebSocket and the heartbeat alarm is
		// scheduled.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return server.connections() == 1 && alarm(PushUtil.INTENT_ACTION_CONNECTION_HEARTBEAT) != null;
			}
		});
		return service;
	}

	@Test
	public void registerConnectsAndMessagesReachTheirAppOnly() throws Exception {
		Recorder a = handler("a");
		Recorder b = handler("b");
		registerAndConnect(a);

		// 1 means one connected device is subscribed to "a"; the sealed message is DES-encrypted
		// with that device's key, so its arrival shows that the client decrypts.
		assertEquals(1, server.push("a", "plain", false));
		assertEquals(1, server.push("a", "sealed", true));
		await(has(a.events, "message sealed"));
		assertTrue(a.events.contains("message plain"));
		// Each message broadcast must be limited to the app's own package.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (sent.getAction().startsWith(PushUtil.BROADCAST_INTENT_ACTION_ONMESSAGE)) {
				assertEquals(app.getPackageName(), sent.getPackage());
			}
		}

		// The second app registers without another PushService start, so "for b" travels over the
		// existing connection and must not reach a's recorder.
		PushUtil.regist(app, "b");
		startNext(RegisterService.class);
		await(has(b.events, "registed " + PushUtil.getDeviceID(app) + ":b"));
		server.push("b", "for b", false);
		await(has(b.events, "message for b"));
		assertFalse(a.events.contains("message for b"));
	}

	@Test
	public void heartbeatSendsTheRunningCount() throws Exception {
		ServiceController<?> service = registerAndConnect(handler("a"));
		// The heartbeat alarm repeats every 90 000 ms.
		assertEquals(90 * 1000, alarm(PushUtil.INTENT_ACTION_CONNECTION_HEARTBEAT).interval);

		Intent beat = new Intent(app, PushService.class).setAction(PushUtil.INTENT_ACTION_CONNECTION_HEARTBEAT);
		// Two heartbeats are delivered by hand with startIds 2 and 3, and the server must receive
		// "0" and then "1".
		service.withIntent(beat).startCommand(0, 2);
		service.withIntent(beat).startCommand(0, 3);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return server.received.size() == 2;
			}
		});
		assertEquals("[0, 1]", server.received.toString());
	}

	@Test
	public void closedConnectionIsRetriedAndCloseActionDisconnects() throws Exception {
		ServiceController<?> service = registerAndConnect(handler("a"));
		// After a server-side close, the client must schedule a reconnect and cancel the
		// heartbeat. The test relies on Robolectric's clock standing still while await idles the
		// looper, so the trigger must be exactly now plus 30 000 ms.
		server.closeConnections();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return alarm(PushUtil.INTENT_ACTION_TRY_RECONNECT) != null;
			}
		});
		assertEquals(SystemClock.elapsedRealtime() + 30 * 1000, alarm(PushUtil.INTENT_ACTION_TRY_RECONNECT).triggerAtTime);
		assertNull(alarm(PushUtil.INTENT_ACTION_CONNECTION_HEARTBEAT));

		service.withIntent(new Intent(app, PushService.class).setAction(PushUtil.INTENT_ACTION_TRY_RECONNECT)).startCommand(0, 2);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return server.connections() == 1 && alarm(PushUtil.INTENT_ACTION_TRY_RECONNECT) == null;
			}
		});

		// The flag is cleared before the close, and afterwards no reconnect alarm may remain
		// scheduled.
		PushUtil.networkEnable = false;
		service.withIntent(new Intent(app, PushService.class).setAction(PushUtil.INTENT_ACTION_CLOSE_CONNECTION)).startCommand(0, 3);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return server.connections() == 0 && alarm(PushUtil.INTENT_ACTION_CONNECTION_HEARTBEAT) == null;
			}
		});
		assertNull(alarm(PushUtil.INTENT_ACTION_TRY_RECONNECT));
	}

	@Test
	public void networkLossSeenByThePushServiceStopsTheHeartbeat() throws Exception {
		registerAndConnect(handler("a"));
		// A null active network reads as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // the first one only arms it
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertNull(alarm(PushUtil.INTENT_ACTION_CONNECTION_HEARTBEAT));
	}

	@Test
	public void reconnectWaitGrowsByThirtySecondsUpTo1800() throws Exception {
		// Binding port 0 and closing the socket leaves a local port with nothing listening, so
		// every connection attempt fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// The start intent carries the token, key and address itself, which skips register and
		// navigate.
		Intent start = new Intent(PushUtil.INTENT_ACTION_START_PUSH_SERVICE)
				.putExtra(PushUtil.INTENT_EXTRA_DEVICE_TOKEN, "token")
				.putExtra(PushUtil.INTENT_EXTRA_ENCRYPTKEY, "12345678")
				.putExtra(PushUtil.INTENT_EXTRA_SERVER_URL, "127.0.0.1:" + closed.getLocalPort());
		ServiceController<?> service = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
		services.add(service);
		Intent retry = new Intent(app, PushService.class).setAction(PushUtil.INTENT_ACTION_TRY_RECONNECT);
		// The expected wait is min(30 x tries, 1800) s: try 1 gives 30 000 ms, try 10 gives 300
		// 000 ms, and tries 60 and 61 both give 1 800 000 ms, which shows the cap.
		for (int tries = 1; tries <= 61; tries++) {
			final long wait = Math.min(30 * tries, 1800) * 1000L;
			await(new Callable<Boolean>() {
				public Boolean call() {
					ScheduledAlarm alarm = alarm(PushUtil.INTENT_ACTION_TRY_RECONNECT);
					return alarm != null && alarm.triggerAtTime == SystemClock.elapsedRealtime() + wait;
				}
			});
			// startId 1 was used by the first start, so retries use 2 and up.
			service.withIntent(retry).startCommand(0, tries + 1);
		}
	}

	@Test
	public void unregisterReportsWhetherTheServerKnewTheApp() throws Exception {
		Recorder a = handler("a");
		Recorder c = handler("c");
		registerAndConnect(a);

		// Unsubscribing "a" succeeds, while "c" was never subscribed, so the server answers 404
		// and the handler must get false together with error -1.
		PushUtil.unRegist(app, "a");
		startNext(RegisterService.class);
		await(has(a.events, "unregisted true"));

		PushUtil.unRegist(app, "c");
		startNext(RegisterService.class);
		await(has(c.events, "unregisted false"));
		assertTrue(c.events.contains("error -1"));
	}

	@Test
	public void serverErrorsReachTheHandler() throws Exception {
		Recorder a = handler("a");
		// First the meta code is 500 inside an HTTP 200 reply; then HTTP 503 arrives with an empty
		// body. Each must give error -1, and the second must not register.
		server.metaCode = 500;
		PushUtil.regist(app, "a");
		startNext(RegisterService.class);
		await(has(a.events, "error -1"));

		Recorder b = handler("b");
		server.metaCode = 200;
		server.httpStatus = 503;
		PushUtil.regist(app, "b");
		startNext(RegisterService.class);
		await(has(b.events, "error -1"));
		assertFalse(b.events.toString().contains("registed"));
	}

	@Test
	public void handlerDefaultsForMissingExtras() {
		Recorder a = new Recorder("a");
		// Called directly with no extras, the handler must default errorId to -1 and result to
		// false, and it must ignore the broadcast meant for app "b".
		a.onReceive(app, new Intent("com.goodear.push.notification.OnError_a"));
		a.onReceive(app, new Intent("com.goodear.push.notification.Unregisted_a"));
		a.onReceive(app, new Intent("com.goodear.push.notification.OnError_b"));
		assertEquals("[error -1, unregisted false]", a.events.toString());
	}

	@Test
	public void connectivityBroadcastStartsOrClosesThePushService() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric starts with an active network, so the receiver sets the flag and starts the
		// push service by action, limited to the package; offline, it must send an explicit close
		// intent to PushService.
		new ConnectionReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(PushUtil.networkEnable);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(PushUtil.INTENT_ACTION_START_PUSH_SERVICE, start.getAction());
		assertEquals(app.getPackageName(), start.getPackage());

		shadowOf(cm).setActiveNetworkInfo(null);
		new ConnectionReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertFalse(PushUtil.networkEnable);
		Intent close = shadowOf(app).getNextStartedService();
		assertEquals(PushUtil.INTENT_ACTION_CLOSE_CONNECTION, close.getAction());
		assertEquals(PushService.class.getName(), close.getComponent().getClassName());
	}

	@Test
	public void logToFileAppendsOneDatedLinePerCall() throws Exception {
		// Two calls must append two lines to qiyu/push.log on external storage, each as
		// "yyyy-MM-dd HH:mm:ss", a tab, then the text.
		PushUtil.logToFile(app, "first", "push.log");
		PushUtil.logToFile(app, "second", "push.log");
		List<String> lines = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "qiyu/push.log").toPath());
		assertEquals(2, lines.size());
		assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\tfirst"));
		assertTrue(lines.get(1).endsWith("\tsecond"));
	}
}
