/* Stand-in for the WeChat SDK (share service, not rebuilt): a music link to share. */
package com.tencent.mm.sdk.openapi;

public class WXMusicObject {
	public String musicUrl;
}
