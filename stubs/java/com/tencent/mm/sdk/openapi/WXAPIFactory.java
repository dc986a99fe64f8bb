// Stand-in for the WeChat share SDK: makes the API handle. It reports WeChat as installed and able
// to share to the timeline, and sends nothing: the last request accepted is kept in lastRequest,
// where a test reads what would have been sent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
    /** The last request an API handle accepted. */
    public static SendMessageToWX.Req lastRequest;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api();
    }

    private static class Api implements IWXAPI {
        private boolean registered;

        @Override
        public boolean registerApp(String appId) {
            registered = true;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        /** The level from which timeline shares are supported. */
        @Override
        public int getWXAppSupportAPI() {
            return 0x21020001;
        }

        @Override
        public boolean sendReq(SendMessageToWX.Req req) {
            if (!registered) {
                return false;
            }
            lastRequest = req;
            return true;
        }
    }
}
