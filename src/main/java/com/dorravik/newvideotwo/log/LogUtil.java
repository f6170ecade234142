/*
 * Adds verbose logging straight through android.util.Log; the other levels, such as debug, come
 * from Logger.
 */
package com.dorravik.newvideotwo.log;

import android.util.Log;

import com.dorravik.newvideotwo.util.Logger;

/**
 * The same log as Logger, under the name the main screen uses.
 */
public class LogUtil extends Logger {

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }
}
