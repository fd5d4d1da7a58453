/*
 * Stand-in for the QQ SDK (sign-in and share service, not rebuilt). Login and share start the QQ
 * app for a result; that result comes back through onActivityResult. requestAsync sends the API
 * request to the address set with setApiServer (there is no default host).
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.open.HttpStatusException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	public static final String QQ_PACKAGE = "com.tencent.mobileqq";
	public static final String ACTION_LOGIN = "com.tencent.mobileqq.action.LOGIN";
	public static final String ACTION_SHARE = "com.tencent.mobileqq.action.SHARE";
	public static final int REQUEST_LOGIN = 0x5101;
	public static final int REQUEST_SHARE = 0x5102;

	private static final Map<String, Tencent> sInstances = new HashMap<String, Tencent>();
	private static String sApiServer;

	private final String mAppId;
	private final Map<Integer, IUiListener> mWaiting = new HashMap<Integer, IUiListener>();
	private String mOpenId;
	private String mAccessToken;
	private long mExpiresAt;

	private Tencent(String appId) {
		mAppId = appId;
	}

	/** The QQ API's address, ending in "/". */
	public static void setApiServer(String apiServer) {
		sApiServer = apiServer;
	}

	/**
	 * The context argument is ignored in this stub, which keeps one instance per app id in memory;
	 * the real SDK uses the context it is given.
	 */
	public static synchronized Tencent createInstance(String appId, Context context) {
		Tencent tencent = sInstances.get(appId);
		if (tencent == null) {
			tencent = new Tencent(appId);
			sInstances.put(appId, tencent);
		}
		return tencent;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && System.currentTimeMillis() < mExpiresAt;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public void logout(Context context) {
		mOpenId = null;
		mAccessToken = null;
		mExpiresAt = 0;
	}

	/**
	 * This stub only starts the QQ app and always returns 0, while the real SDK shows a web
	 * sign-in page when QQ is not installed; here Android throws ActivityNotFoundException
	 * instead.
	 */
	public int login(Activity activity, String scope, IUiListener listener) {
		Bundle extras = new Bundle();
		extras.putString("scope", scope);
		startQQ(activity, ACTION_LOGIN, REQUEST_LOGIN, extras, listener);
		return 0;
	}

	public int reAuth(Activity activity, String scope, IUiListener listener) {
		return login(activity, scope, listener);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		startQQ(activity, ACTION_SHARE, REQUEST_SHARE, params, listener);
	}

	private void startQQ(Activity activity, String action, int requestCode, Bundle extras, IUiListener listener) {
		Intent intent = new Intent(action).setPackage(QQ_PACKAGE);
		intent.putExtras(extras);
		intent.putExtra("appid", mAppId);
		mWaiting.put(requestCode, listener);
		activity.startActivityForResult(intent, requestCode);
	}

	/** Hands the QQ app's result to the listener of its request; false when it is not one of ours. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		IUiListener listener = mWaiting.remove(requestCode);
		if (listener == null) {
			return false;
		}
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onCancel();
			return true;
		}
		Bundle extras = data.getExtras() != null ? data.getExtras() : new Bundle();
		if (extras.containsKey("error_code")) {
			listener.onError(new UiError(extras.getInt("error_code"), extras.getString("error_msg"), null));
			return true;
		}
		JSONObject response = new JSONObject();
		try {
			for (String key : extras.keySet()) {
				response.put(key, JSONObject.wrap(extras.get(key)));
			}
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage(), null));
			return true;
		}
		if (requestCode == REQUEST_LOGIN) {
			mOpenId = response.optString("openid", null);
			mAccessToken = response.optString("access_token", null);
			mExpiresAt = System.currentTimeMillis() + response.optLong("expires_in") * 1000;
		}
		listener.onComplete(response);
		return true;
	}

	/** Sends the API request on its own thread; the listener gets the JSON answer or the failure. */
	public void requestAsync(final String path, final Bundle params, final String method,
			final IRequestListener listener, final Object state) {
		final Bundle all = params == null ? new Bundle() : new Bundle(params);
		all.putString("oauth_consumer_key", mAppId);
		all.putString("access_token", mAccessToken);
		all.putString("openid", mOpenId);
		all.putString("format", "json");
		// The listener is called on this new thread, not the caller's. Unlike the real SDK, which
		// reports a missing network, a connect timeout or an unexpected error through
		// onNetworkUnavailableException, onConnectTimeoutException and onUnknowException, this
		// stub never calls those three, and a runtime exception ends the thread with no callback.
		new Thread(new Runnable() {
			public void run() {
				try {
					listener.onComplete(request(path, all, method), state);
				} catch (HttpStatusException e) {
					listener.onHttpStatusException(e, state);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, state);
				} catch (SocketTimeoutException e) {
					listener.onSocketTimeoutException(e, state);
				} catch (IOException e) {
					listener.onIOException(e, state);
				} catch (JSONException e) {
					listener.onJSONException(e, state);
				}
			}
		}).start();
	}

	private static JSONObject request(String path, Bundle params, String method)
			throws IOException, JSONException, HttpStatusException {
		HttpURLConnection conn;
		if ("POST".equals(method)) {
			String boundary = "----" + System.currentTimeMillis();
			conn = (HttpURLConnection) new URL(sApiServer + path).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			for (String key : params.keySet()) {
				Object value = params.get(key);
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"";
				if (value instanceof byte[]) {
					out.write((head + "; filename=\"" + key + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					out.write((byte[]) value);
				} else {
					out.write((head + "\r\n\r\n" + value).getBytes("UTF-8"));
				}
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
		} else {
			StringBuilder query = new StringBuilder();
			for (String key : params.keySet()) {
				query.append(query.length() == 0 ? "?" : "&").append(key).append('=')
						.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(sApiServer + path + query).openConnection();
		}
		int status = conn.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			throw new HttpStatusException("http status code error:" + status);
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		in.close();
		return new JSONObject(body.toString("UTF-8"));
	}
}
