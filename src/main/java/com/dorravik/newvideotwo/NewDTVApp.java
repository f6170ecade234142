/*
 * Holds process-wide state. onCreate publishes the instance and opens the private "settings"
 * preferences; static callers then read the content-server address from them. The object also
 * carries the main screen's handler. Every static accessor depends on onCreate having run, since
 * instance and preferences both start as null.
 */
package com.dorravik.newvideotwo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

/**
 * The application: settings, the content-server address and the main screen's handler.
 */
public class NewDTVApp extends Application {

    /**
     * Preference key of the content server: a host name, or an IP address with an optional port.
     */
    public static final String KEY_SERVER_ADDRESS = "server_address";
    public static final String DEFAULT_SERVER_ADDRESS = "epg.server.example";

    private static NewDTVApp instance;

    /**
     * Static and public so code without a Context can read settings; it is null until onCreate.
     */
    public static SharedPreferences preferences;

    private Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static NewDTVApp getInstance() {
        return instance;
    }

    public static String getServerAddress() {
        return preferences.getString(KEY_SERVER_ADDRESS, DEFAULT_SERVER_ADDRESS);
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background, so a
     * following getServerAddress already sees the new address.
     */
    public void setServerAddress(String address) {
        preferences.edit().putString(KEY_SERVER_ADDRESS, address).apply();
    }

    /**
     * Returns null until the main screen calls setMainHandler.
     */
    public Handler getMainHandler() {
        return mainHandler;
    }

    public void setMainHandler(Handler handler) {
        mainHandler = handler;
    }
}
