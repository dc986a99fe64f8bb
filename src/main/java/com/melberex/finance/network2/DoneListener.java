/*
 * Callback with one no-argument method, called to signal that some work has finished.
 */
package com.melberex.finance.network2;

public interface DoneListener {
    /**
     * 回调方法
     */
    void onComplete();
}
