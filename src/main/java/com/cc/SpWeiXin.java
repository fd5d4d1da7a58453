/*
 * Shares content to WeChat as a music message and opens WeChat for following. The constructor
 * creates and registers the WeChat API once. share stores the content in a field and passes
 * doShare to run, and doShare shows a three-item dialog whose first two items send to a chat
 * session or the timeline. Before sending, shareWeiXinType checks that WeChat is installed and,
 * for the timeline, that its supported API level reaches TIMELINE_SUPPORTED_VERSION.
 */
package com.cc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 微信相关操作集合
 * 
 */
public class SpWeiXin extends SpCommon {

    private IWXAPI mApi;
    /**
     * Latest content passed to share; the dialog callback reads this field, so a later share call
     * replaces what an open dialog will send.
     */
    private SpContent content;
    
    public SpWeiXin()
    {
        mApi = WXAPIFactory.createWXAPI(HDCocos2dxActivity.getActivity(),
                SocialPlatform.WEIXIN_APP_ID, false);
        mApi.registerApp(SocialPlatform.WEIXIN_APP_ID);
    }
    
    public void share(SpContent content)
    {
        this.content = content;
        run(new Runnable() {
            @Override
            public void run() {
                doShare(SpWeiXin.this.content);
            }
        });
    }
    
    public void doShare(SpContent content)
    {
        Activity activity = HDCocos2dxActivity.getActivity();
        final CharSequence[] items = {"", "", "" };
        new AlertDialog.Builder(activity)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                        case 0:
                            // Item 0 sends to a chat session, item 1 to the timeline, item 2 only
                            // closes the dialog.
                            shareWeiXinType(true, SpWeiXin.this.content);
                            dialog.dismiss();
                            break;
                        case 1:
                            shareWeiXinType(false, SpWeiXin.this.content);
                            dialog.dismiss();
                            break;
                        case 2:
                            dialog.dismiss();
                            break;
                        }
                    }
                }).setTitle("").show();
        
    }
    
    /**
     * @功能:分享到微信好友或者分享到微信朋友圈  
     * @参数:boolean type
     * @返回值:无
     */
    
    private void shareWeiXinType(boolean type, SpContent content) {
        Activity activity = HDCocos2dxActivity.getActivity();
        // A missing WeChat app, or for the timeline only an API level below the minimum, shows a
        // toast and sends nothing.
        if (!mApi.isWXAppInstalled())
            showToast(activity, "");
        else if (type == false
                && mApi.getWXAppSupportAPI() < SocialPlatform.TIMELINE_SUPPORTED_VERSION)
            showToast(activity, "微信版本过低，请升级微信!");
        else {
            WXMusicObject music = new WXMusicObject();
            // The music URL comes from content.music and the description from the text; no signal
            // is emitted for the send.
            music.musicUrl = content.music;
            WXMediaMessage msg = new WXMediaMessage();
            msg.description = content.text;
            
            try {
                 // The thumbnail is the bundled icon.png scaled to 100 by 100 pixels; if loading
                 // fails, the exception is printed and the message is sent without thumbData.
                 AssetManager  assetManager  =  activity.getAssets();  
                 InputStream istr = assetManager.open("icon.png");
                 Bitmap bmp =  BitmapFactory.decodeStream(istr);
                 istr.close();
                 Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
                 bmp.recycle();
                 msg.thumbData = bmpToByteArray(thumbBmp, true);
            } catch( Exception ex) {
                ex.printStackTrace();
            }
            msg.mediaObject = music;
            msg.title = "";
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Prefixing music to the current milliseconds gives a distinct transaction per send,
            // such as music12345 at time 12345 ms.
            req.transaction = buildTransaction("music");
            req.message = msg;
            if (type)
                req.scene = SendMessageToWX.Req.WXSceneSession;
            else
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            mApi.sendReq(req);

        }
    }
    
    /**
     * @功能:跳转到微信关注界面 
     * @参数:无
     * @返回值:无
     */
    
    public void attention() {
        run(new Runnable() {
            @Override
            public void run() {
                Activity activity = HDCocos2dxActivity.getActivity();
                if (!mApi.isWXAppInstalled())
                    showToast(activity, "");
                else if (mApi.getWXAppSupportAPI() < SocialPlatform.TIMELINE_SUPPORTED_VERSION)
                    showToast(activity, "微信版本过低，请升级微信!");
                else {
                    try {
                        // getLaunchIntentForPackage returns null when the package has no launch
                        // activity, and the resulting exception is caught and printed like any
                        // start failure.
                        Intent localIntent = activity.getPackageManager()
                                .getLaunchIntentForPackage("com.tencent.mm");
                        localIntent.setData(Uri.parse(""));
                        activity.startActivity(localIntent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                
            }
        });
    }
    
    /**
     * @功能:微信分享时的相关toast信息  
     * @参数:Context context, String msg
     * @返回值:无
     */
    
    private void showToast(Context context, String msg) {
        if (context != null) {
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
    
    /**
     * @功能:借助时间键与 @参数的键两者的组合为分享的键 
     * @参数:type
     * @返回值:String
     */
    
    private String buildTransaction(final String type) {
        // A null type yields just the millisecond time as text.
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }
    
    /**
     * @功能:将图片转换成字节数组的方法   
     * @参数:Bitmap bmp, boolean needRecycle
     * @返回值:byte[]
     */
    
    private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 is ignored; with needRecycle the caller's bitmap is
        // recycled and must not be used afterwards.
        bmp.compress(CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
