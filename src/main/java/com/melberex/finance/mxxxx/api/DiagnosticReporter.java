package com.melberex.finance.mxxxx.api;

import android.content.Context;

/**
 * The help screen's support client; the screen only creates it.
 */
public class DiagnosticReporter {

    private final Context context;

    public DiagnosticReporter(Context context) {
        this.context = context;
    }
}
