/*
 * STAND-IN for the set-top box's native streaming middleware (a device library reached over JNI),
 * which cannot be had here. It keeps the state the player relies on: the local port each channel
 * listens on and the media code each channel downloads; it records the commands it is sent and
 * delivers middleware events to the registered MessageListener. No stream is fetched.
 */
package com.uking.ukingmodule;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ukingjnic {

    /**
     * Receives the middleware's events (event number and "KEY=value" text).
     */
    public interface MessageListener {
        void onMessage(int event, String msgContent);
    }

    private static final String TAG = "ukingjnic";
    private static ukingjnic instance;
    private static MessageListener listener;

    private final Map<Integer, Integer> ports = new HashMap<>();
    private final Map<Integer, String> downloads = new HashMap<>();
    private final List<Integer> commands = new ArrayList<>();

    public static synchronized ukingjnic getInstance() {
        if (instance == null) {
            instance = new ukingjnic();
        }
        return instance;
    }

    public static synchronized void setMessageListener(MessageListener messageListener) {
        listener = messageListener;
    }

    /**
     * Called by the native side; hands the event to the registered listener.
     */
    public static void postEventFromNative(Object ref, int event, String msg) {
        MessageListener target;
        synchronized (ukingjnic.class) {
            target = listener;
        }
        if (target != null) {
            target.onMessage(event, msg);
        }
    }

    public synchronized int sendCommand(int command) {
        Log.i(TAG, "sendCommand " + command);
        commands.add(command);
        return 0;
    }

    /** Opens the local port the channel serves its stream on. */
    public synchronized int listen(int channel, int port) {
        ports.put(channel, port);
        return 1;
    }

    /** Starts downloading a media code on a channel: 1 when started, -1 for an empty code, -2 for a channel not listening. */
    public synchronized int download(int channel, String mediaCode) {
        if (mediaCode == null || mediaCode.isEmpty()) {
            return -1;
        }
        if (!ports.containsKey(channel)) {
            return -2;
        }
        downloads.put(channel, mediaCode);
        return 1;
    }

    /** Restarts the channel's middleware on the port; debug 1 turns on its debug log. */
    public synchronized int retryDownload(int channel, int port, int debug) {
        downloads.remove(channel);
        ports.put(channel, port);
        return 1;
    }

    public synchronized int stopDownload(int channel, String mediaCode) {
        downloads.remove(channel);
        return 1;
    }

    /** The media code the channel downloads now, or null. */
    public synchronized String getDownload(int channel) {
        return downloads.get(channel);
    }

    /** The commands sent so far, oldest first. */
    public synchronized List<Integer> getCommands() {
        return new ArrayList<>(commands);
    }
}
