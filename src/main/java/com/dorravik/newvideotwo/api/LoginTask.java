package com.dorravik.newvideotwo.api;

import java.io.IOException;

/**
 * Logs in: executed with the uid.
 */
public class LoginTask extends AuthTask<LoginResult> {

    public interface Callback {
        void onResult(LoginResult result);
    }

    private Callback callback;

    public LoginTask() {
        super(LoginResult.class);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String path(String... params) throws IOException {
        return "/auth/login?uid=" + encode(params[0]);
    }

    @Override
    protected void onPostExecute(LoginResult result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
