/*
 * Runs single sign-on against Sina Weibo or QQ and reports the outcome to one
 * OnThirdSsoResponseListener. login picks the SDK by platform name and starts its authorization.
 * The host activity must then pass its activity results to ssoCallBack so the SDK can finish. The
 * SDK listeners store the token, expiry and user id in this object's fields, then request the user
 * profile. A completed profile request reports success with the user's name, and errors on that
 * request report failure; the listener must be set before login, since callbacks are skipped while
 * it is null.
 */
package com.cc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社交平台SSO登录模块
 * 
 */
public class SocialPlatform {
    /**
     * Must be an Activity whenever login or a re-auth runs, since both cast it; toasts only need a
     * Context.
     */
    private Context mContext;
    /**
     * Created on each Weibo login and kept so ssoCallBack can hand the activity result back to it;
     * null until then.
     */
    private SsoHandler mSsoHandler;
    /**
     * Created on each QQ login; ssoCallBack, ready and the QQ listeners all use this instance, so
     * ready must not run before login(QQ).
     */
    private Tencent mTencent;

    public static final String APP_ID = "1";

    //新浪微博相关常量
    public static final String WEIBO = "WEIBO";          //新浪微博识别名称
    public static final String SINA_WEIBO_APP_KEY = ""; //新浪微博AppKey
    public static final String SINA_WEIBO_APP_SECRET = ""; //新浪微博AppSecret
    public static final String REDIRECT_URL = "http://api.sample.example/callback/weibo";
    public static final String SCOPE = "all";

    /**
     * Static, so the last Weibo token built in AuthDialogListener is shared by every instance and
     * replaced on each Weibo authorization.
     */
    public static Oauth2AccessToken accessToken;
        
    //QQ相关常量
    public static final String QQ = "QQ";
    public static final String APP_QQ_ID = "";
        
    //微信相关常量
    public static final String WEIXIN_APP_ID = ""; //微信的APP_ID
    
    //支持分享到朋友圈的最低微信版本
    
    public static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    /**
     * Filled by whichever platform callback ran last (QQ openid or Weibo uid for mUid); the
     * getters return what was stored, or null before any login. mExpiretime keeps expires_in as
     * text, which SpSinaWeibo treats as seconds.
     */
    private String mAccesstoken;
    private String mExpiretime;
    private String mUid;
    
    public String getmAccesstoken() {
        return mAccesstoken;
    }

    public void setmAccesstoken(String mAccesstoken) {
        this.mAccesstoken = mAccesstoken;
    }

    public String getmExpiretime() {
        return mExpiretime;
    }

    public void setmExpiretime(String mExpiretime) {
        this.mExpiretime = mExpiretime;
    }

    public String getmUid() {
        return mUid;
    }

    public void setmUid(String mUid) {
        this.mUid = mUid;
    }
    
    /**
     * @功能: 类构造方法
     * @参数: Context context
     * @返回值: 无
     */
    public SocialPlatform(Context context) {
        this.mContext = context;
    }
    
    /**
     * @功能: SSO 登录
     * @参数: String platform
     * @返回值: 无
     */
    public void login(String platform) {
        // Calls equals on the argument, so a null platform throws; any name other than WEIBO or QQ
        // does nothing.
        if (platform.equals(WEIBO)) {
            mSsoHandler = new SsoHandler((Activity) mContext, Weibo.getInstance(
                    SINA_WEIBO_APP_KEY, REDIRECT_URL));
            mSsoHandler.authorize(new AuthDialogListener());
        } else if (platform.equals(QQ)) {
            mTencent = Tencent.createInstance("", mContext);
            // A still-valid QQ session makes this call log out instead of logging in, and no
            // listener callback follows in that case.
            if (!mTencent.isSessionValid()) {
                mTencent.login((Activity) mContext, "all", new BaseUiListener());
            } else {
                mTencent.logout(mContext);
            }
        }
    }
    
    /**
     * @功能: 设置登录完成后的回调
     * @参数: OnThirdSsoResponseListener l
     * @返回值: 无
     */
    public void setOnSsoLoginResponseListener(OnThirdSsoResponseListener l) {
        mOnThirdSsoResponseListener = l;
    }
    
    /**
     * @功能: 与第三方之间的交互时的回调
     * @参数: int requestCode, int resultCode, Intent data
     * @返回值: 无
     */  
    public void ssoCallBack(int requestCode, int resultCode, Intent data) {
        // Each handler is checked separately because only the platforms login has already run for
        // have one; calling this before any login does nothing.
        if (mSsoHandler != null) {
        	mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        if (mTencent != null) {
            mTencent.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * @功能: 判断QQ成功登录的方法
     * @参数: 无
     * @返回值: 是否已登录
     */    
    private boolean ready() {
        // True only when the session is valid and an open id is known; otherwise a short toast is
        // shown and the profile request is skipped.
        boolean ready = mTencent.isSessionValid()
                && mTencent.getOpenId() != null;
        if (!ready)
            Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
        return ready;
    }
    
    private OnThirdSsoResponseListener mOnThirdSsoResponseListener;
    /**
     * Each completed profile request gives at most one call: success carries the display name and
     * QQ or WEIBO, failure only the platform.
     */
    public interface OnThirdSsoResponseListener {
        public void onSsoLoginSuccessed(String username, String platform);
        public void onSsoLoginFailed(String platform);
    }
    
    /**
     * @功能: QQ登录所需要的回调监听接口
     * @参数: 无
     * @返回值: 无
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(JSONObject response) {
            // Keys are read in order, so a missing key leaves that field and the later ones at
            // their previous values; the exception is only printed and ready still decides whether
            // to continue.
            try {
            	mUid = response.getString("openid");
            	mExpiretime = response.getString("expires_in");
            	mAccesstoken = response.getString("access_token");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (ready()) {
                // The answer goes to BaseApiListener without re-auth, whose ret 0 branch reports
                // the nickname as the login name.
                mTencent.requestAsync("user/get_simple_userinfo", null,
                                  "GET", new BaseApiListener( "get_simple_userinfo", false), null);
            }
        }
        @Override
        public void onError(UiError e) {
            // Dialog errors and cancel do not notify the response listener, so callers get neither
            // success nor failure.
            Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onCancel() {
        }
    }
    
    private class BaseApiListener implements IRequestListener {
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
        
        /**
         * Only ret 0 yields a callback; ret 100030 starts reAuth when needReAuth was set, posted
         * through runOnUiThread so the re-auth UI starts on the main thread; every other ret is
         * ignored.
         */
        protected void doComplete(final JSONObject response, Object state) {
            try {
                int ret = response.getInt("ret");
                if (ret == 100030) {
                    if (mNeedReAuth) {
                        Runnable r = new Runnable() {
                            public void run() {
                                mTencent.reAuth((Activity) mContext, mScope,
                                                    new BaseUiListener());
                            }
                        };
                        ((Activity) mContext).runOnUiThread(r);
                    }
                } else if (ret == 0) {
                	// 登录成功
                	if (mOnThirdSsoResponseListener != null) {
                		// A missing ret or nickname throws JSONException, which is printed and the
                		// raw response logged, with no callback.
                		mOnThirdSsoResponseListener.onSsoLoginSuccessed(response
                				.get("nickname").toString(), QQ);
                	}
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("logtest",response.toString());
            }
        }
        /**
         * Each error callback below maps to a single failure report for QQ.
         */
        private void onFailed() {
            if (mOnThirdSsoResponseListener != null) {
                mOnThirdSsoResponseListener.onSsoLoginFailed(QQ);
            }
        }
        @Override
        public void onIOException(IOException e, Object state) {
            onFailed();
        }
        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
            onFailed();
        }
        @Override
        public void onJSONException(JSONException e, Object state) {
            onFailed();
        }
        @Override
        public void onConnectTimeoutException(ConnectTimeoutException arg0, Object arg1) {
            onFailed();
        }
        @Override
        public void onSocketTimeoutException(SocketTimeoutException arg0, Object arg1) {
            onFailed();
        }
        @Override
        public void onUnknowException(Exception arg0, Object arg1) {
            onFailed();
        }
        @Override
        public void onHttpStatusException(HttpStatusException arg0, Object arg1) {
            onFailed();
        }
        @Override
        public void onNetworkUnavailableException(NetworkUnavailableException arg0, Object arg1) {
            onFailed();
        }
    }
    
    /**
     * @功能: 新浪微博登录所需要的回调监听接口    
     * @参数: 无
     * @返回值: 无
     */
    class AuthDialogListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // The uid must be a decimal string, since Long.parseLong throws on null or other text
            // before any token is built.
            mAccesstoken = values.getString("access_token");
            mExpiretime = values.getString("expires_in");
            mUid = values.getString("uid");
            long uidLong = Long.parseLong(mUid);
            accessToken = new Oauth2AccessToken(mAccesstoken, mExpiretime);
            // The profile is fetched only for a valid token; otherwise nothing is reported to the
            // listener.
            if (accessToken.isSessionValid()) {
                // 获取登录用户信息
                UsersAPI usersAPI = new UsersAPI(accessToken);
                usersAPI.show(uidLong, requestListener);
            }
        }

        /**
         * Authorization errors, cancel and Weibo exceptions only show a toast and never call the
         * response listener.
         */
        @Override
        public void onError(WeiboDialogError e) {
            Toast.makeText(mContext, "", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(mContext, "", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(mContext, "", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * @功能:架设一个请求监听接口    
     * @参数: 无
     * @返回值: 无
     */
    RequestListener requestListener = new RequestListener() {
        @Override
        public void onComplete(String response) {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    
            JsonNode node;
            try {
                node = mapper.readTree(response);
                // findPath searches this node and its descendants for a field called name, so a
                // nested name field can also be taken.
                String username = node.findPath("name").asText();
                if (mOnThirdSsoResponseListener != null) {
                    mOnThirdSsoResponseListener.onSsoLoginSuccessed(username, WEIBO);
                }
            } catch (JsonProcessingException e) {
                // Malformed JSON is only printed; neither success nor failure is reported then.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Network and API errors on the profile request report a Weibo login failure.
        @Override
        public void onIOException(IOException arg0) {
            if (mOnThirdSsoResponseListener != null) {
                mOnThirdSsoResponseListener.onSsoLoginFailed(WEIBO);
            }
        }

        @Override
        public void onError(WeiboException arg0) {
            if (mOnThirdSsoResponseListener != null) {
                mOnThirdSsoResponseListener.onSsoLoginFailed(WEIBO);
            }
        }
    };
}
