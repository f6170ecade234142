/*
 * Builds the login request for AuthTask; execute takes one value, the uid, URL-encoded into the
 * query.
 */
package com.dorravik.newvideotwo.api;

import java.io.IOException;

/**
 * Logs in: executed with the uid.
 */
public class LoginTask extends AuthTask<LoginResult> {

    public interface Callback extends AuthTask.Callback<LoginResult> {
    }

    public LoginTask() {
        super(LoginResult.class);
    }

    @Override
    protected String path(String... params) throws IOException {
        return "/auth/login?uid=" + encode(params[0]);
    }
}
