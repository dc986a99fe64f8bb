// Stand-in for the QQ share SDK: accepts QQ and Qzone shares and sends nothing. The last share's
// parameters and kind ("qq" or "qzone") are kept in lastShareParams and lastShareKind, where a
// test reads what would have been sent. No answer comes back, so the listener is not called.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {
    public static Bundle lastShareParams;
    public static String lastShareKind;

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        lastShareKind = "qq";
        lastShareParams = params;
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        lastShareKind = "qzone";
        lastShareParams = params;
    }
}
