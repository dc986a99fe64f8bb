/*
 * Builds share requests for WeChat chats and Moments, Weibo, QQ, Qzone and the Android system
 * chooser from a title, a summary, a target link and a locally saved logo image. The constructor
 * creates the three SDK handles and sets the availability flags. The dialog buttons, shareTo and
 * shareByCode each check the flag for the chosen channel and then call a per-channel dispatcher.
 * Each dispatcher picks a sender by the content-type code in shareTarget, and the sender builds
 * the SDK message, often with a JPEG thumbnail from toJpegBytes. Senders read the public fields
 * only at send time, so setters must run before sharing, and the Weibo and QQ paths cast context
 * to Activity.
 */
package com.melberex.finance.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melberex.finance.MyApplication;
import com.melberex.finance.R;
import com.melberex.finance.network2.ResultCallback;
import com.melberex.finance.a0000.util.ImageSaver;
import com.melberex.finance.common.util.MainHandler;
import com.melberex.finance.common.format.SystemUtil;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * Holds one share session: the content fields, the channel flags and the SDK handles; shareTarget
 * is fixed by the constructor unless the public field is reassigned later.
 */
public class ShareHelper {
    public Context context;
    
    public String title = "示例资讯";
    /**
     * Set from the constructor's name argument; it is the Weibo text, the WeChat description and
     * the QQ/Qzone summary, and for Moments it also stands in for the title.
     */
    public String summary;
    public String imageUrl;
    /**
     * Link for webpage shares, the system text share and copy-link; it stays null until
     * setTargetUrl is called.
     */
    public String targetUrl;
    public String subtitle;

    /**
     * Availability flags are set in the constructor and checked by the dialog, shareTo and
     * shareByCode; a false flag shows a toast instead of sharing.
     */
    public boolean wxTimelineAvailable;
    public boolean weiboInstalled;
    public boolean qqInstalled;
    /**
     * Starts false and becomes true together with qqInstalled in checkQqInstalled.
     */
    public boolean qzoneInstalled = false;
    /**
     * Starts true and no code in this class changes it, so the system-share button and typeSystem
     * always go on to shareSystem.
     */
    public boolean systemShareAvailable = true;
    public boolean wxInstalled;
    
    /**
     * Null until showShareDialog runs; shareTo dismisses it only when it is non-null.
     */
    public Dialog shareDialog;

    /**
     * Argument values for shareTo: 0 to 6 choose a channel or copy-link, 7 and 8 report to
     * listener, and 9 hits the default case, which only dismisses the dialog.
     */
    public final int typeWechat = 0;
    public final int typeWechatMoments = 1;
    public final int typeWeibo = 2;
    public final int typeQq = 3;
    public final int typeQzone = 4;
    public final int typeSystem = 5;
    public final int typeCopyLink = 6;
    public final int typeConfirm = 7;
    public final int typeCancel = 8;
    public final int typeExtra = 9;
    
    public IWXAPI wxApi;
    public Tencent tencentApi;
    public IWeiboShareAPI weiboApi;
    
    /**
     * Content-type code passed to every dispatcher (10000 to 10003); any other value makes each
     * dispatcher and shareSystem do nothing.
     */
    public int shareTarget;
    /**
     * Only shareTo calls it, for typeConfirm and typeCancel; it may stay null.
     */
    public ResultCallback listener;
    
    /**
     * @param name 分享内容；isImageUrl 为 false 时同时用作标题
     * @param isImageUrl 为 true 时保留默认标题
     */
    public ShareHelper(Context context, int shareTarget, String name, boolean isImageUrl) {
        // With isImageUrl false the name becomes both title and summary, e.g. name "abc" gives
        // title "abc" and summary "abc"; with true the title keeps its default and only summary is
        // "abc".
        this.context = context;
        if (!isImageUrl) {
            this.title = name;
        }
        this.summary = name;
        this.shareTarget = shareTarget;
        
        // The handles must exist before the check methods below, which query them.
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        weiboApi = WeiboShareSDK.createWeiboAPI(context, "YOUR_WEIBO_APP_KEY");
        tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        
        // The availability checks run first because the registerApp calls below depend on the
        // flags they set.
        checkWeiboInstalled();
        checkWxInstalled();
        checkWxTimeline();
        checkQqInstalled();
        // Registration is skipped when the app is not installed, leaving the handle unregistered.
        if (weiboInstalled) {
            weiboApi.registerApp();
        }
        if (wxInstalled) {
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
    }
    
    public void setTargetUrl(String targetUrl) {
        try {
            this.targetUrl = targetUrl;
        } catch (Exception e) {
            // NOP
        }
    }
    
    /**
     * Local logo file under ImageSaver's save directory; several image senders check it exists and
     * otherwise show a toast with the path and return.
     */
    private String getLogoPath() {
        return ImageSaver.getSaveDir(this.context) + "/melberex_share_logo.png";
    }
    
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    
    /**
     * Fixed remote image used as imageUrl for WeChat image objects and as the single entry of the
     * Qzone image list.
     */
    private String getLogoUrl() {
        return "https://img.example/share/weixin_share.jpg";
    }
    
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    private void checkWeiboInstalled() {
        this.weiboInstalled = weiboApi.isWeiboAppInstalled();
    }
    
    private void checkWxInstalled() {
        this.wxInstalled = wxApi.isWXAppInstalled();
    }
    
    /**
     * No installed-app check is made here: both QQ flags become true whenever createInstance
     * returned a non-null handle.
     */
    private void checkQqInstalled() {
        if (tencentApi != null) {
            qqInstalled = true;
            qzoneInstalled = true;
        }
    }
    
    /**
     * The final value comes only from the comparison below: true when getWXAppSupportAPI() returns
     * at least the threshold, false otherwise.
     */
    private void checkWxTimeline() {
        wxTimelineAvailable = wxApi.isWXAppInstalled();
        if (wxApi.getWXAppSupportAPI() >= 553779201) {
            wxTimelineAvailable = true;
        } else {
            wxTimelineAvailable = false;
        }
    }
    
    /**
     * The dialog is shown before the listeners are attached; each channel button re-checks its
     * flag, shows a toast and keeps the dialog open when the channel is unavailable, and otherwise
     * shares and then dismisses.
     */
    public void showShareDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.a1002_sharedialog, null);
        shareDialog = new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(true)
                .create();
        shareDialog.show();
        LinearLayout btnWx = (LinearLayout) view.findViewById(R.id.btn_wx);
        LinearLayout btnWxTime = (LinearLayout) view.findViewById(R.id.btn_pyq);
        LinearLayout btnXlwb = (LinearLayout) view.findViewById(R.id.btn_xlwb);
        LinearLayout btnQq = (LinearLayout) view.findViewById(R.id.btn_qq);
        LinearLayout btnQzone = (LinearLayout) view.findViewById(R.id.btn_qqzone);
        LinearLayout btnSystem = (LinearLayout) view.findViewById(R.id.btn_system);
        ImageView btnClose = (ImageView) view.findViewById(R.id.btn_close);
        
        // Reached only when every flag is false; because systemShareAvailable stays true in this
        // class, that needs an outside change. The listeners are still attached after the dismiss.
        if (!wxInstalled && !wxTimelineAvailable && !weiboInstalled && !qqInstalled && !qzoneInstalled && !systemShareAvailable) {
            shareDialog.dismiss();
            Toast.makeText(context, "目前支持微信/微博/朋友圈", Toast.LENGTH_LONG).show();
        }
        
        btnWx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the unavailable path the dialog stays open so the user can pick another
                // channel.
                if (!wxInstalled) {
                    Toast.makeText(context, "应用未安装", Toast.LENGTH_SHORT).show();
                } else {
                    shareWechatSession(shareTarget);
                    shareDialog.dismiss();
                }
            }
        });
        
        btnWxTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!wxTimelineAvailable) {
                    Toast.makeText(context, "应用未安装", Toast.LENGTH_SHORT).show();
                } else {
                    shareWechatTimeline(shareTarget);
                    shareDialog.dismiss();
                }
            }
        });
        
        btnXlwb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!weiboInstalled) {
                    Toast.makeText(context, "应用未安装", Toast.LENGTH_SHORT).show();
                } else {
                    shareWeibo(shareTarget);
                    shareDialog.dismiss();
                }
            }
        });

        btnQq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!qqInstalled) {
                    Toast.makeText(context, "应用未安装", Toast.LENGTH_SHORT).show();
                } else {
                    shareQq(shareTarget);
                    shareDialog.dismiss();
                }
            }
        });

        btnQzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!qzoneInstalled) {
                    Toast.makeText(context, "应用未安装", Toast.LENGTH_SHORT).show();
                } else {
                    shareQzone(shareTarget);
                    shareDialog.dismiss();
                }
            }
        });

        btnSystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!systemShareAvailable) {
                    Toast.makeText(context, "应用未安装", Toast.LENGTH_SHORT).show();
                } else {
                    shareSystem();
                    shareDialog.dismiss();
                }
            }
        });

        // Closing only dismisses; listener is not notified.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
            }
        });
    }
    
    /**
     * Maps a type constant to an action. An unavailable channel returns early and leaves the
     * dialog open; every other case, including unknown values, reaches the dismiss at the end. For
     * example, shareTo(typeCopyLink) copies targetUrl, shows a toast and dismisses.
     */
    public void shareTo(int target) {
        switch (target) {
        case typeWechat:
            if (!wxInstalled) {
                MyApplication.showToast("应用未安装");
                return;
            }
            shareWechatSession(shareTarget);
            break;
        case typeWechatMoments:
            if (!wxTimelineAvailable) {
                MyApplication.showToast("应用未安装");
                return;
            }
            shareWechatTimeline(shareTarget);
            break;
        case typeWeibo:
            if (!weiboInstalled) {
                MyApplication.showToast("应用未安装");
                return;
            }
            shareWeibo(shareTarget);
            break;
        case typeQq:
            if (!qqInstalled) {
                MyApplication.showToast("应用未安装");
                return;
            }
            shareQq(shareTarget);
            break;
        case typeQzone:
            if (!qzoneInstalled) {
                MyApplication.showToast("应用未安装");
                return;
            }
            shareQzone(shareTarget);
            break;
        case typeSystem:
            if (!systemShareAvailable) {
                MyApplication.showToast("应用未安装");
                return;
            }
            shareSystem();
            break;
        case typeCopyLink:
            // Copies targetUrl whatever shareTarget is.
            SystemUtil.copyToClipboard(context, targetUrl);
            MyApplication.showToast("已复制！");
            break;
        // Confirm and cancel share nothing; they only report onSuccess or onError to a non-null
        // listener.
        case typeConfirm:
            if (listener != null) {
                listener.onSuccess();
            }
            break;
        case typeCancel:
            if (listener != null) {
                listener.onError();
            }
            break;
        default:
            break;
        }
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
    }
    
    /**
     * 
     * @param code Different types of share targets
     */
    public void shareByCode(String code) {
        // Only a warning; the code below still runs.
        if (!wxInstalled && !wxTimelineAvailable && !weiboInstalled && !qqInstalled && !qzoneInstalled && !systemShareAvailable) {
            Toast.makeText(context, "目前支持微信/微博/朋友圈", Toast.LENGTH_LONG).show();
        }
        if (code.equals("1")) {
            if (!wxInstalled) {
                Toast.makeText(context, "应用未安装", Toast.LENGTH_SHORT).show();
            } else {
                shareWechatSession(shareTarget);
            }
            
        } else if (code.equals("2")) {
            if (!wxTimelineAvailable) {
                Toast.makeText(context, "应用未安装", Toast.LENGTH_SHORT).show();
            } else {
                shareWechatTimeline(shareTarget);
            }
        } else if (code.equals("3")) {
            if (!weiboInstalled) {
                Toast.makeText(context, "应用未安装", Toast.LENGTH_SHORT).show();
            } else {
                shareWeibo(shareTarget);
            }
        } else if (code.equals("4")) {
            if (!qqInstalled) {
                Toast.makeText(context, "应用未安装", Toast.LENGTH_SHORT).show();
            } else {
                shareQq(shareTarget);
            }
        } else if (code.equals("5")) {
            if (!qzoneInstalled) {
                Toast.makeText(context, "应用未安装", Toast.LENGTH_SHORT).show();
            } else {
                shareQzone(shareTarget);
            }
        } 
    }

    // share types: 10000 text, 10001 image, 10002 image + webpage, 10003 webpage
    private void shareSystem() {
        // Only 10001 (image) and 10003 (webpage) build an intent; 10000 and 10002 do nothing here.
        Intent intent;
        switch (shareTarget) {
        case 10001:
            intent = new Intent(Intent.ACTION_SEND);
            // Shares the local logo file as a file URI, with the MIME type set to image/jpeg.
            Uri uri = Uri.fromFile(new File(getLogoPath()));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/jpeg");
            context.startActivity(Intent.createChooser(intent, "选择分享应用"));
            break;
        case 10003:
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The summary goes as the subject and the link as the body text.
            intent.putExtra(Intent.EXTRA_SUBJECT, summary);
            intent.putExtra(Intent.EXTRA_TEXT, targetUrl);
            context.startActivity(Intent.createChooser(intent, "选择分享应用"));
            break;
        default:
            break;
        }
    }
    
    /**
     * Weibo has one image path, so 10001 and 10002 both send the image post.
     */
    private void shareWeibo(int shareType) {
        switch (shareType) {
        case 10000:
            sendWeiboText();
            break;
        case 10001:
        case 10002:
            sendWeiboImage();
            break;
        case 10003:
            sendWeiboWebpage();
            break;
        default:
            break;
        }
    }
    
    /**
     * A WeChat chat has no image-plus-webpage variant, so 10002 sends only the image.
     */
    private void shareWechatSession(int shareType) {
        switch (shareType) {
        case 10000:
            sendWxTextSession();
            break;
        case 10001:
        case 10002:
            sendWxImageSession();
            break;
        case 10003:
            sendWxWebpageSession();
            break;
        default:
            break;
        }
    }
    
    /**
     * Moments is the only channel with a separate 10002 sender, which combines the image and the
     * link.
     */
    private void shareWechatTimeline(int shareType) {
        switch (shareType) {
        case 10000:
            sendWxTextTimeline();
            break;
        case 10001:
            sendWxImageTimeline();
            break;
        case 10002:
            sendWxImageWebpageTimeline();
            break;
        case 10003:
            sendWxWebpageTimeline();
            break;
        default:
            break;
        }
    }
    
    private void shareQq(int shareType) {
        // Records the event for every content type, before the switch; text (10000) is sent as a
        // webpage, and 10002 does nothing.
        MyApplication.tracker.record("showQQ");
        switch (shareType) {
        case 10000:
        case 10003:
            sendQqWebpage();
            break;
        case 10001:
            sendQqImage();
            break;
        default:
            break;
        }
    }
    
    /**
     * Same mapping as shareQq but without tracking.
     */
    private void shareQzone(int shareType) {
        switch (shareType) {
        case 10000:
        case 10003:
            sendQzoneWebpage();
            break;
        case 10001:
            sendQzoneImage();
            break;
        default:
            break;
        }
    }
    
    /**
     * A chat text message carries title as its text, while the Moments version below uses summary.
     */
    private void sendWxTextSession() {
        WXTextObject textObj = new WXTextObject();
        textObj.text = title;
        
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = summary;
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is the kind prefix followed by the current time in milliseconds, e.g.
        // "text" plus millis.
        req.transaction = buildTransaction("text");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }
    
    private void sendWxTextTimeline() {
        WXTextObject textObj = new WXTextObject();
        textObj.text = summary;
        
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = summary;
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }
    
    /**
     * Sends only the summary; the transaction is the current millis as a string.
     */
    private void sendWeiboText() {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

        TextObject textObject = new TextObject();
        textObject.text = summary;

        weiboMessage.textObject = textObject;

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        weiboApi.sendRequest((Activity) context, request);
    }
    
    /* 微信分享图片 */
    private void sendWxImageSession() {
        // Stops with a toast that shows the expected path when the saved logo file is absent.
        if (!new File(getLogoPath()).exists()) {
            String str = context.getString(R.string.send_img_file_not_exist);
            Toast.makeText(context, str + " path = " + getLogoPath(), Toast.LENGTH_LONG).show();
            return;
        }
        
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(getLogoPath());
        // The image object carries both the local path and the remote URL.
        imgObj.imageUrl = getLogoUrl();
        
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        // The thumbnail comes from the bundled drawable, not the saved file, and is compressed at
        // full size; toJpegBytes then recycles it.
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.melberex_share_logo);
        
        msg.thumbData = toJpegBytes(bmp, true);
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }
    
    /* 微信分享网页 */
    private void sendWxWebpageSession() {
        // Records a tracking event first. The thumbnail is the bundled logo center-cropped to
        // 200x200 by extractThumbnail; any failure while decoding or compressing is swallowed and
        // the message goes without thumbData.
        MyApplication.tracker.record("share_wx_webpage");
        WXWebpageObject webpageObj = new WXWebpageObject();
        webpageObj.webpageUrl = targetUrl;
        
        WXMediaMessage msg = new WXMediaMessage(webpageObj);
        msg.title = title;
        msg.description = summary;
        
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.melberex_share_logo);
            Bitmap thumbBmp = ThumbnailUtils.extractThumbnail(bmp, 200, 200);
            msg.thumbData = toJpegBytes(thumbBmp, true);
        } catch (Exception e) {
            
        }
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }
    
    /* 微信分享网页到朋友圈 */
    private void sendWxWebpageTimeline() {
        WXWebpageObject webpageObj = new WXWebpageObject();
        webpageObj.webpageUrl = targetUrl;
        
        WXMediaMessage msg = new WXMediaMessage(webpageObj);
        msg.title = summary;
        msg.description = summary;
        
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.melberex_share_logo);
            Bitmap thumbBmp = ThumbnailUtils.extractThumbnail(bmp, 200, 200);
            msg.thumbData = toJpegBytes(thumbBmp, true);
        } catch (Exception e) {
            
        }
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }
    
    /* 微信分享图片到朋友圈 */
    private void sendWxImageTimeline() {
        // Sends the path and URL image object with no thumbData.
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(getLogoPath());
        imgObj.imageUrl = getLogoUrl();
        
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }
    
    /* 微信分享图片和网页 到朋友圈 */
    private void sendWxImageWebpageTimeline() {
        // Stops with a toast when the saved logo file is absent.
        if (!new File(getLogoPath()).exists()) {
            String str = context.getString(R.string.send_img_file_not_exist);
            Toast.makeText(context, str + " path = " + getLogoPath(), Toast.LENGTH_LONG).show();
            return;
        }
        
        WXWebpageObject webpageObj = new WXWebpageObject();
        webpageObj.webpageUrl = targetUrl;
        
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(getLogoPath());
        imgObj.imageUrl = getLogoUrl();
        
        // The message is built around the webpage object, then its mediaObject is set to the image
        // object, with summary as title and description.
        WXMediaMessage msg = new WXMediaMessage(webpageObj);
        msg.mediaObject = imgObj;
        msg.title = summary;
        msg.description = summary;
        
        Bitmap bmp = BitmapFactory.decodeFile(getLogoPath());
        // The thumbnail is the saved file scaled to half of each side, e.g. 400x300 becomes
        // 200x150.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth()/2, bmp.getHeight()/2, true);
        msg.thumbData = toJpegBytes(thumbBmp, true);
        // The full-size bitmap is recycled here; the scaled one was already recycled inside
        // toJpegBytes.
        bmp.recycle();
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // This transaction is plain millis, with no kind prefix.
        req.transaction = System.currentTimeMillis() + "";
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }
    
    private void sendWeiboImage() {
        // Stops with a toast when the saved logo file is absent.
        if (!new File(getLogoPath()).exists()) {
            String str = context.getString(R.string.send_img_file_not_exist);
            Toast.makeText(context, str + " path = " + getLogoPath(), Toast.LENGTH_LONG).show();
            return;
        }

        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        ImageObject imageObject = new ImageObject();
        TextObject textObject = new TextObject();
        textObject.text = summary;
        // Two-pass decode: the first pass only reads the size. If height is more than five times
        // width the image is sampled at 2, e.g. 200x1200 (1200 > 1000) decodes as 100x600 and then
        // scales to 50x300.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(getLogoPath(), options);
        if (options.outHeight > (options.outWidth * 5)) {
            options.inSampleSize = 2;
        } else {
            options.inSampleSize = 1;
        }
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(getLogoPath(), options);
        
        // The half-size bitmap serves as the image, the thumbnail and the thumbData source;
        // toJpegBytes recycles it, so that call must stay its last use.
        Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2, true);
        imageObject.setImageObject(thumbBitmap);
        imageObject.setThumbImage(thumbBitmap);
        imageObject.thumbData = toJpegBytes(thumbBitmap, true);
        
        bitmap.recycle();

        weiboMessage.imageObject = imageObject;
        weiboMessage.textObject = textObject;

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        weiboApi.sendRequest((Activity) context, request);
    }
    
    /**
     * Posts a webpage card (new GUID, empty title, summary as description and default text,
     * targetUrl as action) together with a text object and a half-size copy of the bundled logo as
     * the image.
     */
    private void sendWeiboWebpage() {
        WebpageObject webpageObject = new WebpageObject();
        webpageObject.identify = Utility.generateGUID();
        webpageObject.title = "";
        webpageObject.description = summary;

        webpageObject.setThumbImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.melberex_share_logo));
        webpageObject.actionUrl = targetUrl;
        webpageObject.defaultText = summary;

        // 2. 初始化从第三方到微博的消息请求
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.mediaObject = webpageObject;
        
        TextObject textObject = new TextObject();
        textObject.text = summary;
        weiboMessage.textObject = textObject;
        
        ImageObject imageObject = new ImageObject();
        // The full-size bitmap is recycled after the scaled copy has been made and handed to the
        // image object.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.melberex_share_logo);
        Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2, true);
        imageObject.setImageObject(thumbBitmap);
        imageObject.setThumbImage(thumbBitmap);
        imageObject.thumbData = toJpegBytes(thumbBitmap, true);
        bitmap.recycle();
        
        weiboMessage.imageObject = imageObject;

        // 3. 发送请求消息到微博，唤起微博分享界面
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        weiboApi.sendRequest((Activity) context, request);
    }
    
    /**
     * req_type 1 with title, summary, link and a fixed remote image; the result goes to
     * qqListener.
     */
    private void sendQqWebpage() {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", targetUrl);
        params.putString("imageUrl", "https://img.example/share/weixin_share.jpg");
        tencentApi.shareToQQ((Activity) context, params, qqListener);
    }
    
    /**
     * Shares the local logo file with the app name; req_type 5 and cflag 1 are passed as given.
     */
    private void sendQqImage() {
        final Bundle params = new Bundle();
        params.putString("imageLocalUrl", getLogoPath());
        params.putString("appName", context.getResources().getString(R.string.app_name));
        params.putInt("req_type", 5);
        params.putInt("cflag", 1);
        params.putString("imageUrl", "https://img.example/share/weixin_share.jpg");
        tencentApi.shareToQQ((Activity) context, params, qqListener);
    }

    /**
     * The image goes as a one-element string list, and the call is posted through
     * shareToQzoneOnUi.
     */
    private void sendQzoneWebpage() {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", targetUrl);
        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add(getLogoUrl());
        params.putStringArrayList("imageUrl", imageUrls);
        shareToQzoneOnUi(params);
    }
    
    /**
     * Same fields as sendQzoneWebpage except req_type is 0.
     */
    private void sendQzoneImage() {
        final Bundle params = new Bundle();
        params.putInt("req_type", 0);
        // The helper's title and summary fields are sent here.
        params.putString("title", title);// 标题
        params.putString("summary", summary);// 摘要
        params.putString("targetUrl", targetUrl);// 内容地址
        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add(getLogoUrl());
        params.putStringArrayList("imageUrl", imageUrls);
        shareToQzoneOnUi(params);
    }
    
    /**
     * Posts the call to the MainHandler instead of running it at once; tencentApi is checked for
     * null when the runnable runs.
     */
    private void shareToQzoneOnUi(final Bundle params) {
        MainHandler.get().post(new Runnable() {
            @Override
            public void run() {
                if (null != tencentApi) {
                    tencentApi.shareToQzone((Activity) context, params, qqListener);
                }
            }
        });
    }
    
    /**
     * A null type gives plain millis; otherwise the type is the prefix, e.g. "webpage" followed by
     * millis.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    
    /**
     * Compresses to JPEG at quality 100 in memory. With recycled true the input is recycled after
     * compression but before the bytes are read, which is fine because they are already in the
     * stream. Every caller passes true, so a passed bitmap is unusable afterwards.
     */
    private static byte[] toJpegBytes(Bitmap bitmap, boolean recycled) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        if (recycled) {
            bitmap.recycle();
        }
        byte[] bytes = out.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect, so the catch is not expected to run.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }
    
    /**
     * Passed to every QQ and Qzone share; all three callbacks are empty, so results are ignored
     * and listener is never notified from here.
     */
    IUiListener qqListener = new IUiListener() {
        @Override
        public void onCancel() {
        }
    
        @Override
        public void onError(UiError e) {
        }
    
        @Override
        public void onComplete(Object response) {
        }
    };

}
