package com.melberex.finance.a0000.version;

/**
 * Gets the newer version that the update check found on the server.
 */
public interface VersionCallback {

    void onVersionLoaded(String version);
}
