/*
 * Bridges QQ login and sharing to the signal-based base class. login sets up a SocialPlatform with
 * this object as its listener. On success it stores the token, user id and expiry; on failure it
 * clears the bound flag, and in both cases it emits the matching bind signal. share either posts a
 * link with shareToQQ or uploads an image file's bytes through photo/upload_pic, emitting share
 * signals from the SDK callbacks. The host activity must forward activity results to
 * onActivityResult while this object is registered as currentSpQQ.
 */
package com.cc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class SpQQ extends SpCommon implements SocialPlatform.OnThirdSsoResponseListener {

    /**
     * Set by login and reused by onActivityResult; null until login runs.
     */
    private SocialPlatform sp = null;
    /**
     * Set by share and kept so onActivityResult can deliver results to the share flow.
     */
    private Tencent mTencent = null;

    public void login() {
        sp = new SocialPlatform(HDCocos2dxActivity.getContext());
        // Registers this instance on the host activity; onActivityResult clears it after passing a
        // result on.
        HDCocos2dxActivity.getActivity().currentSpQQ = this;
        sp.setOnSsoLoginResponseListener(this);
        run(new Runnable() {
            @Override
            public void run() {
                sp.login(SocialPlatform.QQ);
            }
        });

    }

    @Override
    public void onSsoLoginSuccessed(String username, String platform) {
        // Reads the values SocialPlatform stored from the QQ login response; expires_in is saved
        // as returned, not turned into a date.
        setStringData("access_token", sp.getmAccesstoken());
        setStringData("userid", sp.getmUid());
        setStringData("expiration_date", sp.getmExpiretime());
        setBoolData(kBindedKey, true);
        // save is called after every setter and before the signal is emitted.
        save();
        emit(SpCommon.kSignalSpBindSuccess);
    }

    @Override
    public void onSsoLoginFailed(String platform) {
        setBoolData(kBindedKey, false);
        save();
        emit(SpCommon.kSignalSpBindFailed);
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (sp != null) {
            sp.ssoCallBack(requestCode, resultCode, data);
            // Clears the activity's reference once a result has been forwarded; login or share
            // sets it again.
            HDCocos2dxActivity.getActivity().currentSpQQ = null;
        }
        if (mTencent != null) {
            mTencent.onActivityResult(requestCode, resultCode, data);
            HDCocos2dxActivity.getActivity().currentSpQQ = null;
        }
    }

    public void share(SpContent content) {
        Activity activity = HDCocos2dxActivity.getActivity();
        HDCocos2dxActivity.getActivity().currentSpQQ = this;
        mTencent = Tencent.createInstance(SocialPlatform.APP_QQ_ID, HDCocos2dxActivity.getContext());

        Bundle params = new Bundle();
        // A positive idQuestion selects a link share with the text as summary and musicweb as
        // target; zero or negative selects uploading the file named by image.
        if (content.idQuestion > 0) {
            params.putString("title", "");
            params.putString("summary", content.text);
            params.putString("appName", "");
            params.putString("targetUrl", content.musicweb);

            mTencent.shareToQQ(activity, params, new IUiListener() {
                @Override
                public void onComplete(JSONObject response) {
                    SpQQ.this.emit(SpCommon.kSignalSpShareSuccess);
                }

                @Override
                public void onError(UiError e) {
                    SpQQ.this.emit(SpCommon.kSignalSpShareFailed);
                }

                @Override
                public void onCancel() {
                    SpQQ.this.emit(SpCommon.kSignalSpShareSuccess);
                }
            });

        } else {
            byte[] buffer = null;
            try {
                // Reads the whole file into one buffer sized by its length; a missing or
                // unreadable file emits the failure signal and stops before any request.
                RandomAccessFile raf = new RandomAccessFile(content.image, "r");
                buffer = new byte[(int) raf.length()];
                raf.read(buffer);
                raf.close();
            } catch (Exception e) {
                e.printStackTrace();
                emit(SpCommon.kSignalSpShareFailed);
                return;
            }
            params.putByteArray("picture", buffer);

            params.putString("photodesc", "");
            // The upload answer goes to BaseApiListener, which turns ret into a share signal.
            IRequestListener irl = new BaseApiListener("upload_pic",true);
            mTencent.requestAsync("photo/upload_pic", params, "POST", irl,null);
        }
    }

    class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(JSONObject response) {
        }

        @Override
        public void onError(UiError e) {
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Turns an upload response into share signals: ret 0 emits success and any other ret failure;
     * a missing ret or any error callback also emits failure, so each callback emits exactly one
     * signal.
     */
    class BaseApiListener implements IRequestListener {
        private String mScope = "all";
        private Boolean mNeedReAuth = false;

        public BaseApiListener(String scope, boolean needReAuth) {
            mScope = scope;
            mNeedReAuth = needReAuth;
        }

        @Override
        public void onComplete(final JSONObject response, Object state) {
            doComplete(response, state);
        }

        protected void doComplete(final JSONObject response, Object state) {
            try {
                int ret = response.getInt("ret");
                SpQQ.this.emit(ret == 0 ? SpCommon.kSignalSpShareSuccess : SpCommon.kSignalSpShareFailed);
                if (ret == 100030) {
                    if (mNeedReAuth) {
                        Runnable r = new Runnable() {
                            public void run() {
                            }
                        };
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailed();
            }
        }
        private void onFailed() {
            SpQQ.this.emit(SpCommon.kSignalSpShareFailed);
        }

        @Override
        public void onIOException(IOException e, Object state) { onFailed(); }
        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) { onFailed(); }
        @Override
        public void onJSONException(JSONException e, Object state) { onFailed(); }
        @Override
        public void onConnectTimeoutException(ConnectTimeoutException arg0, Object arg1) { onFailed(); }
        @Override
        public void onSocketTimeoutException(SocketTimeoutException arg0, Object arg1) { onFailed(); }
        @Override
        public void onUnknowException(Exception arg0, Object arg1) { onFailed(); }
        @Override
        public void onHttpStatusException(HttpStatusException arg0, Object arg1) { onFailed(); }
        @Override
        public void onNetworkUnavailableException(NetworkUnavailableException arg0, Object arg1) { onFailed(); }
    }
}
