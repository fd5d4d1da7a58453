/*
 * Holds the intent actions, extra keys and error codes shared by the push service, the
 * registration calls and receiving apps. It also keeps process-wide static state: the push URL and
 * version, the reachability-check URL, and two network flags. The connectivity check and
 * PushService's checker thread write networkEnable, and PushService reads it. The class also
 * derives a stable device id and can append lines to a log file or render a stack trace.
 */
package com.melvirex;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public final class PushUtil {

	/** 日志标志 */
	public static final boolean DEBUG = true;
	public static final boolean LOGTOFile = false;

	public static final String TAG = "HoodinnPush";

	/** 重新连接intent */
	public static final String INTENT_ACTION_TRY_RECONNECT = "com.goodear.push.Reconnect";

	/** 启动连接servie的intent */
	public static final String INTENT_ACTION_START_PUSH_SERVICE = "com.goodear.push.intent.Push";

	/** 心跳intent */
	public static final String INTENT_ACTION_CONNECTION_HEARTBEAT = "com.goodear.push.HeartBeat";

	/** 关闭connection */
	public static final String INTENT_ACTION_CLOSE_CONNECTION = "com.goodear.push.CloseConnection";

	/** 注销结果 */
	public static final String INTENT_EXTRA_UNREGIST_RESULT = "com.goodear.push.UnregistResult";

	/** 请求服务器地址 */
	public static final String INTENT_ACTION_REQUEST_SERVER_URL = "com.goodear.push.RequestServerUrl";

	/**
	 * Read by PushService on a start intent; when present, token, key and server URL are all
	 * replaced from the same intent.
	 */
	public static final String INTENT_EXTRA_DEVICE_TOKEN = "com.goodear.push.DeviceToken"; // device push token

	public static final String INTENT_ACTION_REGIST_PNS = "com.goodear.push.Regist";

	public static final String INTENT_ACTION_UNREGIST_PNS = "com.goodear.push.UnRegist";

	public static final String INTENT_EXTRA_ENCRYPTKEY = "com.goodear.push.EncryptKey";

	public static final String INTENT_EXTRA_SERVER_URL = "com.goodear.push.ServerUrl";// serverurl

	public static final String EXTRA_PAYLOAD = "com.goodear.push.Payload";

	public static final String EXTRA_DEVICE_PUSH_TOKEN = "com.goodear.push.DevicePushToken";

	public static final String EXTRA_ERROR_ID = "com.goodear.push.ErrorId";

	public static final String EXTRA_ERROR_REASON = "com.goodear.push.ErrorReason";

	public static final String EXTRA_REGISTRATION_APPID = "com.goodear.push.AppId";

	public static final String BROADCAST_INTENT_ACTION_REGISTED = "com.goodear.push.notification.Registed";

	public static final String BROADCAST_INTENT_ACTION_UNREGISTED = "com.goodear.push.notification.Unregisted";

	/**
	 * Receivers subscribe to this action plus "_" and their app id, since PushService appends the
	 * AppID of each message.
	 */
	public static final String BROADCAST_INTENT_ACTION_ONMESSAGE = "com.goodear.push.notification.OnMessage";

	public static final String BROADCAST_INTENT_ACTION_ONERROR = "com.goodear.push.notification.OnError";

	/**
	 * Error ids are paired with the reason strings below, -1 for network and -100 for unknown.
	 */
	public static final int ERROR_ID_NETWORK = -1;

	public static final String ERROR_REASON_NETWORK = "网络错误";

	public static final int ERROR_ID_UNKNOW = -100;

	public static final String ERROR_REASON_UNKNOW = "未知错误";

	/****************************************************************************************************/

	private static String DEVICE_ID;

	private static String mPushUrl;

	/**
	 * Appended as the v parameter of the WebSocket URL; null until setPushVersion is called.
	 */
	private static String mPushVersion;

	/** 检测外网是否可用时请求的地址 */
	private static String mCheckUrl = "http://www.baidu.com";

	/**
	 * Set by PushService after the first network check, so that check runs once per process.
	 */
	public static boolean networkChecked = false; // 判断是否检查了网络，默认为false，没有检查过；

	/**
	 * Defaults to false; decides whether PushService schedules reconnects after a close or
	 * failure.
	 */
	public static boolean networkEnable; // 判断网络情况，默认为false，关闭网络

	public static void setPushUrl(String pushUrl) {
		mPushUrl = pushUrl;
	}

	public static String getPushUrl() {
		return mPushUrl;
	}

	public static void setPushVersion(String pushVersion) {
		mPushVersion = pushVersion;
	}

	public static String getPushVersion() {
		return mPushVersion;
	}

	public static void setCheckUrl(String checkUrl) {
		mCheckUrl = checkUrl;
	}

	public static String getCheckUrl() {
		return mCheckUrl;
	}

	/**
	 * get hash deviceID
	 * 
	 * @param context
	 * @return
	 */
	public static String getDeviceID(Context context) {
		// Computed once and cached for the life of the process, so even a random fallback id stays
		// the same until the process ends.
		if (DEVICE_ID == null) {
			DEVICE_ID = generateDeviceId(context).toLowerCase();
		}
		return DEVICE_ID;
	}

	/**
	 * 检查手机网络状态
	 * 
	 * @param context
	 */
	public static void checkNetworkEnable(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		NetworkInfo net = conn.getActiveNetworkInfo(); // 获取网络连接管理的对象
		// Only a network that is both active and connected counts as enabled.
		if (net != null && net.isConnected()) {
			networkEnable = true;
		} else {
			networkEnable = false;
		}
	}

	/**
	 * regist and unRegist both start a service in this package with the app id as an extra,
	 * differing only in the action.
	 */
	public static void regist(Context context, String appId) {
		Intent intent = new Intent(
				PushUtil.INTENT_ACTION_REGIST_PNS);
		intent.putExtra(
				PushUtil.EXTRA_REGISTRATION_APPID, appId);
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}

	public static void unRegist(Context context, String appId) {
		Intent intent = new Intent(
				PushUtil.INTENT_ACTION_UNREGIST_PNS);
		intent.putExtra(
				PushUtil.EXTRA_REGISTRATION_APPID, appId);
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}

	/**
	 * 生成设备号
	 * 
	 * @param context
	 * @return
	 */
	private static String generateDeviceId(Context context) {
		UUID uuid = null;
		String aid = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		try {

			// ANDROID_ID is used unless it is null or the SDK level is 8; then the telephony
			// device id is used instead.
			if (aid == null || Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) { // android_id为空或系统为SDK 8时改用设备号
				final TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);// 获取管理实例

				final String tmDevice = tm.getDeviceId();
				if (tmDevice != null) {
					// Name-based UUIDs are deterministic, so the same identifier always yields the
					// same device id.
					uuid = UUID.nameUUIDFromBytes(tmDevice.getBytes("utf8")); // 利用当前标识符生成相应的uuid
				}
			} else {
				uuid = UUID.nameUUIDFromBytes(aid.getBytes("utf8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Without any identifier a random UUID is used, so the id will differ in a new process.
		if (uuid == null) {
			uuid = UUID.randomUUID();
		}

		StringBuilder sb = new StringBuilder(uuid.toString());
		// A 36-character UUID loses its 4 dashes and becomes 32 hex characters; dashes are never
		// adjacent, so skipping the index after a deletion misses none.
		for (int i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) == '-') {
				sb.deleteCharAt(i);
			}
		}
		return sb.toString();
	}

	/**
	 * One shared formatter for the timestamp at the start of each log line.
	 */
	static SimpleDateFormat DETAIL_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * 存储错误日志到本地SD
	 * 
	 * @param context
	 * @param text
	 * @param logFileName
	 */
	public static void logToFile(Context context, String text, String logFileName) {
		try {
			// Appends one timestamp, tab, text line to the named file in a qiyu folder on external
			// storage, creating the folder when needed.
			File file = new File(Environment.getExternalStorageDirectory(),
					"qiyu");
			if (!file.exists()) {
				file.mkdirs();
			}
			file = new File(file, logFileName);

			FileOutputStream stream = new FileOutputStream(file, true);
			PrintWriter writer = new PrintWriter(stream);
			writer.println(DETAIL_FORMAT.format(new Date()) + "\t" + text);

			writer.flush();
			stream.flush();
			writer.close();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Failures are printed and shown to the user as a long toast.
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 取得错误堆栈
	 * 
	 * @param t
	 * @return
	 */
	public static String getStackTrace(Throwable t) {
		// Same rendering as PushService.getErrorMessage, but for any Throwable; null is returned
		// if rendering fails.
		String error = null;
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream(1024);
			PrintWriter writer = new PrintWriter(bos);
			t.printStackTrace(writer);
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

}
