/*
 * Runs on a background worker thread and serves three intent actions for a push channel: subscribe
 * an app, look up the push server address, and unsubscribe an app. Each action first tries to
 * reuse the device token, encryption key and server address, taking them from fields set by an
 * earlier intent or from a DES-encrypted JSON cache file named "push" in the app's files
 * directory, and fetches the token, key or address over HTTP GET only when they are missing. Every
 * HTTP helper parses a JSON body whose meta.code must be 200, and on failure broadcasts an error
 * intent instead of throwing. Freshly fetched values are written back to the cache, and a
 * start-push-service intent carrying them is sent to this package.
 */
package com.melvirex;

import android.app.IntentService;
import android.content.Intent;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The three fields persist for the life of one service instance, so later intents handled by the
 * same instance reuse them without reading the file.
 */
public class RegisterService extends IntentService {

	/** Push 服务器获取到的加密密钥 */
	private String encryptKey;

	/**
	 * 客户端的唯一身份标识
	 * 
	 * 用于通过 Push 服务(getPushUrl())获取推送服务器地址
	 */
	private String deviceToken;

	/** 真正的 Push 服务地址 */
	private String wsServerUrl;

	/** Http 请求客户端实例 */
	private HttpClient httpClient;

	/**
	 * One HttpClient is built per service instance and is closed in onDestroy.
	 */
	public RegisterService() {
		// IntentService uses this name for its worker thread.
		super("RegisterService");
		httpClient = createHttpClient();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// 只在第一次创建时检测客户端网络
		if (!PushUtil.networkChecked) {
			// networkChecked is static, so the check runs once per process and not for every new
			// service instance.
			PushUtil.checkNetworkEnable(getBaseContext());
			PushUtil.networkChecked = true;
		}
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// onHandleIntent runs on the worker thread and handles queued intents one at a time.
		String action = intent.getAction();
		if (PushUtil.INTENT_ACTION_REGIST_PNS.equals(action)) {
			boolean save = false;
			String appId = intent.getStringExtra(PushUtil.EXTRA_REGISTRATION_APPID);
			// When needQuery is false (fresh cache, or all fields already set), parseFile loads
			// the cached values; otherwise the fields keep what they hold and missing ones are
			// fetched below.
			if (!needQuery()) {
				parseFile();
			}
			// save records that at least one value came from the network, so the cache must be
			// rewritten.
			if ((deviceToken == null) || (encryptKey == null)) {
				save = true;
				String[] dt = requestDeviceToken(PushUtil
						.getDeviceID(getBaseContext()));
				// On failure requestDeviceToken has already broadcast an error and returns null,
				// leaving the fields unchanged.
				if (dt != null) {
					deviceToken = dt[0];
					encryptKey = dt[1];
				}
			}
			if (wsServerUrl == null) {
				save = true;
				wsServerUrl = requestServerUrl(
						PushUtil.getDeviceID(getBaseContext()), deviceToken);
			}
			// Subscription runs on every register intent, even with cached values; the result
			// action carries the appId as a suffix, e.g. appId "a1" gives the registered action
			// followed by "_a1".
			String devicePushToken = registDevice(
					PushUtil.getDeviceID(getBaseContext()), deviceToken, appId);
			if (devicePushToken != null) {
				Intent i = new Intent(PushUtil.BROADCAST_INTENT_ACTION_REGISTED + "_" + appId);
				i.putExtra(PushUtil.EXTRA_DEVICE_PUSH_TOKEN, devicePushToken);
				sendBroadcast(i);
			}
			/** 启动 Push 服务 */
			if (deviceToken != null && wsServerUrl != null && encryptKey != null) {
				/** 新请求到的数据写入缓存 */
				if (save) {
					// Saving only inside the all-three check keeps a partial set out of the cache
					// on this path.
					saveFile(deviceToken, encryptKey, wsServerUrl);
				}
				Intent inst = new Intent(PushUtil.INTENT_ACTION_START_PUSH_SERVICE);
				inst.putExtra(PushUtil.INTENT_EXTRA_DEVICE_TOKEN, deviceToken);
				inst.putExtra(PushUtil.INTENT_EXTRA_ENCRYPTKEY, encryptKey);
				inst.putExtra(PushUtil.INTENT_EXTRA_SERVER_URL, wsServerUrl);
				// setPackage limits the start intent to a service in this app's own package.
				inst.setPackage(getPackageName());
				startService(inst);
			}
		} else if (PushUtil.INTENT_ACTION_REQUEST_SERVER_URL.equals(action)) {
			boolean save = false;
			if (!needQuery()) {
				parseFile();
			}
			if ((deviceToken == null) || (encryptKey == null)) {
				save = true;
				String[] dt = requestDeviceToken(PushUtil
						.getDeviceID(getBaseContext()));
				if (dt != null) {
					deviceToken = dt[0];
					encryptKey = dt[1];
				}
			}
			// Here the address is requested only once a token exists, because the navigate request
			// sends the token.
			if (wsServerUrl == null && deviceToken != null) {
				save = true;
				wsServerUrl = requestServerUrl(
						PushUtil.getDeviceID(getBaseContext()), deviceToken);
			}
			// Unlike the register branch, this start condition does not check the encryption key.
			if (deviceToken != null && wsServerUrl != null) {
				if (save) {
					saveFile(deviceToken, encryptKey, wsServerUrl);
				}
				Intent inst = new Intent(PushUtil.INTENT_ACTION_START_PUSH_SERVICE);
				inst.putExtra(PushUtil.INTENT_EXTRA_DEVICE_TOKEN, deviceToken);
				inst.putExtra(PushUtil.INTENT_EXTRA_ENCRYPTKEY, encryptKey);
				inst.putExtra(PushUtil.INTENT_EXTRA_SERVER_URL, wsServerUrl);
				inst.setPackage(getPackageName());
				startService(inst);
			}
		} else if (PushUtil.INTENT_ACTION_UNREGIST_PNS.equals(action)) {
			String appId = intent.getStringExtra(PushUtil.EXTRA_REGISTRATION_APPID);
			if (!needQuery()) {
				parseFile();
			}
			// The unregister branch never sets save or writes the cache, even when a new token is
			// fetched.
			if ((deviceToken == null) || (encryptKey == null)) {
				String[] dt = requestDeviceToken(PushUtil
						.getDeviceID(getBaseContext()));
				if (dt != null) {
					deviceToken = dt[0];
					encryptKey = dt[1];
				}
			}
			boolean result = unRegistDevice(
					PushUtil.getDeviceID(getBaseContext()), deviceToken, appId);
			// The outcome travels in a boolean extra, false for any failure, on an action suffixed
			// with the appId.
			Intent i = new Intent(PushUtil.BROADCAST_INTENT_ACTION_UNREGISTED + "_" + appId);
			i.putExtra(PushUtil.INTENT_EXTRA_UNREGIST_RESULT, result);
			sendBroadcast(i);
		}
	}

	/**
	 * 请求 DeviceToken 与 EncryptKey
	 */
	private String[] requestDeviceToken(String deviceID) {
		// Formatting runs in two passes: the first fills in the base URL and re-inserts "%s", the
		// second fills in the device ID; with base B and ID D1 the result is B +
		// "device/register?DeviceID=D1".
		final String _requestFormat = "%sdevice/register?DeviceID=%s";
		String requestFormat = String.format(_requestFormat,
				PushUtil.getPushUrl(), "%s");
		String requestURL = String.format(requestFormat, deviceID);
		HttpGet get = new HttpGet(requestURL);
		try {
			HttpResponse response = httpClient.execute(get);
			int resultCode = response.getStatusLine().getStatusCode();
			// Success needs both HTTP status 200 and meta.code 200 in the body, plus a "response"
			// object.
			if (resultCode == HttpStatus.SC_OK) {
				String ret = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(ret);
				JSONObject meta = json.getJSONObject("meta");
				int code = meta.getInt("code");
				if (code == HttpStatus.SC_OK && json.has("response")) {
					JSONObject responseJson = json.getJSONObject("response");
					String devicetoken = responseJson.getString("DeviceToken");
					String encrypt = responseJson.getString("EncryptKey");
					return new String[] { devicetoken, encrypt };
				}
			} else {
				response.getEntity().consumeContent(); // release the connection for the next request
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any path that does not return the pair ends here, including a 200 reply with a bad
		// meta.code; this error action has no appId suffix.
		final String errorReason = "";
		Intent i = new Intent(PushUtil.BROADCAST_INTENT_ACTION_ONERROR);
		i.putExtra(PushUtil.EXTRA_ERROR_ID, PushUtil.ERROR_ID_NETWORK);
		i.putExtra(PushUtil.EXTRA_ERROR_REASON, errorReason);
		sendBroadcast(i);
		return null;
	}

	/**
	 * 请求 Push 服务器地址
	 */
	private String requestServerUrl(String deviceID, String deviceToken) {
		// The version is appended after the first pass, so it is never treated as a format
		// pattern; with version 2 the URL ends in "&v=2".
		final String _requestFormat = "%sdevice/navigate?DeviceID=%s&DeviceToken=%s&v=";
		String requestFormat = String.format(_requestFormat,
				PushUtil.getPushUrl(), "%s", "%s") + PushUtil.getPushVersion();
		String requestURL = String.format(requestFormat, deviceID, deviceToken);
		HttpGet get = new HttpGet(requestURL);
		HttpResponse response = null;
		boolean error = false;
		String errorReason = null;
		try {
			response = httpClient.execute(get);
			int resultCode = response.getStatusLine().getStatusCode();
			if (resultCode == HttpStatus.SC_OK) {
				String ret = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(ret);
				JSONObject meta = json.getJSONObject("meta");
				int code = meta.getInt("code");
				if (code == HttpStatus.SC_OK && json.has("response")) {
					JSONObject responseJson = json.getJSONObject("response");
					// A missing "URL" field makes getString throw, which is caught below and
					// reported as an error.
					return responseJson.getString("URL");
				} else {
					error = true;
					errorReason = "";
				}
			} else {
				response.getEntity().consumeContent(); // release the connection for the next request
				error = true;
				errorReason = "";
			}
		} catch (IOException e) {
			e.printStackTrace();
			error = true;
			errorReason = "";
		} catch (Exception e) {
			e.printStackTrace();
			error = true;
			errorReason = "";
		}
		// error is set on every path that does not return, so a broadcast always precedes the null
		// result.
		if (error) {
			Intent i = new Intent(PushUtil.BROADCAST_INTENT_ACTION_ONERROR);
			i.putExtra(PushUtil.EXTRA_ERROR_ID, PushUtil.ERROR_ID_NETWORK);
			i.putExtra(PushUtil.EXTRA_ERROR_REASON, errorReason);
			sendBroadcast(i);
		}
		return null;
	}

	/**
	 * 完全注册Push
	 */
	private String registDevice(String deviceID, String deviceToken,
			String appID) {
		// Built the same two-pass way as the navigate URL, with the appId as a third query value.
		final String _requestFormat = "%sdevice/subscribe?DeviceID=%s&DeviceToken=%s&AppID=%s&v=";
		String requestFormat = String.format(_requestFormat,
				PushUtil.getPushUrl(), "%s", "%s", "%s") + PushUtil.getPushVersion();
		String requestURL = String.format(requestFormat, deviceID, deviceToken,
				appID);
		HttpGet get = new HttpGet(requestURL);
		HttpResponse response = null;
		boolean error = false;
		String errorReason = null;
		try {
			response = httpClient.execute(get);
			int resultCode = response.getStatusLine().getStatusCode();
			if (resultCode == HttpStatus.SC_OK) {
				String ret = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(ret);
				JSONObject meta = json.getJSONObject("meta");
				int code = meta.getInt("code");
				if (code == HttpStatus.SC_OK && json.has("response")) {
					JSONObject responseJson = json.getJSONObject("response");
					return responseJson.getString("DevicePushToken");
				} else {
					error = true;
					errorReason = "";
				}
			} else {
				response.getEntity().consumeContent(); // release the connection for the next request
				error = true;
				errorReason = "";
			}
		} catch (IOException e) {
			e.printStackTrace();
			error = true;
			errorReason = "";
		} catch (Exception e) {
			e.printStackTrace();
			error = true;
			errorReason = "";
		}
		if (error) {
			// The subscribe error action carries the appId suffix so each app can listen for its
			// own failure.
			Intent i = new Intent(PushUtil.BROADCAST_INTENT_ACTION_ONERROR + "_" + appID);
			i.putExtra(PushUtil.EXTRA_ERROR_ID, PushUtil.ERROR_ID_NETWORK);
			i.putExtra(PushUtil.EXTRA_ERROR_REASON, errorReason);
			sendBroadcast(i);
		}
		return null;
	}

	/**
	 * 取消注册 Push
	 */
	private boolean unRegistDevice(String deviceID, String deviceToken,
			String appID) {
		final String _requestFormat = "%sdevice/unsubscribe?DeviceID=%s&DeviceToken=%s&AppID=%s&v=";
		String requestFormat = String.format(_requestFormat,
				PushUtil.getPushUrl(), "%s", "%s", "%s") + PushUtil.getPushVersion();
		String requestURL = String.format(requestFormat, deviceID, deviceToken,
				appID);
		HttpGet get = new HttpGet(requestURL);
		HttpResponse response = null;
		boolean error = false;
		String errorReason = null;
		try {
			response = httpClient.execute(get);
			int resultCode = response.getStatusLine().getStatusCode();
			if (resultCode == HttpStatus.SC_OK) {
				String ret = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(ret);
				JSONObject meta = json.getJSONObject("meta");
				int code = meta.getInt("code");
				// Unsubscribe only needs meta.code 200; no "response" object is read.
				if (code == HttpStatus.SC_OK) {
					return true;
				} else {
					error = true;
					errorReason = "";
				}
			} else {
				response.getEntity().consumeContent(); // release the connection for the next request
				error = true;
				errorReason = "";
			}
		} catch (IOException e) {
			e.printStackTrace();
			error = true;
			errorReason = "";
		} catch (Exception e) {
			e.printStackTrace();
			error = true;
			errorReason = "";
		}
		if (error) {
			Intent i = new Intent(PushUtil.BROADCAST_INTENT_ACTION_ONERROR + "_" + appID);
			i.putExtra(PushUtil.EXTRA_ERROR_ID, PushUtil.ERROR_ID_NETWORK);
			i.putExtra(PushUtil.EXTRA_ERROR_REASON, errorReason);
			sendBroadcast(i);
		}
		return false;
	}

	/**
	 * 缓存文件不存在或超过 24 小时时需要重新请求
	 */
	private boolean needQuery() {
		// The file is consulted only when a field is missing; when all three are set this returns
		// false and callers re-read the file anyway.
		if (deviceToken == null || encryptKey == null || wsServerUrl == null) {
			File f = new File(this.getFilesDir(), "push");
			if (f.exists()) {
				long lastModified = f.lastModified();
				long now = System.currentTimeMillis();
				// The cache counts as stale when its timestamp is in the future or older than
				// 86,400,000 ms; a file written 25 hours ago is 90,000,000 ms old, so it is
				// re-queried.
				if (lastModified > now || now - lastModified > 24 * 3600 * 1000) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * 解析缓存文件
	 */
	private void parseFile() {
		FileInputStream fis = null;
		try {
			File f = new File(this.getFilesDir(), "push");
			if (f.exists()) {
				fis = new FileInputStream(f);
				// available() is used as the file size so the whole file is read into one buffer.
				int size = fis.available();
				byte[] buffer = new byte[size];
				fis.read(buffer);
				// If decrypt fails it returns null, new String then throws, and the exception is
				// caught with the fields unchanged.
				byte[] src = decrypt(buffer, new byte[] {});
				String content = new String(src, "utf8");
				JSONObject json = new JSONObject(content);
				// Fields are assigned in order, so if a later key is missing, getString throws and
				// the earlier fields keep their new values.
				deviceToken = json.getString("deviceToken");
				encryptKey = json.getString("encryptKey");
				wsServerUrl = json.getString("wsServerUrl");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 缓存到文件
	 */
	private void saveFile(String deviceToken, String encryptKey,
			String wsServerUrl) {
		FileOutputStream fos = null;
		try {
			File f = new File(this.getFilesDir(), "push");
			// Opening the stream truncates any existing cache before the new content is written.
			fos = new FileOutputStream(f);
			JSONObject json = new JSONObject();
			json.put("deviceToken", deviceToken);
			json.put("encryptKey", encryptKey);
			json.put("wsServerUrl", wsServerUrl);
			String content = json.toString();
			byte[] src = content.getBytes("utf8");
			// The JSON text is encrypted as UTF-8 bytes, and parseFile reverses this with decrypt.
			byte[] encrypt = encrypt(src, new byte[] {});
			fos.write(encrypt);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Encrypts with DES in ECB mode with PKCS5 padding, returning null after printing the trace on
	 * any failure.
	 */
	private byte[] encrypt(byte[] buffer, byte[] key) {
		try {
			DESKeySpec desKey = new DESKeySpec(key);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey secretKey = keyFactory.generateSecret(desKey);
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			return cipher.doFinal(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Mirror of encrypt, using the provider's default DES transformation, and it returns null on
	 * any failure.
	 */
	private byte[] decrypt(byte[] buffer, byte[] key) {
		try {
			DESKeySpec desKey = new DESKeySpec(key);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey secretKey = keyFactory.generateSecret(desKey);
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			return cipher.doFinal(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Shutting down the connection manager closes the pooled connections of this instance's
		// client.
		httpClient.getConnectionManager().shutdown();
	}

	/**
	 * Registers plain sockets for http on port 80 and the library's default SSL socket factory for
	 * https on 443, then sets HTTP/1.1, UTF-8 and no redirects, so a 3xx reply reaches callers as
	 * a non-200 status and is reported as an error.
	 */
	public static final DefaultHttpClient createHttpClient() {
		// sets up parameters
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		SocketFactory sf = PlainSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("http", sf, 80));
		sf = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sf, 443));

		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpClientParams.setRedirecting(httpParams, false);

		// The pooled, thread-safe manager reuses connections, which is why every non-200 branch
		// consumes the entity before returning.
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(
				httpParams, supportedSchemes);

		return new DefaultHttpClient(ccm, httpParams);
	}
}
