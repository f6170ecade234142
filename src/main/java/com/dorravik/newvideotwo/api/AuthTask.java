package com.dorravik.newvideotwo.api;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The common part of the auth server calls: a GET on http://host/auth/..., whose JSON reply is
 * read with Gson. The result is null when the call failed.
 */
abstract class AuthTask<T> extends AsyncTask<String, Void, T> {

    private final Class<T> resultType;

    private String host;

    AuthTask(Class<T> resultType) {
        this.resultType = resultType;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * The path and query of the request for the given parameters.
     */
    protected abstract String path(String... params) throws IOException;

    protected static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    @Override
    protected T doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://" + host + path(params)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                return new Gson().fromJson(reader, resultType);
            } finally {
                reader.close();
            }
        } catch (IOException | JsonParseException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
