/* Stand-in for the Weibo SDK (sign-in service, not rebuilt): the app's key and redirect address. */
package com.weibo.sdk.android;

public class Weibo {
	private static Weibo sInstance;

	public String appKey;
	public String redirectUrl;

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (sInstance == null) {
			sInstance = new Weibo();
		}
		sInstance.appKey = appKey;
		sInstance.redirectUrl = redirectUrl;
		return sInstance;
	}
}
