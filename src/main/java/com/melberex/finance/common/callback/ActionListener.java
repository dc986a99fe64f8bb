/*
 * Callback that reports an outcome as success or failure, carrying no data.
 */
package com.melberex.finance.common.callback;

public interface ActionListener {
    void onSuccess();

    void onFailure();
}
