/*
 * Pays an order through Alipay and reports the outcome as emitted signals. execute hands doExecute
 * to the base class's run; if the secure-pay service is absent, or pay returns false or throws,
 * kSignalPurchaseFailed is emitted. Otherwise the Handler gets the result string: a first field of
 * resultStatus={4000} emits failure, and message what 1 stores the raw string in PayVerfiy and
 * emits kSignalPurchaseAlipaySuccess with it URL-encoded.
 */
package com.cc;

import android.os.Handler;
import android.os.Message;

import com.alipay.MobileSecurePayHelper;
import com.alipay.MobileSecurePayer;

import java.net.URLEncoder;

public class PurchaseAlipay extends com.rensabex.Object {

	public static String kSignalPurchaseSuccess = "::app::purchase::success";
	public static String kSignalPurchaseFailed = "::app::purchase::failed";
	public static String kSignalPurchaseAlipaySuccess = "::app::purchase::alipay::success";
	/**
	 * Order string passed unchanged to pay; set it before execute.
	 */
	public String data = null;
	public String PayVerfiy = null;
	
	public void execute() { 
		run(
			new Runnable() {
				@Override
				public void run() {
					doExecute();
				}
			}
		);
	}
	
	public void doExecute() { 
		
		HDCocos2dxActivity activity = HDCocos2dxActivity.getActivity();
		
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(activity);  
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if (!isMobile_spExist) {
			emit(kSignalPurchaseFailed);
		}else {
			try {
				MobileSecurePayer msp = new MobileSecurePayer();
				boolean bRet = msp.pay(data, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						try {
							String strRet = (String) msg.obj;
							// Fields are split on semicolons and only the first is compared; an
							// exception inside the handler, such as a non-String obj, is printed
							// and no signal is emitted.
							String[] kv = strRet.split(";");
							if (kv[0].equals("resultStatus={4000}")) {
								emit(kSignalPurchaseFailed);
							}else {
								switch (msg.what) {
								case 1: { // pay result
									PayVerfiy = strRet;
									String udata = URLEncoder.encode(strRet);
									emitData(kSignalPurchaseAlipaySuccess, udata);								 
									break;
								}
								default:
									break;
								}
								super.handleMessage(msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 1, activity);
				
				if (!bRet) {
					emit(kSignalPurchaseFailed);
				}
				
			// 失败
			} catch (Exception ex) {
				emit(kSignalPurchaseFailed);
			}
		}  
	}
}
