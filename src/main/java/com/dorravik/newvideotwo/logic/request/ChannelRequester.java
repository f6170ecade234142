package com.dorravik.newvideotwo.logic.request;

import android.os.Handler;
import android.os.Looper;

import com.dorravik.newvideotwo.NewDTVApp;
import com.dorravik.newvideotwo.log.LogUtil;
import com.dorravik.newvideotwo.logic.callback.ChannelCallback;
import com.dorravik.newvideotwo.mvp.beanResult.GetChannelsResult;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the channel list from the content server off the main thread and hands the result to
 * the callback on the main thread.
 */
public class ChannelRequester {
    private static final String TAG = ChannelRequester.class.getSimpleName();
    private static final int WHAT_CHANNELS = 1;

    private final ChannelCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ChannelRequester(ChannelCallback callback) {
        this.callback = callback;
    }

    /**
     * @param refresh true bypasses any HTTP cache
     */
    public void requestChannels(final boolean refresh) {
        final String address = NewDTVApp.getServerAddress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                GetChannelsResult result = null;
                String error = null;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL("http://" + address + "/cache/tvod/channels").openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    conn.setUseCaches(!refresh);
                    int code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        Reader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
                        try {
                            result = new Gson().fromJson(reader, GetChannelsResult.class);
                        } finally {
                            reader.close();
                        }
                    } else {
                        error = "HTTP " + code;
                    }
                } catch (Exception e) {
                    error = String.valueOf(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                final GetChannelsResult loaded = result;
                final String failure = error;
                LogUtil.debug(TAG, "channels " + (failure == null ? "loaded" : "failed: " + failure));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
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
