/*
 * Callback that reports success or failure with no result data or error detail.
 */
package com.melberex.finance.network2;

public interface ResultCallback {

    void onSuccess();

    void onError();

}
