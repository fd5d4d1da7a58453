/*
 * Stand-in for the Alipay secure payment SDK (billing service, not rebuilt): every payment
 * answers unpaid (resultStatus={4000}). Only a test's own call to answerForTest may set another
 * status.
 */
package com.alipay;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {
	public static final String STATUS_UNPAID = "4000";

	private static String sResultStatus = STATUS_UNPAID;

	/** For tests only: the status that the next payments answer. */
	public static void answerForTest(String resultStatus) {
		sResultStatus = resultStatus;
	}

	/** Sends handler the message what, whose text is the payment's result; true once sent. */
	public boolean pay(String data, Handler handler, int what, Activity activity) {
		String result = "resultStatus={" + sResultStatus + "};memo={};result={" + data + "}";
		return handler.sendMessage(handler.obtainMessage(what, result));
	}
}
