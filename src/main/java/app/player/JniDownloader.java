/*
 * Routes each Downloader call straight to the ukingjnic singleton with the same arguments and
 * returns its status untouched. The only other thing it does is register, at construction, the
 * message listener through which the middleware's events reach the app.
 */
package app.player;

import com.uking.ukingmodule.ukingjnic;

/**
 * Downloader over the box's middleware (ukingjnic); its events go to the given listener.
 */
public class JniDownloader implements Downloader {

    /**
     * The listener is handed over through a static ukingjnic call and is not stored in this
     * object.
     */
    public JniDownloader(ukingjnic.MessageListener listener) {
        ukingjnic.setMessageListener(listener);
    }

    @Override
    public int listen(int channel, int port) {
        return ukingjnic.getInstance().listen(channel, port);
    }

    @Override
    public int download(int channel, String code) {
        return ukingjnic.getInstance().download(channel, code);
    }

    @Override
    public int retryDownload(int channel, int port, int debug) {
        return ukingjnic.getInstance().retryDownload(channel, port, debug);
    }

    @Override
    public int stopDownload(int channel, String code) {
        return ukingjnic.getInstance().stopDownload(channel, code);
    }
}
