package com.melberex.finance.m2001.api;

/**
 * Told when the K-line game has shown its last bar: the position is closed and the round ends.
 */
public interface RefreshListener {
    void onRefresh();
}
