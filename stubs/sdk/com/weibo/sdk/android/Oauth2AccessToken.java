/* Stand-in for the Weibo SDK (sign-in service, not rebuilt): a token and when it expires. */
package com.weibo.sdk.android;

public class Oauth2AccessToken {
	private final String mToken;
	private final long mExpiresTime;

	/** @param expiresIn seconds from now */
	public Oauth2AccessToken(String token, String expiresIn) {
		mToken = token;
		mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public String getToken() {
		return mToken;
	}

	public boolean isSessionValid() {
		return mToken != null && mToken.length() > 0 && System.currentTimeMillis() < mExpiresTime;
	}
}
