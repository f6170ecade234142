/*
 * Inflates dialog_network and lets the caller attach a handler to each of its two buttons. Each
 * handler receives the dialog itself, so it can dismiss it.
 */
package com.dorravik.newvideotwo.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.dorravik.wonderfulreplay.R;

/**
 * Tells that the network is down, with an Exit and a Settings button.
 */
public class NetworkDialog extends Dialog {

    public interface OnButtonClickListener {
        void onClick(Dialog dialog, View view);
    }

    public NetworkDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_network);
    }

    public void setExitListener(OnButtonClickListener listener) {
        wire(R.id.btn_exit, listener);
    }

    public void setSettingsListener(OnButtonClickListener listener) {
        wire(R.id.btn_settings, listener);
    }

    /**
     * Setting a button again replaces its handler. A null listener shows up only when the button
     * is clicked, as a NullPointerException.
     */
    private void wire(int buttonId, final OnButtonClickListener listener) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(NetworkDialog.this, view);
            }
        });
    }
}
