// Stand-in for the QQ share SDK: an error handed to IUiListener.onError. Nothing is sent.
package com.tencent.tauth;

public class UiError {
}
