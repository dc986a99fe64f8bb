package com.melberex.finance.a0000.version;

import java.io.File;

/**
 * The screen that checks for an update: told when the update dialog is dismissed and when the apk
 * has been downloaded.
 */
public interface ApkUpdateListener {

    void onUpdateDismissed();

    void onDownloadFinished(File file);
}
