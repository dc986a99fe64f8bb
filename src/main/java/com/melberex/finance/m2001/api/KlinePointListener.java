package com.melberex.finance.m2001.api;

import com.melberex.finance.m2001.data.KGameData;

/**
 * Told of each new bar the K-line game shows; trading is allowed again from that bar.
 */
public interface KlinePointListener {
    void onKlinePoint(KGameData kGameData);
}
