// Stand-in for the QQ share SDK: the listener of a share's outcome. Nothing is sent.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
