/*
 * Implemented by the screen that requests channels. what identifies the request, and
 * ChannelRequester always passes 1.
 */
package com.dorravik.newvideotwo.logic.callback;

import com.dorravik.newvideotwo.mvp.beanResult.GetChannelsResult;

/**
 * Result of a channel list request, delivered on the main thread.
 */
public interface ChannelCallback {
    void onChannelsLoaded(GetChannelsResult result, int what);

    void onRequestFailed(String error, int what);
}
