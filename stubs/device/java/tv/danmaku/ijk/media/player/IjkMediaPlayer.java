/*
 * STAND-IN for the video renderer (a native player library that cannot be had here). No stream is
 * opened or decoded. It keeps the player's state and fires its listeners on the main looper:
 * prepareAsync leads to onPrepared (or, with no data source, to onError -38 and, as the error
 * listener returns false, onCompletion); the first start after a prepare fires
 * MEDIA_INFO_VIDEO_RENDERING_START; seekTo fires onSeekComplete; onCompletion fires when the
 * position reaches the duration. Every prepared source is DURATION ms long with a video of
 * VIDEO_WIDTH x VIDEO_HEIGHT; while playing, the position follows SystemClock.uptimeMillis().
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    public static final int IJK_LOG_INFO = 4;
    public static final int IJK_LOG_SILENT = 8;

    public static final int SDL_FCC_RV32 = 0x32335652;

    /** Length of every source, in ms. */
    public static final long DURATION = 60000L;
    public static final int VIDEO_WIDTH = 1280;
    public static final int VIDEO_HEIGHT = 720;

    private static final int IDLE = 0, PREPARING = 1, PREPARED = 2, STARTED = 3, PAUSED = 4,
            COMPLETED = 5, STOPPED = 6, RELEASED = 7;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int state = IDLE;
    private String dataSource;
    private boolean renderingStarted;
    private long position;     // position when not playing, or at startedAt while playing
    private long startedAt;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            position = DURATION;
            state = COMPLETED;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(IjkMediaPlayer.this);
            }
        }
    };

    /**
     * Empty here, where ijkplayer's loadLibrariesOnce loads the player's native libraries.
     */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_setLogLevel(int level) {
    }

    /**
     * Ignores every option, while ijkplayer hands each option to its native player.
     */
    public void setOption(int category, String name, long value) {
    }

    /**
     * Keeps no holder, so nothing is drawn. ijkplayer renders the video into the holder's surface.
     */
    @Override
    public void setDisplay(SurfaceHolder sh) {
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    @Override
    public void setDataSource(String path) {
        dataSource = path;
    }

    /** The URL last given to setDataSource. */
    public String getDataSource() {
        return dataSource;
    }

    @Override
    public void prepareAsync() {
        if (dataSource == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean handled = onErrorListener != null && onErrorListener.onError(IjkMediaPlayer.this, -38, 0);
                    if (!handled && onCompletionListener != null) {
                        onCompletionListener.onCompletion(IjkMediaPlayer.this);
                    }
                }
            });
            return;
        }
        state = PREPARING;
        position = 0;
        renderingStarted = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                state = PREPARED;
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(IjkMediaPlayer.this);
                }
            }
        });
    }

    @Override
    public void start() {
        if (state != PREPARED && state != PAUSED && state != COMPLETED) {
            return;
        }
        if (state == COMPLETED) {
            position = 0;
        }
        state = STARTED;
        startedAt = SystemClock.uptimeMillis();
        handler.postAtTime(completion, startedAt + DURATION - position);
        if (!renderingStarted) {
            renderingStarted = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onInfoListener != null) {
                        onInfoListener.onInfo(IjkMediaPlayer.this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                    }
                }
            });
        }
    }

    @Override
    public void pause() {
        if (state == STARTED) {
            position = getCurrentPosition();
            handler.removeCallbacks(completion);
            state = PAUSED;
        }
    }

    @Override
    public boolean isPlaying() {
        return state == STARTED;
    }

    @Override
    public void seekTo(long msec) {
        if (state < PREPARED || state > COMPLETED) {
            return;
        }
        position = Math.max(0, Math.min(msec, DURATION));
        if (state == STARTED) {
            handler.removeCallbacks(completion);
            startedAt = SystemClock.uptimeMillis();
            handler.postAtTime(completion, startedAt + DURATION - position);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onSeekCompleteListener != null) {
                    onSeekCompleteListener.onSeekComplete(IjkMediaPlayer.this);
                }
            }
        });
    }

    @Override
    public long getCurrentPosition() {
        if (state == STARTED) {
            return Math.min(DURATION, position + SystemClock.uptimeMillis() - startedAt);
        }
        return position;
    }

    /**
     * Fixed at DURATION whenever prepared, while ijkplayer reports the length of the actual
     * stream.
     */
    @Override
    public long getDuration() {
        return state >= PREPARED && state <= COMPLETED ? DURATION : 0;
    }

    /**
     * Always VIDEO_WIDTH once prepared, whatever the source, while ijkplayer reports the decoded
     * video's width.
     */
    @Override
    public int getVideoWidth() {
        return state >= PREPARED && state <= STOPPED ? VIDEO_WIDTH : 0;
    }

    @Override
    public int getVideoHeight() {
        return state >= PREPARED && state <= STOPPED ? VIDEO_HEIGHT : 0;
    }

    @Override
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        position = 0;
        state = STOPPED;
    }

    @Override
    public void reset() {
        handler.removeCallbacksAndMessages(null);
        dataSource = null;
        position = 0;
        state = IDLE;
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        state = RELEASED;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }
}
