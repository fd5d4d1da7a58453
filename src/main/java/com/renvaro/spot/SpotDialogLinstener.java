/*
 * Callbacks reporting whether interstitial ad data was filled successfully.
 */
package com.renvaro.spot;

public interface SpotDialogLinstener {
	/**
	 * 插屏接口数据填充成功的回调
	 */
	public void onShowSuccess();

	/**
	 * 插屏接口数据填充失败的回调
	 */
	public void onShowFailed();
}
