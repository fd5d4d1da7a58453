/* Stand-in for the Weibo SDK (sign-in service, not rebuilt): an error of the Weibo app or API. */
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int mStatusCode;

	public WeiboException(String message, int statusCode) {
		super(message);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
