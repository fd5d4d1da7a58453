/* Stand-in for the QQ SDK (sign-in and share service, not rebuilt): the QQ app's answer. */
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
