/*
 * Keeps one WebSocket push connection alive inside a background service and turns its messages
 * into per-app broadcasts. Work arrives as intents handled in onHandleIntent: start, reconnect,
 * heartbeat and close actions. The start and reconnect paths call connect, which encrypts the
 * device token with DES and opens the socket. The socket callbacks and a connectivity receiver
 * registered in onCreate update the shared connectionStats field. They also schedule or cancel
 * AlarmManager alarms, which fire heartbeat and reconnect intents back into this same service.
 */
package com.melvirex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.SystemClock;

import com.melvirex.core.WebSocketConnection;
import com.melvirex.core.WebSocketConnectionHandler;
import com.melvirex.core.WebSocketException;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class PushService extends NonStopIntentService {
	/**
	 * The three connection states; only DISCONNECTED allows a fresh connect, and CONNECTED makes a
	 * start request reconnect the existing socket.
	 */
	private static final int CONNECTION_STATS_CONNECTING = 0;
	private static final int CONNECTION_STATS_CONNECTED = 1;
	private static final int CONNECTION_STATS_DISCONNECTED = -1;
	/**
	 * Shared by the connectivity receiver, the socket callbacks and onHandleIntent, which all read
	 * and write it.
	 */
	private int connectionStats = CONNECTION_STATS_DISCONNECTED;
	private WebSocketConnection mConnection = new WebSocketConnection();
	/**
	 * Heartbeat sequence number sent as text on each heartbeat; reset to 0 whenever the socket
	 * closes or fails to open.
	 */
	private int count = 0;
	private String deviceToken; // 请求制定的token
	private String encryptKey; // 请求制定的加密Key
	private String wsUrl; // 请求制定的url
	private ConnectivityManager mConnectivityManager;
	private BroadcastReceiver mReceiver; // 网络状态监听器
	/**
	 * Drives the reconnect back-off in pendingReConnect; only cancelReconnect resets it to 0.
	 */
	private int mReConnentTryTimes = 0; // 重复次数
	/**
	 * Last connectivity seen by the receiver; starts false, so the first network seen after start
	 * is never treated as a switch to wifi.
	 */
	private boolean mNetWorkConnected;

	/**
	 * False until the first connectivity broadcast arrives, so that broadcast only arms the
	 * receiver and triggers no action.
	 */
	private boolean mNeedCheckNetState = false;

	public PushService() {
		super("Push Service");// 后台服务
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);// 初始化链接管理工具
		// 如果还没有检查过网络，则检查一次
		if (!PushUtil.networkChecked) {
			// networkChecked is static, so this one-off check of PushUtil.networkEnable runs once
			// per process, not once per service creation.
			PushUtil.checkNetworkEnable(getBaseContext());// 先检查网络连接是否正常
			PushUtil.networkChecked = true;// 标记已检查网络
		}
		IntentFilter intentFilter = new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE");// 网络变化过滤器
		// 网络状态监听实现
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// CONNECTIVITY_CHANGE is a sticky broadcast, so one is normally delivered right at
				// registration; skipping it avoids acting on the state the service started with.
				if (!mNeedCheckNetState) {
					mNeedCheckNetState = true;// 初始化网络状态监听器监听状态
				} else {
					boolean switchFromMobile2Wifi = false;// wifi开关状态监听标记
					ConnectivityManager connectivityManager = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);// 取得连接管理器
					NetworkInfo activeNetInfo = connectivityManager
							.getActiveNetworkInfo();// 取得活动的网络信息
					NetworkInfo mobNetInfo = connectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);// 取得移动网络信息
					if (activeNetInfo != null) {
						if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {// 使用移动网络时的处理
							mNetWorkConnected = true;// 网络连接正常
						} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {// 使用wifi网络时的处理
							// Takes the value from before this broadcast, e.g. already connected
							// on mobile (true) and now on wifi gives true, which later forces a
							// reconnect over wifi.
							switchFromMobile2Wifi = mNetWorkConnected;// 标记wifi连接状态
							mNetWorkConnected = true;// 网络连接正常
						}
					} else {// 无网络处理
						// With no active network the connected flag is cleared through the mobile
						// network info; if the device reports no mobile info, the flag keeps its
						// previous value.
						if (mobNetInfo != null) {
							if (mobNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {// 如果之前使用为移动网络
								mNetWorkConnected = false;// 网络无连接
							}

							if (mobNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {// 如果之前使用为wifi网络
								mNetWorkConnected = false;
							}
						}
					}

					// Disconnected and online starts a connection; connected and newly on wifi
					// restarts it; connected but offline only marks the state and stops both
					// alarms.
					if (connectionStats == CONNECTION_STATS_DISCONNECTED
							&& mNetWorkConnected) {
						Intent pushIntent = new Intent(
								PushUtil.INTENT_ACTION_START_PUSH_SERVICE);// 初始化连接服务
						pushIntent.setPackage(getPackageName());
						startService(pushIntent);// 启动连接服务
					} else if (connectionStats == CONNECTION_STATS_CONNECTED
							&& mNetWorkConnected && switchFromMobile2Wifi) {// 已连接时切换到wifi
						Intent pushIntent = new Intent(
								PushUtil.INTENT_ACTION_START_PUSH_SERVICE);
						pushIntent.setPackage(getPackageName());
						startService(pushIntent);
					} else if (connectionStats == CONNECTION_STATS_CONNECTED
							&& !mNetWorkConnected) {// 已连接时网络断开
						connectionStats = CONNECTION_STATS_DISCONNECTED;// 标记连接状态
						cancelHeartBeat();// 取消心跳
						cancelReconnect();// 取消重新链接的线程。
					}
				}
			}
		};
		// Paired with unregisterReceiver in onDestroy; the receiver exists only between these two
		// calls.
		registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Asks the system to restart the service and redeliver the last intent if the process is
		// killed, so a pending start or reconnect is not lost.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 加密token
	 * 
	 * @param deviceToken
	 * @param encryptKey
	 * @return
	 */
	private String encrypt(String deviceToken, String encryptKey) {
		try {
			// DESKeySpec uses the first 8 bytes of the UTF-8 key and throws if there are fewer.
			// PKCS5 padding rounds the data up to 8-byte blocks, so a 10-byte token gives 16
			// cipher bytes and 32 hex characters.
			byte[] data = deviceToken.getBytes("utf8"); // 取得deviceToken byte数组
			byte[] key = encryptKey.getBytes("utf8");
			// 创建一个DESKeySpec对象
			DESKeySpec des = new DESKeySpec(key);
			// 创建一个密匙工厂 然后用它把DESKeySpec转化
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey k = keyFactory.generateSecret(des);
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, k);
			byte[] enData = cipher.doFinal(data);
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < enData.length; i++) {
				// Each byte becomes two lowercase hex digits, e.g. -1 becomes 255 and then "ff",
				// while 5 becomes "5" and is padded to "05".
				int l = enData[i];// 取得第i位
				if (l < 0) {
					l = l + 256; // 转为无符号值
				}
				String x = Integer.toHexString(l);
				if (x.length() == 1) {
					x = "0" + x;
				}
				builder.append(x);
			}
			return builder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is reported and null is returned, which makes connect stop without
			// opening a socket.
			String error = getErrorMessage(e);// 取得错误信息
			String tokenEntry = "deviceToken=" + deviceToken + "|";
			String keyEntry = "encryptKey=" + encryptKey + "|";
			String deviceIdEntry = "deviceId="
					+ PushUtil.getDeviceID(getBaseContext()) + "|";
			String errorMsg = "error=" + error;
			reportLog("type=encrypt|" + tokenEntry + keyEntry + deviceIdEntry
					+ errorMsg);
			return null;
		}
	}

	/**
	 * 解密数据
	 * 
	 * @param data
	 * @param encryptKey
	 * @return
	 */
	private String decrypt(byte[] data, String encryptKey) {
		try {
			byte[] key = encryptKey.getBytes("utf8");
			// 创建一个DESKeySpec对象
			DESKeySpec des = new DESKeySpec(key);
			// 创建一个密匙工厂 然后用它把DESKeySpec转化
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey k = keyFactory.generateSecret(des);
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, k);
			// The plaintext is decoded with the platform default charset. A decrypt failure
			// returns null, which deliverMessage then fails to parse, so nothing is broadcast.
			byte[] deData = cipher.doFinal(data);
			String str = new String(deData);
			return str;
		} catch (Exception e) {
			e.printStackTrace();
			String error = getErrorMessage(e);
			String keyEntry = "encryptKey=" + encryptKey + "|";
			String deviceIdEntry = "deviceId="
					+ PushUtil.getDeviceID(getBaseContext()) + "|";
			String errorMsg = "error=" + error;
			reportLog("type=decrypt|" + keyEntry + deviceIdEntry + errorMsg);
			return null;
		}

	}

	/**
	 * 连接服务器
	 * 
	 * @param wsUrl
	 * @param deviceToken
	 */
	private synchronized void connect(String wsUrl, String deviceToken) {
		String url = "ws://%s/device?DeviceID=%s&DeviceToken=%s&v="
				+ PushUtil.getPushVersion();

		// Checks the encryptKey field, not a parameter, so the key must already be stored by
		// onHandleIntent.
		if (deviceToken == null || encryptKey == null) {
			reportLog("deviceToken=" + deviceToken + " encryptKey="
					+ encryptKey);
			return;
		}
		String desDeviceToken = encrypt(deviceToken, encryptKey);
		String wsuri = String.format(url, wsUrl,
				PushUtil.getDeviceID(getBaseContext()), desDeviceToken);
		// Returns before the old connection is touched, so a failed encryption leaves the current
		// socket as it was.
		if (desDeviceToken == null)
			return;
		try {
			// The previous socket is disconnected and replaced, so at most one connection is held
			// by this service.
			if (mConnection != null) {
				mConnection.disconnect();
				mConnection = null;
			}
			mConnection = new WebSocketConnection();
			// Set before connecting so that start and reconnect intents arriving meanwhile do
			// nothing and do not open a second socket.
			connectionStats = CONNECTION_STATS_CONNECTING;
			mConnection.connect(wsuri, new WebSocketConnectionHandler() {
				@Override
				public void onOpen() {
					// On open, heartbeats start and any pending reconnect alarm is cancelled,
					// which also resets the back-off counter.
					connectionStats = CONNECTION_STATS_CONNECTED;
					pendingHeartBeat();// 发送心跳
					cancelReconnect();// 取消重新链接的线程
				}

				@Override
				public void onTextMessage(String payload) {
					deliverMessage(payload);// 分发消息
				}

				@Override
				public void onBinaryMessage(byte[] payload) {
					String s = decrypt(payload, encryptKey);// 解密数据
					deliverMessage(s);
					super.onBinaryMessage(payload);
				}

				@Override
				public void onRawTextMessage(byte[] payload) {
					super.onRawTextMessage(payload);
				}

				@Override
				public void onClose(int code, String reason) {
					connectionStats = CONNECTION_STATS_DISCONNECTED;// 连接状态
					cancelHeartBeat();// 取消心跳
					// The internet check runs on its own thread and is not awaited, so the
					// reconnect decision just below reads networkEnable as it was before the
					// check.
					if (PushUtil.networkEnable && code == 2) {
						checkInternetConnection();// 写一个检测线程，检测网络连接状态
					}
					if (PushUtil.networkEnable) {// 如果网络正常则重连
						pendingReConnect();// 重新连接
					}
					count = 0;
				}

			});
		} catch (WebSocketException e) {
			// A failed open is handled like a close: state reset, heartbeat stopped, internet
			// re-checked and a back-off reconnect scheduled if the network flag allows.
			connectionStats = CONNECTION_STATS_DISCONNECTED;
			e.printStackTrace();
			cancelHeartBeat();// 取消心跳
			checkInternetConnection();// 写一个检测线程，检测网络连接状态
			if (PushUtil.networkEnable) {
				pendingReConnect();// 重新连接
			}
			reportLog("WebSocketException e=" + getErrorMessage(e));
			count = 0;
		}
	}

	/**
	 * 解析json消息，并广播给对应的应用
	 * 
	 * @param payload
	 */
	private void deliverMessage(String payload) {
		try {
			JSONObject json = new JSONObject(payload);
			if (json.has("AppID") && json.has("Payload")) {
				String appId = json.getString("AppID");
				String message = json.getString("Payload");
				Intent intent = new Intent(
						PushUtil.BROADCAST_INTENT_ACTION_ONMESSAGE + "_"
								+ appId);
				intent.putExtra(PushUtil.EXTRA_PAYLOAD, message);
				// Only a JSON object holding both AppID and Payload is broadcast, on an action
				// ending in "_" plus the app id, e.g. AppID 42 gives "...OnMessage_42". Parse
				// errors are printed and dropped.
				intent.setPackage(getPackageName()); // only this app's handlers receive it
				// 发送广播
				sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送心跳设置定时信息
	 */
	private void pendingHeartBeat() {
		// Built from the same component, action and request code 0 as in cancelHeartBeat, so both
		// resolve to the same PendingIntent and cancel removes this alarm.
		Intent heartBeatIntent = new Intent(getBaseContext(), PushService.class);
		heartBeatIntent.setAction(PushUtil.INTENT_ACTION_CONNECTION_HEARTBEAT);// 设置心跳action
		PendingIntent pIntent = PendingIntent.getService(getBaseContext(), 0,
				heartBeatIntent, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// First beat after 3 s, then every 90 s; ELAPSED_REALTIME alarms do not wake a sleeping
		// device.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 3000, 1000 * 90,
				pIntent);// 设置心跳周期
	}

	/**
	 * 取消心跳
	 */
	private void cancelHeartBeat() {
		Intent heartBeatIntent = new Intent(getBaseContext(), PushService.class);
		heartBeatIntent.setAction(PushUtil.INTENT_ACTION_CONNECTION_HEARTBEAT);
		PendingIntent pIntent = PendingIntent.getService(getBaseContext(), 0,
				heartBeatIntent, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(pIntent);
	}

	/**
	 * 定时重连，间隔随重试次数增加，最长1800秒
	 */
	private void pendingReConnect() {
		// Delay is 30 s times the attempt count, capped at 1800 s: attempt 1 waits 30 s, attempt 4
		// waits 120 s, and attempt 60 and later all wait 1800 s.
		mReConnentTryTimes++;
		Intent reconnectIntent = new Intent(getBaseContext(), PushService.class);
		reconnectIntent.setAction(PushUtil.INTENT_ACTION_TRY_RECONNECT);// 设置重连action
		PendingIntent pIntent = PendingIntent.getService(getBaseContext(), 0,
				reconnectIntent, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		int counts = 30 * mReConnentTryTimes;
		if (counts > 1800)
			counts = 1800;
		// A one-shot alarm; scheduling again replaces the pending one, because the PendingIntent
		// is the same.
		am.set(AlarmManager.ELAPSED_REALTIME, SystemClock
				.elapsedRealtime() + counts * 1000, pIntent);
	}

	private void cancelReconnect() {
		// Resetting the count here restarts the back-off at 30 s after the next failure.
		mReConnentTryTimes = 0;
		Intent reconnectIntent = new Intent(getBaseContext(), PushService.class);
		reconnectIntent.setAction(PushUtil.INTENT_ACTION_TRY_RECONNECT);
		PendingIntent pIntent = PendingIntent.getService(getBaseContext(), 0,
				reconnectIntent, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(pIntent);
	}

	/**
	 * 输出日志（空实现）
	 * 
	 * @param content
	 */
	private static void reportLog(String content) {
	}

	/**
	 * 删除空数据
	 * 
	 * @param nameValuePairs
	 * @return
	 */
	private static List<NameValuePair> stripNulls(List<NameValuePair> nameValuePairs) {
		// Returns a new list holding only pairs whose value is non-null, in order; the input list
		// is left unchanged and an empty input gives an empty list.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < nameValuePairs.size(); i++) {
			NameValuePair param = nameValuePairs.get(i);
			if (param.getValue() != null) {
				params.add(param);
			}
		}
		return params;
	}

	/**
	 * 取得错误信息
	 * 
	 * @param e
	 * @return
	 */
	private static String getErrorMessage(Exception e) {
		// Renders the full stack trace into a string using the default charset; returns null if
		// rendering fails.
		ByteArrayOutputStream bos = null;
		String error = null;
		try {
			bos = new ByteArrayOutputStream(1024);
			PrintWriter writer = new PrintWriter(bos);
			e.printStackTrace(writer);
			writer.flush();
			bos.flush();
			error = new String(bos.toByteArray());
		} catch (Exception ex) {

		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception ex) {

				}
			}
		}
		return error;
	}

	/***
	 * 启动线程检测外网是否可用
	 */
	private void checkInternetConnection() {

		// Runs the reachability check off the caller's thread and writes the result into the
		// static PushUtil.networkEnable.
		Thread netCheckThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(PushUtil.getCheckUrl());
					HttpURLConnection urlConn = (HttpURLConnection) url
							.openConnection();
					urlConn.setRequestMethod("GET");
					urlConn.setDoOutput(true);
					urlConn.setDoInput(true);

					// Only the connect timeout is set; a status of 200 marks the network usable,
					// and any other status or any exception marks it unusable.
					urlConn.setConnectTimeout(20000);
					urlConn.connect();
					if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						PushUtil.networkEnable = true;
					} else {
						PushUtil.networkEnable = false;
					}
					urlConn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
					PushUtil.networkEnable = false;
				}

			}
		});

		netCheckThread.start();
	}

	private boolean isNetworkAvaiable() {
		// True whenever an active network exists, whether or not it is connected yet.
		NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (networkInfo != null)
			return true;
		else
			return false;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each action from the alarms, the connectivity receiver or outside callers is handled
		// here; unknown actions are ignored.
		String action = intent.getAction();
		if (action.equals(PushUtil.INTENT_ACTION_CONNECTION_HEARTBEAT)) {
			if (mConnection.isConnected()) {
				try {
					// Sends the counter as text, e.g. "0", "1", "2"; a send failure stops
					// heartbeats and schedules a reconnect when the network flag allows.
					mConnection.sendTextMessage(count + "");
					count++;
				} catch (Exception e) {
					cancelHeartBeat();// 停止心跳
					if (PushUtil.networkEnable) {
						pendingReConnect();// 尝试重连
					}
				}
			} else {
				// A heartbeat with no live socket only stops the alarm.
				cancelHeartBeat();
			}
		} else if (action.equals(PushUtil.INTENT_ACTION_START_PUSH_SERVICE)) {// 当链接正常时直接重连
			// When connected, a start request reconnects the existing socket; when the state is
			// CONNECTING it does nothing.
			if (connectionStats == CONNECTION_STATS_CONNECTED) {
				mConnection.reconnect();
				connectionStats = CONNECTION_STATS_CONNECTING;
			} else if (connectionStats == CONNECTION_STATS_DISCONNECTED) {// 当链接断开
				// Extras replace all three stored values only when a token extra is present;
				// otherwise the values from an earlier intent are kept.
				if (intent.hasExtra(PushUtil.INTENT_EXTRA_DEVICE_TOKEN)) {// 没有附带时保留已有的token、key和url
					this.deviceToken = intent
							.getStringExtra(PushUtil.INTENT_EXTRA_DEVICE_TOKEN);// 取得需要传递的devicetoken
					this.encryptKey = intent
							.getStringExtra(PushUtil.INTENT_EXTRA_ENCRYPTKEY);
					this.wsUrl = intent
							.getStringExtra(PushUtil.INTENT_EXTRA_SERVER_URL);
				}
				// If any of token, URL or key is missing, the register service is asked for a
				// server URL instead of connecting.
				if (deviceToken == null || wsUrl == null || encryptKey == null) {// 没有读取到密钥，请求链接服务器
					Intent requestServerUrlIntent = new Intent(
							getBaseContext(), RegisterService.class);
					requestServerUrlIntent
							.setAction(PushUtil.INTENT_ACTION_REQUEST_SERVER_URL);
					startService(requestServerUrlIntent);
				} else { // 有服务器地址
					connect(wsUrl, deviceToken);
				}
			}
		} else if (action.equals(PushUtil.INTENT_ACTION_TRY_RECONNECT)) {// 当需要重连时
			// A reconnect alarm only acts while disconnected; otherwise it cancels the reconnect
			// alarm and resets the back-off.
			if (connectionStats == CONNECTION_STATS_DISCONNECTED) {
				if (deviceToken == null || wsUrl == null || encryptKey == null) {
					Intent requestServerUrlIntent = new Intent(
							getBaseContext(), RegisterService.class);
					requestServerUrlIntent
							.setAction(PushUtil.INTENT_ACTION_REQUEST_SERVER_URL);
					startService(requestServerUrlIntent);
				} else {
					connect(wsUrl, deviceToken);
				}
			} else {
				cancelReconnect();
			}
		} else if (action.equals(PushUtil.INTENT_ACTION_CLOSE_CONNECTION)) {
			// Close drops the socket and heartbeat but leaves any scheduled reconnect alarm in
			// place.
			mConnection.disconnect();
			connectionStats = CONNECTION_STATS_DISCONNECTED;
			cancelHeartBeat();
		}
	}
}
