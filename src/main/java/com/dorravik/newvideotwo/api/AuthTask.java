package com.dorravik.newvideotwo.api;

import android.os.AsyncTask;

import com.dorravik.newvideotwo.util.HttpJson;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * The common part of the auth server calls: a GET on http://host/auth/..., whose JSON reply is
 * read with Gson. The result is null when the call failed.
 */
abstract class AuthTask<T> extends AsyncTask<String, Void, T> {

    interface Callback<T> {
        void onResult(T result);
    }

    private final Class<T> resultType;

    private String host;

    private Callback<T> callback;

    AuthTask(Class<T> resultType) {
        this.resultType = resultType;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setCallback(Callback<T> callback) {
        this.callback = callback;
    }

    /**
     * The path and query of the request for the given parameters.
     */
    protected abstract String path(String... params) throws IOException;

    protected static String encode(String value) throws IOException {
        // Null becomes an empty value instead of failing. URLEncoder writes a space as + and a
        // non-ASCII character as its UTF-8 bytes in %XX form.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    @Override
    protected T doInBackground(String... params) {
        try {
            return HttpJson.get("http://" + host + path(params), resultType);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
