/*
 * Bridges Sina Weibo login to the signal-based base class: the constructor registers this object
 * on the host activity and as the login listener, login starts Weibo SSO, and the callbacks store
 * the token and bound flag and emit bind signals.
 */
package com.cc;

import android.content.Intent;

public class SpSinaWeibo extends SpCommon implements SocialPlatform.OnThirdSsoResponseListener {
    
    private SocialPlatform sp = new SocialPlatform(HDCocos2dxActivity.getContext());

    public SpSinaWeibo() {
        HDCocos2dxActivity.getActivity().currentSpSinaWeibo = this;
        sp.setOnSsoLoginResponseListener(this);
    }

    public void login() {
        run(new Runnable() {
            @Override
            public void run() {
                doLogin();
            }
        });
    }

    public void doLogin() {
        sp.login(SocialPlatform.WEIBO);
    }

    @Override
    public void onSsoLoginSuccessed(String username, String platform) {
        // Turns the relative expires_in seconds into an absolute time in milliseconds: with
        // expires_in 3600 and a current time of t ms, the stored value is t + 3600000.
        long expire_date = System.currentTimeMillis();
        expire_date += Long.parseLong(sp.getmExpiretime()) * 1000;
        setStringData("access_token", sp.getmAccesstoken());
        setStringData("expiration_date", String.valueOf(expire_date));
        setStringData("userid", sp.getmUid());
        setStringData("access_secret", "");
        setBoolData(kBindedKey, true);
        save();
        emit(SpCommon.kSignalSpBindSuccess);
    }

    @Override
    public void onSsoLoginFailed(String platform) {
        setBoolData(kBindedKey, false);
        save();
        this.emit(SpCommon.kSignalSpBindFailed);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sp != null) {
            sp.ssoCallBack(requestCode, resultCode, data);
            HDCocos2dxActivity.getActivity().currentSpSinaWeibo = null;
        }
    }
}
