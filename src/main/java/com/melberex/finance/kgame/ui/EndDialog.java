package com.melberex.finance.kgame.ui;

import android.app.Dialog;
import android.content.Context;

import com.melberex.finance.R;

/**
 * The K-line game's end dialog: the message, then either the end-of-round buttons (layout1: play
 * again, quit, share) or the quit confirmation (layout2); the game shows one of the two.
 */
public class EndDialog extends Dialog {

    public EndDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.m2001_end_dialog);
    }
}
