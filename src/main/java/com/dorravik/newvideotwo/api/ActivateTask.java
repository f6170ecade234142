/*
 * Builds the activation request for AuthTask. execute takes three values in the order user number,
 * MAC, device id, and each is URL-encoded into the query.
 */
package com.dorravik.newvideotwo.api;

import java.io.IOException;

/**
 * Activates the device: executed with the user number, the MAC address and the device id.
 */
public class ActivateTask extends AuthTask<ActivateResult> {

    public interface Callback extends AuthTask.Callback<ActivateResult> {
    }

    public ActivateTask() {
        super(ActivateResult.class);
    }

    @Override
    protected String path(String... params) throws IOException {
        // A null value becomes an empty parameter through encode.
        return "/auth/activate?usernum=" + encode(params[0]) + "&mac=" + encode(params[1])
                + "&deviceid=" + encode(params[2]);
    }
}
