/*
 * Stand-in for the Weibo SDK (sign-in service, not rebuilt): asks the Weibo API, at the address
 * set with setApiServer (there is no default host), for a user, on its own thread.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UsersAPI {
	private static String sApiServer;

	private final Oauth2AccessToken mAccessToken;

	public UsersAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	/** The Weibo API's address, ending in "/". */
	public static void setApiServer(String apiServer) {
		sApiServer = apiServer;
	}

	public void show(final long uid, final RequestListener listener) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(sApiServer + "users/show.json?uid=" + uid
							+ "&access_token=" + URLEncoder.encode(mAccessToken.getToken(), "UTF-8")).openConnection();
					int status = conn.getResponseCode();
					InputStream in = status == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; in != null && (n = in.read(buffer)) != -1;) {
						body.write(buffer, 0, n);
					}
					if (status == HttpURLConnection.HTTP_OK) {
						listener.onComplete(body.toString("UTF-8"));
					} else {
						listener.onError(new WeiboException(body.toString("UTF-8"), status));
					}
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}).start();
	}
}
