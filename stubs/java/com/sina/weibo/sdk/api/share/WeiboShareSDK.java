// Stand-in for the Weibo share SDK: makes the API handle. It reports Weibo as installed and sends
// nothing: the last request accepted is kept in lastRequest, where a test reads what would have
// been sent.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;

public class WeiboShareSDK {
    /** The last request an API handle accepted. */
    public static SendMultiMessageToWeiboRequest lastRequest;

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new Api();
    }

    private static class Api implements IWeiboShareAPI {
        private boolean registered;

        @Override
        public boolean registerApp() {
            registered = true;
            return true;
        }

        @Override
        public boolean isWeiboAppInstalled() {
            return true;
        }

        @Override
        public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
            if (!registered) {
                return false;
            }
            lastRequest = request;
            return true;
        }
    }
}
