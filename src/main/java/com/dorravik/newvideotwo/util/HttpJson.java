/*
 * Opens one HttpURLConnection per call, requires status 200 and hands the UTF-8 body to a new
 * Gson. Every failure, whether network or parse, leaves as an IOException, and the connection is
 * always disconnected.
 */
package com.dorravik.newvideotwo.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET of a JSON document from the operator's servers, read with Gson.
 */
public class HttpJson {

    /**
     * The document at the URL as the given type; an IOException when the call or the JSON fails.
     */
    public static <T> T get(String url, Type type) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Set before getResponseCode, which is the call that sends the request: up to 5 s to
            // connect and 10 s between reads.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            // Any status other than 200 is a failure, including the other 2xx codes.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                // Gson returns null for an empty body, so callers must allow a null result.
                return new Gson().fromJson(reader, type);
            } catch (JsonParseException e) {
                throw new IOException(e);
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
