package com.melberex.finance.kgame.ui;

import android.app.Dialog;
import android.content.Context;

import com.melberex.finance.R;

/**
 * The K-line game's rules, shown before the first round unless "don't show again" was chosen.
 */
public class StartDialog extends Dialog {

    public StartDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.m2001_start_dialog);
    }
}
