/*
 * Loads the channel list on a new thread per call. The server address is read on the calling
 * thread, the GET runs in the background, and the outcome is posted to the main looper, where
 * exactly one of the two callback methods runs. Calls are not merged, so two quick requests give
 * two callbacks.
 */
package com.dorravik.newvideotwo.logic.request;

import android.os.Handler;
import android.os.Looper;

import com.dorravik.newvideotwo.NewDTVApp;
import com.dorravik.newvideotwo.log.LogUtil;
import com.dorravik.newvideotwo.logic.callback.ChannelCallback;
import com.dorravik.newvideotwo.mvp.beanResult.GetChannelsResult;
import com.dorravik.newvideotwo.util.HttpJson;

/**
 * Fetches the channel list from the content server off the main thread and hands the result to
 * the callback on the main thread.
 */
public class ChannelRequester {
    private static final String TAG = ChannelRequester.class.getSimpleName();
    private static final int WHAT_CHANNELS = 1;

    private final ChannelCallback callback;
    /**
     * Bound to the main looper explicitly, so the requester can be constructed on any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ChannelRequester(ChannelCallback callback) {
        this.callback = callback;
    }

    /**
     * @param refresh unused: the list is always fetched anew
     */
    public void requestChannels(boolean refresh) {
        // Read once now, so an address change after this call affects only later requests.
        final String address = NewDTVApp.getServerAddress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                GetChannelsResult result = null;
                String error = null;
                try {
                    result = HttpJson.get("http://" + address + "/cache/tvod/channels", GetChannelsResult.class);
                } catch (Exception e) {
                    // Every exception, runtime ones included, becomes a failure. String.valueOf
                    // gives a non-null text, which the null test below relies on.
                    error = String.valueOf(e);
                }
                // Final copies, because the posted anonymous Runnable can capture only final
                // locals.
                final GetChannelsResult loaded = result;
                final String failure = error;
                LogUtil.debug(TAG, "channels " + (failure == null ? "loaded" : "failed: " + failure));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            // Reached whenever the get returned without throwing, even if it
                            // returned null.
                            callback.onChannelsLoaded(loaded, WHAT_CHANNELS);
                        } else {
                            callback.onRequestFailed(failure, WHAT_CHANNELS);
                        }
                    }
                });
            }
        }).start();
    }
}
