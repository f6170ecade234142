/*
 * Every call takes the channel as its first argument and returns an int status; no checked
 * exceptions are declared, so a failure reaches the caller only through that status.
 */
package app.player;

/**
 * Drives the middleware that downloads a media code and serves it on a local port.
 * Channel 1 is VOD, 2 is live. A result below 0 means failure.
 */
public interface Downloader {
    int listen(int channel, int port);

    int download(int channel, String code);

    int retryDownload(int channel, int port, int debug);

    int stopDownload(int channel, String code);
}
