/*
 * Callback that delivers one string result to its caller.
 */
package com.melberex.finance.common.callback;

public interface StringCallback {

    void onResult(String result);
}
