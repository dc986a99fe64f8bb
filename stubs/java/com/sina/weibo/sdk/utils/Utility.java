// Stand-in for the Weibo share SDK: its helper for a fresh identifier. Nothing is sent.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {
    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }
}
