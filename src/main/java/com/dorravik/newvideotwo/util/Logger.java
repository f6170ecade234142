/*
 * Forwards each level unchanged to android.util.Log, with debug to d, info to i, warn to w and
 * error to e, and no filtering.
 */
package com.dorravik.newvideotwo.util;

import android.util.Log;

/**
 * The app's log, over android.util.Log.
 */
public class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
