package com.melberex.finance.m2001.api;

/**
 * Told when the K-line game is paused (back or close pressed): the player is asked whether to
 * quit.
 */
public interface RetryListener {
    void onRetry();
}
