/*
 * Stand-in for the Alipay secure payment SDK (billing service, not rebuilt): tells whether the
 * Alipay app is installed.
 */
package com.alipay;

import android.content.Context;
import android.content.pm.PackageManager;

public class MobileSecurePayHelper {
	public static final String ALIPAY_PACKAGE = "com.alipay.android.app";

	private final Context mContext;

	public MobileSecurePayHelper(Context context) {
		mContext = context;
	}

	/** Whether the Alipay app's package is installed. */
	public boolean detectMobile_sp() {
		try {
			mContext.getPackageManager().getPackageInfo(ALIPAY_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
