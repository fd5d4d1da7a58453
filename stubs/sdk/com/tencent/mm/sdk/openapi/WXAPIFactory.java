/*
 * Stand-in for the WeChat SDK (share service, not rebuilt): WeChat is the installed package
 * com.tencent.mm, its support API is read from that package's meta-data, and a request reaches it
 * as an intent.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class WXAPIFactory {
	public static final String WECHAT_PACKAGE = "com.tencent.mm";
	public static final String META_SUPPORT_API = "com.tencent.mm.SupportAPI";
	public static final String ACTION_SEND_MESSAGE = "com.tencent.mm.action.SEND_MESSAGE";

	/**
	 * checkSignature is ignored in this stub, unlike the WeChat SDK, which uses it to decide
	 * whether to verify WeChat's signature.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String mAppId = appId;

			public boolean registerApp(String appId) {
				mAppId = appId;
				return true;
			}

			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			public int getWXAppSupportAPI() {
				try {
					ApplicationInfo info = context.getPackageManager()
							.getApplicationInfo(WECHAT_PACKAGE, PackageManager.GET_META_DATA);
					return info.metaData == null ? 0 : info.metaData.getInt(META_SUPPORT_API, 0);
				} catch (PackageManager.NameNotFoundException e) {
					return 0;
				}
			}

			public boolean sendReq(SendMessageToWX.Req req) {
				Intent intent = new Intent(ACTION_SEND_MESSAGE).setPackage(WECHAT_PACKAGE);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("appId", mAppId);
				intent.putExtra("transaction", req.transaction);
				intent.putExtra("scene", req.scene);
				intent.putExtra("title", req.message.title);
				intent.putExtra("description", req.message.description);
				intent.putExtra("musicUrl", req.message.mediaObject.musicUrl);
				intent.putExtra("thumbData", req.message.thumbData);
				context.startActivity(intent);
				return true;
			}
		};
	}
}
