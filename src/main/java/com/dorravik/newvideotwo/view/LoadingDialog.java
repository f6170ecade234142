/*
 * Inflates dialog_loading as its only content in the constructor; the theme argument sets the
 * window style, and the caller shows and dismisses it.
 */
package com.dorravik.newvideotwo.view;

import android.app.Dialog;
import android.content.Context;

import com.dorravik.wonderfulreplay.R;

/**
 * A progress indicator shown while the app waits for a server.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_loading);
    }
}
