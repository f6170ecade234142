/*
 * Sets the text once at construction into the layout's tv_message view; a layout without that id
 * would fail there with a NullPointerException.
 */
package com.dorravik.newvideotwo.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.dorravik.wonderfulreplay.R;

/**
 * Shows one message.
 */
public class MessageDialog extends Dialog {

    public MessageDialog(Context context, int theme, String message) {
        super(context, theme);
        setContentView(R.layout.dialog_message);
        ((TextView) findViewById(R.id.tv_message)).setText(message);
    }
}
