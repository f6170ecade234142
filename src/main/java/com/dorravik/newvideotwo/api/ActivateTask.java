package com.dorravik.newvideotwo.api;

import java.io.IOException;

/**
 * Activates the device: executed with the user number, the MAC address and the device id.
 */
public class ActivateTask extends AuthTask<ActivateResult> {

    public interface Callback {
        void onResult(ActivateResult result);
    }

    private Callback callback;

    public ActivateTask() {
        super(ActivateResult.class);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String path(String... params) throws IOException {
        return "/auth/activate?usernum=" + encode(params[0]) + "&mac=" + encode(params[1])
                + "&deviceid=" + encode(params[2]);
    }

    @Override
    protected void onPostExecute(ActivateResult result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
