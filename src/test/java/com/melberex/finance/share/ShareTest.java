package com.melberex.finance.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.melberex.finance.R;
import com.melberex.finance.Served;
import com.melberex.finance.Waits;
import com.melberex.finance.a0000.util.NavHelper;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.m1010.ui.NewsDetailViewFA;
import com.melberex.finance.network.ShareApi;
import com.melberex.finance.network2.ResultCallback;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * The page URL that the dialog sends to every target, and the one copyLinkAndConfirmCancel
     * sets as the target URL.
     */
    private static final String APP_URL = "http://www.finance-app.example/app/index.html";

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
        // With the recorded requests nulled, a null after a share, as in textAndImageShares, shows
        // that the share sent nothing rather than that an earlier test's request remains.
        WXAPIFactory.lastRequest = null;
        WeiboShareSDK.lastRequest = null;
        Tencent.lastShareParams = null;
    }

    /** The "me" hub's share entry: the dialog's six targets each get the app's page. */
    @Test
    public void shareAppReachesEachTargetFromTheDialog() {
        MainA main = Robolectric.buildActivity(MainA.class).setup().get();
        main.getTabHost().setCurrentTab(6);
        Activity hub = main.getCurrentActivity();

        click(hub, R.id.btn_wx);
        SendMessageToWX.Req wx = WXAPIFactory.lastRequest;
        // The session and timeline scenes tell btn_wx from btn_pyq. Both go through WXAPIFactory,
        // so each click overwrites lastRequest.
        assertEquals(SendMessageToWX.Req.WXSceneSession, wx.scene);
        assertEquals("示例资讯", wx.message.title);
        assertEquals(APP_URL, ((WXWebpageObject) wx.message.mediaObject).webpageUrl);

        click(hub, R.id.btn_pyq);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.lastRequest.scene);
        assertTrue(WXAPIFactory.lastRequest.message.title.startsWith("星河资讯"));

        click(hub, R.id.btn_xlwb);
        assertEquals(APP_URL, ((WebpageObject) WeiboShareSDK.lastRequest.multiMessage.mediaObject).actionUrl);

        click(hub, R.id.btn_qq);
        assertEquals("qq", Tencent.lastShareKind);
        assertEquals(APP_URL, Tencent.lastShareParams.getString("targetUrl"));

        click(hub, R.id.btn_qqzone);
        assertEquals("qzone", Tencent.lastShareKind);

        // The system target starts a chooser instead of an SDK call, so its result is read from
        // the hub's next started activity. The URL travels as EXTRA_TEXT of the intent wrapped in
        // EXTRA_INTENT.
        click(hub, R.id.btn_system);
        Intent chooser = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(APP_URL, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** An article's "share://" link shares that article to the target its code names. */
    @Test
    public void articleShareLinkSharesByCode() {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        NavHelper.openNewsDetail(list, "100040", "头条：本周要点回顾", "1700000000", "", "1", "OBT2");
        // Robolectric does not launch started activities by itself. The intent that openNewsDetail
        // started is therefore taken back and used to build NewsDetailViewFA.
        Intent open = shadowOf(list).getNextStartedActivity();
        NewsDetailViewFA detail = Robolectric.buildActivity(NewsDetailViewFA.class, open).setup().get();
        // A one-element array lets the lambda keep the WebView it finds, because a lambda cannot
        // assign a local variable.
        WebView[] page = new WebView[1];
        Waits.until("the article page", () -> (page[0] = findWebView(detail.getWindow().getDecorView())) != null);
        WebView web = page[0];
        String html = Served.page(shadowOf(web).getLastLoadedUrl());
        for (int code = 1; code <= 5; code++) {
            assertTrue(html.contains("href=\"share://melberex.com?type=" + code + "\""));
        }

        // Codes 1 to 5 reach the WeChat session, WeChat timeline, Weibo, QQ and Qzone targets,
        // each checked on the request recorded after that link.
        share(web, 1);
        assertEquals(SendMessageToWX.Req.WXSceneSession, WXAPIFactory.lastRequest.scene);
        assertEquals("头条：本周要点回顾", WXAPIFactory.lastRequest.message.title);
        assertTrue(((WXWebpageObject) WXAPIFactory.lastRequest.message.mediaObject).webpageUrl.endsWith("&share=android"));
        share(web, 2);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.lastRequest.scene);
        share(web, 3);
        assertTrue(((WebpageObject) WeiboShareSDK.lastRequest.multiMessage.mediaObject).actionUrl.endsWith("&share=android"));
        share(web, 4);
        assertEquals("qq", Tencent.lastShareKind);
        share(web, 5);
        assertEquals("qzone", Tencent.lastShareKind);
        assertTrue(Tencent.lastShareParams.getString("targetUrl").endsWith("&share=android"));
    }

    /** Text and image shares: text goes as text; an image needs the saved logo file first. */
    @Test
    public void textAndImageShares() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ShareHelper(activity, 10000, "今日要闻", false).shareByCode("1");
        assertEquals("今日要闻", ((WXTextObject) WXAPIFactory.lastRequest.message.mediaObject).text);

        // Cleared again so the null check below shows that the image share sent nothing while the
        // logo file is missing.
        WXAPIFactory.lastRequest = null;
        ShareHelper image = new ShareHelper(activity, 10001, "行情截图", false);
        // Deleting the saved logo first makes the missing-file branch run whatever an earlier test
        // left in the external files directory.
        new File(image.context.getExternalFilesDir(null), "share/melberex_share_logo.png").delete();
        image.shareByCode("1");
        assertEquals(null, WXAPIFactory.lastRequest);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.send_img_file_not_exist)));

        // saveShareLogo must report true before the retry. The image request then points at the
        // saved file.
        assertTrue(ShareApi.saveShareLogo(activity));
        image.shareByCode("1");
        assertTrue(((WXImageObject) WXAPIFactory.lastRequest.message.mediaObject).imagePath.endsWith("melberex_share_logo.png"));
    }

    /** Copy link copies the target URL; confirm and cancel reach onSuccess and onError. */
    @Test
    public void copyLinkAndConfirmCancel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareHelper helper = new ShareHelper(activity, 10003, "星河资讯", true);
        helper.setTargetUrl(APP_URL);
        // typeCopyLink puts the target URL set just above on the clipboard as item 0 of the
        // primary clip.
        helper.shareTo(helper.typeCopyLink);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(APP_URL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // calls records the callbacks in the order they fire. The expected list pins typeConfirm
        // to onSuccess first and typeCancel to onError second.
        ArrayList<String> calls = new ArrayList<>();
        helper.listener = new ResultCallback() {
            @Override
            public void onSuccess() {
                calls.add("success");
            }

            @Override
            public void onError() {
                calls.add("error");
            }
        };
        helper.shareTo(helper.typeConfirm);
        helper.shareTo(helper.typeCancel);
        assertEquals("[success, error]", calls.toString());
    }

    /**
     * Opens the dialog afresh from about_share for each target, taps one target in the latest
     * dialog, then idles the main looper so the tap's queued work runs. The dialog must be closed
     * afterwards, so every target dismisses it.
     */
    private static void click(Activity hub, int targetId) {
        hub.findViewById(R.id.about_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(targetId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private static void share(WebView web, int code) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "share://melberex.com?type=" + code);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the view tree depth first for a WebView that has already loaded a URL. A WebView
     * with no loaded URL counts as not found, so the wait in articleShareLinkSharesByCode keeps
     * polling until loading has begun.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return shadowOf((WebView) view).getLastLoadedUrl() != null ? (WebView) view : null;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
