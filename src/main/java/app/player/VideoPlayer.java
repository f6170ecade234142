/*
 * Plays a media code by having a native downloader serve the stream on a local HTTP port (9997 for
 * live, 9998 for on-demand) and pointing an IjkMediaPlayer at that address. playUrl starts the
 * download and calls openVideo, which resets and asynchronously prepares the player that
 * surfaceCreated builds, so playback starts only once both a URL and a surface exist. Player
 * callbacks, and a progress tick that repeats every second, are reported to notifyHandler as
 * integer message codes. Middleware messages arrive as broadcasts forwarded to messageHandler, or
 * through msgListener, which can swap the URL and reopen. close stops the ticks, releases the
 * player, stops the download and unregisters the receiver.
 */
package app.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TableLayout;

import com.dorravik.newvideotwo.stats.PlayerStats;
import com.dorravik.newvideotwo.util.Logger;
import com.uking.ukingmodule.ukingjnic;

import app.common.config.DebugConfig;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

//基于IjkMediaPlayer的播放器：由中间件下载码流，再播放本地端口上的地址
public class VideoPlayer implements SurfaceHolder.Callback {
    //视频的宽高
    private int videoWidth, videoHeight;
    /**
     * Null until surfaceCreated runs createMediaPlayer and null again after releaseMediaPlayer;
     * pause, resume, seekTo, stop and openVideo all check it before use.
     */
    private IjkMediaPlayer mediaPlayer;
    private Context context;
    private SurfaceHolder surfaceHolder;
    /**
     * Gets the player state codes and the progress ticks, and is also the Handler that
     * notifyRunnable is posted to and removed from.
     */
    private Handler notifyHandler;
    /**
     * Must be non-null: udpReceiver and startDownload send to it without a check.
     */
    private Handler messageHandler;
    private SurfaceView surfaceView;
    private PlayerRatio playerRatio; //播放的尺寸比例
    private SeekBar seekBar;
    private PlayerStats stats;
    /**
     * Built in the constructor around msgListener; every call passes 2 for a live stream and 1 for
     * on-demand.
     */
    private Downloader downloader;
    /**
     * Written only by errorListener, and only while downloadResult is positive; completionListener
     * reads it and clears it back to 0.
     */
    private int playerFlag = 0; //最近一次出错时的what值
    /**
     * Starts at 1, so player errors that arrive before any download attempt are still forwarded.
     */
    private int downloadResult = 1; //记录了启动JNIDownload的返回值,小于0代表失败
    private String downloadMediaCode = null; //记录了重启下载时对应的mediaCode
    private String playUrl = null;
    /**
     * Read by replay, by playUrl to spot a change of media code, and by releaseMediaPlayer to pick
     * the download to stop.
     */
    private String lastPlayCode = null; //记录了最后一次播放的编码，用于重播和停止下载
    private boolean isLive = false;

    /**
     * Total milliseconds between BUFFERING_START and BUFFERING_END notices; playUrl sets it back
     * to 0 when the media code changes.
     */
    private long bufferTime = 0; //缓冲时间
    private long prevBufferTime = 0; //缓冲时间
    private int bufferCount = 0;

    /**
     * Stamped just before prepareAsync so the reported prepare time leaves out reset and option
     * setup.
     */
    private long prepareStartTime = 0L; //启动准备的开始
    private long prepareEndTime = 0L;   //准备完成的时间

    /**
     * Set by seekTo; seekCompleteListener reports the difference from the completion time to
     * stats.
     */
    private long seekStartTime = 0; //seekto开始计时
    private long seekEndTime = 0; //seekto结束计时

    private int timeout = 4000;

    /**
     * -1 before any open, 1 once prepareAsync is requested or resume starts playback, 2 after a
     * stop, 3 after pause; stop and releaseMediaPlayer skip stopping when it is already 2.
     */
    private int playerStatus = -1;
    private boolean autoPlay = true;
    private boolean enabled = true;


    /**
     * Buffering percentages go to ignoreBufferUpdate, which has an empty body, so they change
     * nothing.
     */
    private IMediaPlayer.OnBufferingUpdateListener bufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(IMediaPlayer mediaPlayer, int percent) {
            ignoreBufferUpdate();
        }

    };

    private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(IMediaPlayer mp) {
            Logger.info("VKPlayer", "onCompletion()......");
            // With no notifyHandler, nothing is sent and playerFlag is not cleared either.
            if (notifyHandler != null) {
                Logger.info("VKPlayer", "点播播放结束");
                // Example: after an error with what=-38, the next completion is not reported and
                // playerFlag goes back to 0, so a later completion is reported again; after an
                // error with any other what, for instance -10000, each completion is reported and
                // the flag stays set.
                if (playerFlag != -38 && playerFlag != 1) {
                    //错误码为-38或1时不通知播放结束
                    notifyHandler.sendEmptyMessage(61703);
                    Logger.debug("VKPlayer", "Flag=" + playerFlag);
                } else {
                    //状态清0
                    playerFlag = 0;
                }
            }
        }
    };

    IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        public void onPrepared(IMediaPlayer mp) {

            // Progress ticks restart on every prepare. playUrl calls stopNotify right after
            // starting the async prepare, so ticks never run between a new request and its
            // onPrepared.
            startNotify();
            Logger.info("VKPlayer", "onPrepared()......");
            if (mediaPlayer != null) {
                // Measured from the prepareAsync call in openVideo.
                prepareEndTime = System.currentTimeMillis();
                if (stats != null)
                    stats.setPrepareTime(prepareEndTime - prepareStartTime);

                // The video size is only known once preparation ends; resizeVideo returns at once
                // for live streams or when no ratio was set.
                videoWidth = mediaPlayer.getVideoWidth();
                videoHeight = mediaPlayer.getVideoHeight();
                resizeVideo(videoWidth, videoHeight, isLive);

                Logger.info("VKPlayer", "videoWidth=" + videoWidth);
                Logger.info("VKPlayer", "videoHeight=" + videoHeight);

                // Live and on-demand streams take the same steps here: the 61697 notice goes out
                // before start is called.
                if (isLive) {
                    if (notifyHandler != null) {
                        notifyHandler.sendEmptyMessage(61697);
                    }
                    // start-on-prepared is set to 0 in configurePlayer, so playback begins only
                    // through this call.
                    mp.start();
                } else {
                    if (notifyHandler != null) {
                        notifyHandler.sendEmptyMessage(61697);
                    }
                    mp.start();
                }

            } else {
                Logger.info("VKPlayer", "mMediaPlayer = null");
            }
        }
    };

    /**
     * Counts errors since the last change of media code; replaying the same code keeps adding to
     * it.
     */
    int errorCount = 0;

    private IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            errorCount++;
            Logger.info("VKPlayer", "onError()......what= " + what + " extra=" + extra);

            if (notifyHandler != null) {
                // A download that ended with 0 or less suppresses these notices and leaves
                // playerFlag at its old value; startDownload has already sent 21010 to
                // messageHandler for a negative result.
                if (downloadResult > 0) {
                    Message message = notifyHandler.obtainMessage(61700, what, extra);
                    playerFlag = what;
                    notifyHandler.sendMessage(message);
                }
            }

            // As with Android's MediaPlayer, returning false below lets the player follow up with
            // onCompletion. That is why completionListener checks playerFlag. For VOD, the sixth
            // error (errorCount > 5) closes everything, and close cannot be undone by playUrl.
            // errorCount goes back to 0 only when playUrl switches to a different media code.
            if (!isLive) {//如果是点播，那么连续5次以上出错，就放弃。

                if (errorCount > 5) {
                    close();
                }
            }

            return false;
        }
    };

    long bufferStartTime = 0;
    long bufferEndTime = 0;

    private IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            Logger.info("VKPlayer", "onInfo()......what = " + what + " extra = " + extra);

            switch (what) {
                case IMediaPlayer.MEDIA_INFO_UNKNOWN:
                    Logger.info("VKPlayer", "UNKNOWN...");
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    Logger.info("VKPlayer", "MEDIA_INFO_VIDEO_RENDERING_START...");
                    if (notifyHandler != null) {
                        notifyHandler.sendEmptyMessage(61705);
                    }
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    // The start time is recorded even when no player exists, while the 61698
                    // notice needs both a player and a handler.
                    bufferStartTime = System.currentTimeMillis();

                    if (mediaPlayer != null) {
                        if (notifyHandler != null) {
                            notifyHandler.sendEmptyMessage(61698);
                        }
                    }

                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    bufferEndTime = System.currentTimeMillis();
                    // Example: a start at 10,000 ms and an end at 12,500 ms add 2,500 ms to
                    // bufferTime.
                    bufferTime += (bufferEndTime - bufferStartTime);
                    if (mediaPlayer != null && notifyHandler != null) {
                        notifyHandler.sendEmptyMessage(61699);
                    }

                    break;
                case IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    Logger.info("VKPlayer", "BAD_INTERLEAVING...");
                    break;

                // The on-demand screen can use 61704 to learn that seeking is not possible for
                // this stream.
                case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    Logger.info("VKPlayer", "NOT_SEEKABLE...");
                    if (notifyHandler != null) {
                        notifyHandler.sendEmptyMessage(61704);
                    }
                    break;

                default:
                    break;
            }

            return false;
        }
    };

    private IMediaPlayer.OnSeekCompleteListener seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            Logger.info("VKPlayer", "onSeekComplete()......");

            if (notifyHandler != null)
                notifyHandler.sendEmptyMessage(61701);

            // seekStartTime comes from the most recent seekTo call, so overlapping seeks are all
            // measured from the last request.
            seekEndTime = System.currentTimeMillis();

            if (stats != null)
                stats.setSeekTime(seekEndTime - seekStartTime);
        }
    };

    /**
     * Starts at construction time. Example: if startNotify runs 300 ms after construction, the
     * first run of notifyRunnable sends nothing and the run one second later sends 61702.
     */
    long lastNotifyTime = System.currentTimeMillis();
    Runnable notifyRunnable = new Runnable() {
        public void run() {
            if (notifyHandler != null) {

                // The 1000 ms check keeps 61702 to at most once per second, even when startNotify
                // has queued more than one chain of this runnable. removeCallbacks drops every
                // pending post of it.
                if (System.currentTimeMillis() - lastNotifyTime >= 1000L) {
                    lastNotifyTime = System.currentTimeMillis();

                    // The tick message carries only its what code; position and duration must be
                    // read from the player by the receiver.
                    Message msg = new Message();
                    msg.what = 61702;
                    notifyHandler.sendMessage(msg);
                }

                // The runnable reschedules itself, so it keeps ticking until stopNotify or close
                // removes it.
                notifyHandler.postDelayed(notifyRunnable, 1000L);
            }
        }
    };

    private Runnable startRunnable = new Runnable() {
        public void run() {
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
            if (notifyHandler != null)
                notifyHandler.sendEmptyMessage(61697);
        }
    };

    // 接受中间件发来的广播消息
    BroadcastReceiver udpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //处理接收到的Intent
            if ("com.uking.ukingmodule.udpmessage".equals(intent.getAction())) {
                int msg_type = 0;
                String receiver_msg = intent.getStringExtra("udp_message");
                Logger.info("VKPlayer", "播放器中间件发送过来的消息 ：receiver_msg = " + receiver_msg);
                if (receiver_msg == null) {
                    return;
                }
                // Example: "CODE=12&INFO=..." yields the text between "CODE=" and "&INFO", here
                // "12", which is sent to messageHandler as message what 12.
                int codeIndex = receiver_msg.indexOf("CODE=");
                int infoIndex = receiver_msg.indexOf("&INFO");
                // Rejects a missing CODE marker, and an &INFO marker found before the code's value
                // begins, so substring is never given an end below its start.
                if (codeIndex < 0 || infoIndex < codeIndex + 5) {
                    return;
                }
                String tmp_str_msg_type = receiver_msg.substring(codeIndex + 5, infoIndex).trim();
                Logger.info("VKPlayer", "播放器中间件发送过来的消息 ：type = " + tmp_str_msg_type);
                // Text that is not a number leaves msg_type at 0, and a code of 0 is dropped by
                // the check below as well.
                try {
                    msg_type = Integer.parseInt(tmp_str_msg_type);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (msg_type != 0) {

                    //发送给其他窗口
                    Message msg = messageHandler.obtainMessage(msg_type);
                    messageHandler.sendMessage(msg);
                }
            }

        }
    };
    boolean receiverUnregistered = false;

    /**
     * Callback from the native downloader; only event 1 is acted on, and every other event is just
     * logged.
     */
    private ukingjnic.MessageListener msgListener = new ukingjnic.MessageListener() {

        @Override
        public void onMessage(int event, String msgContent) {
            Logger.warn("VKPlayer", "############################得到中间件消息$$$$$$$$$$$$$$$$$$$$$$$$$$" + event + "msgContent:" + msgContent);
            switch (event) {
                case 1:
                    int indexCode = msgContent.indexOf("CODE=");
                    int indexInfo = msgContent.indexOf("INFO=");
                    if ((indexCode != -1) && (indexInfo != -1)) {
                        // The media code takes everything between the two markers, separator
                        // included: "CODE=ab&INFO=u" gives media_code "ab&" and play_url "u". The
                        // code is only logged.
                        String media_code = msgContent.substring(indexCode + 5,
                                indexInfo);
                        String play_url = msgContent.substring(indexInfo + 5);

                        Logger.warn("VKPlayer", "############################media_code:" + media_code + "play_url:" + play_url + "$$$$$$$$$$$$$$$$$$$$$$$$$$" + event + "msgContent:" + msgContent);
                        // The URL from the middleware replaces the local one built by playUrl, and
                        // the player reopens it with no new download being started.
                        playUrl = play_url;
                        openVideo();

                    } else {
                        Logger.warn("VKPlayer", "############################得到中间件消息,但是协议错误$$$$$$$$$$$$$$$$$$$$$$$$$$" + event + "msgContent:" + msgContent);
                    }

                    break;

                default:
                    break;
            }

        }

    };


    /**
     * resizeVideo treats DEFAULT and ORIGINAL alike, fitting the video's own aspect; a null ratio
     * skips resizing.
     */
    public enum PlayerRatio {
        VKPlayer_4_3, VKPlayer_16_9, VKPlayer_ORIGINAL, VKPlayer_DEFAULT
    }

    /**
     * Returns null before the first surfaceCreated and after close.
     */
    public IjkMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * 初始化播放器，播放类型（直播，点播），实例SurfaceView
     */
    @SuppressWarnings("deprecation")
    public VideoPlayer(Context context, SurfaceView playerSurface,
                       Handler notifyHandler, // 用于与主窗口交互操作
                       SeekBar seekBar,
                       Handler messageHandler, // 接收中间件消息后转发给此Handler
                       boolean isLive // 区分直播还是点播
    ) {
        this.context = context;
        this.notifyHandler = notifyHandler;
        this.messageHandler = messageHandler;
        this.seekBar = seekBar;
        this.surfaceView = playerSurface;
        this.isLive = isLive;

        Logger.debug("VKPlayer", "设置好了播放类型 ======================== mIsLive = " + this.isLive);

        // 添加监听器
        surfaceHolder = surfaceView.getHolder();
        // The callback makes surfaceCreated build the player; until it fires, mediaPlayer is null
        // and openVideo does nothing.
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        downloader = new JniDownloader(msgListener);

        // 接收窗口消息
        IntentFilter filter = new IntentFilter(
                "com.uking.ukingmodule.udpmessage");
        // Stays registered until close, which guards against unregistering twice.
        context.registerReceiver(udpReceiver, filter);

        // The listen ports match the local URLs built in playUrl: 9997 for live and 9998 for
        // on-demand.
        if (isLive) {
            downloader.listen(2, 9997);
        } else {
            downloader.listen(1, 9998);
        }

    }

    private void openVideo() {

        Logger.info("VKPlayer", "openVideo()......mPlayUrl=" + playUrl);

        // Called from playUrl, surfaceCreated and msgListener. If playUrl runs first, the player
        // is still null and the surface callback opens the URL later; if the surface comes first,
        // playUrl is still null and playUrl opens it later.
        if (playUrl == null || surfaceHolder == null) {
            Logger.info("VKPlayer", "mPlayUrl or mSurfaceHolder is null");
            return;
        }
        synchronized (this) {
            try {

                if (mediaPlayer != null) {

                    // reset returns a used player to its idle state, since setDataSource is only
                    // accepted in that state.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(playUrl);
                    configurePlayer(mediaPlayer, true);
                    mediaPlayer.setDisplay(surfaceHolder);

                    // playerStatus is set to 1 when preparation is requested, not when it
                    // finishes; onPrepared later records the elapsed time.
                    prepareStartTime = System.currentTimeMillis();
                    mediaPlayer.prepareAsync();

                    if (stats != null)
                        stats.setMediaPlayer(mediaPlayer);

                    playerStatus = 1; //准备成功
                } else {
                    Logger.info("VKPlayer", "mMediaPlayer is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void releaseMediaPlayer() {
        Logger.info("VKPlayer", "mediaplayer has releaseMediaPlayer()......mPlayerStatus=" + playerStatus);

        synchronized (this) {
            if (mediaPlayer != null) {
                // The player is not stopped again if this class's stop already stopped it, so its
                // stop is not called twice.
                if (playerStatus != 2) {
                    Logger.info("VKPlayer", "mediaplayer has stop()......");
                    mediaPlayer.stop();
                    playerStatus = 2;
                }
            }

            if (mediaPlayer != null) {
                Logger.info("VKPlayer", "mediaplayer has release()......mPlayerStatus=" + playerStatus);

                mediaPlayer.release();

                // The download is stopped only when a player existed; with no code played yet, an
                // empty code is passed.
                if (lastPlayCode != null){
                    if (isLive)
                        downloader.stopDownload(2, lastPlayCode);
                    else
                        downloader.stopDownload(1, lastPlayCode);
                } else {
                    if (isLive)
                        downloader.stopDownload(2, "");
                    else
                        downloader.stopDownload(1, "");
                }

            }
            // With the field cleared, pause, resume, seek and openVideo do nothing until
            // surfaceCreated builds a new player.
            mediaPlayer = null;
        }
    }

    /**
     * 调整播放窗口的大小 resizeVideo的功能，是为了让视频显示为全屏的 如果设置了不同的显示比例，那就按照不同的比例来控制显示
     */
    @SuppressWarnings("deprecation")
    private void resizeVideo(int videoWidth, int videoHeight, boolean isLive) {
        // Only on-demand playback with a ratio set is resized. Layout params get the video fitted
        // into the current view, and setFixedSize gets it fitted into the whole screen.
        if (isLive == false) {
            if (playerRatio != null) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                int scr_width = wm.getDefaultDisplay().getWidth();
                int scr_height = wm.getDefaultDisplay().getHeight();

                Logger.info("VKPlayer", "video width:" + videoWidth + " height:" + videoHeight + " playerRatio:" + playerRatio);
                Logger.info("VKPlayer", "s width:" + (surfaceView.getWidth()) + " height:" + surfaceView.getHeight());

                if (playerRatio.equals(PlayerRatio.VKPlayer_DEFAULT) || playerRatio.equals(PlayerRatio.VKPlayer_ORIGINAL)) {

                    // Example: a 1920x1080 video in a 1280x800 view gives ratios 1.5 and 1.35. The
                    // larger one, 1.5, sets the layout to 1280x720, and on a 1920x1080 screen both
                    // ratios are 1, so the buffer is 1920x1080.
                    if (videoWidth != 0 && videoHeight != 0) {

                        ViewGroup.LayoutParams pm = surfaceView.getLayoutParams();

                        float s_ratio1 = (float) videoWidth / surfaceView.getWidth();
                        float s_ratio2 = (float) videoHeight / surfaceView.getHeight();
                        float s_ratio = Math.max(s_ratio1, s_ratio2);

                        int u_width = (int) Math.ceil((float) videoWidth / s_ratio);
                        int u_height = (int) Math.ceil((float) videoHeight / s_ratio);

                        pm.width = u_width;
                        pm.height = u_height;
                        surfaceView.setLayoutParams(pm);

                        // 全屏显示效果
                        s_ratio1 = (float) videoWidth / scr_width;
                        s_ratio2 = (float) videoHeight / scr_height;
                        s_ratio = Math.max(s_ratio1, s_ratio2);

                        u_width = (int) Math.ceil((float) videoWidth / s_ratio);
                        u_height = (int) Math.ceil((float) videoHeight / s_ratio);

                        Logger.info("VKPlayer", "mVideoWidth:" + u_width + " mVideoHeight:" + u_height);
                        surfaceView.getHolder().setFixedSize(u_width, u_height);
                    }


                } else if (playerRatio.equals(PlayerRatio.VKPlayer_4_3)) {

                    if (videoWidth != 0 && videoHeight != 0) {
                        ViewGroup.LayoutParams pm = surfaceView.getLayoutParams();

                        int u_width;
                        int u_height;

                        // 取当前播放窗口代替大小
                        int s_width = surfaceView.getWidth();
                        int s_height = surfaceView.getHeight();

                        // The video's own size is used only for the zero check here. Example: a
                        // 1280x800 view gives 1280*3/4 = 960, which is at least 800, so the height
                        // stays 800 and the width becomes 800*4/3 = 1066 by integer division.
                        int heightResize = s_width * 3 / 4;

                        if (heightResize >= s_height) {
                            u_height = s_height;
                            u_width = u_height * 4 / 3;
                            pm.width = u_width;
                            pm.height = u_height;
                            surfaceView.setLayoutParams(pm);
                        } else {
                            u_width = s_width;
                            u_height = heightResize;
                            pm.width = u_width;
                            pm.height = u_height;
                            surfaceView.setLayoutParams(pm);
                        }

                        heightResize = scr_width * 3 / 4;

                        if (heightResize >= scr_height) {
                            u_height = scr_height;
                            u_width = u_height * 4 / 3;
                        } else {
                            u_width = scr_width;
                            u_height = heightResize;
                        }

                        Logger.info("VKPlayer", "mVideoWidth:" + u_width + " mVideoHeight:" + u_height);
                        surfaceView.getHolder().setFixedSize(u_width, u_height);
                    }


                } else if (playerRatio.equals(PlayerRatio.VKPlayer_16_9)) {

                    if (videoWidth != 0 && videoHeight != 0) {
                        ViewGroup.LayoutParams pm = surfaceView.getLayoutParams();

                        int u_width, u_height;

                        // 取当前播放窗口代替大小
                        int s_width = surfaceView.getWidth();
                        int s_height = surfaceView.getHeight();

                        // Example: a 1280x800 view gives 1280*9/16 = 720, which is below 800, so
                        // the layout becomes 1280x720; the screen-sized buffer is chosen the same
                        // way.
                        int heightResize = s_width * 9 / 16;

                        if (heightResize >= s_height) {
                            u_height = s_height;
                            u_width = u_height * 16 / 9;
                            pm.width = u_width;
                            pm.height = u_height;
                            surfaceView.setLayoutParams(pm);
                        } else {
                            u_width = s_width;
                            u_height = heightResize;
                            pm.width = u_width;
                            pm.height = u_height;
                            surfaceView.setLayoutParams(pm);
                        }

                        heightResize = scr_width * 9 / 16;

                        if (heightResize >= scr_height) {
                            u_height = scr_height;
                            u_width = u_height * 16 / 9;
                        } else {
                            u_width = scr_width;
                            u_height = heightResize;
                        }

                        Logger.info("VKPlayer", "mVideoWidth:" + u_width + " mVideoHeight:" + u_height);
                        surfaceView.getHolder().setFixedSize(u_width, u_height);
                    }

                }

                // The invalidate runs for every ratio once a ratio is set, even when a zero video
                // size skipped the resize.
                surfaceView.invalidate();
            }

        }

    }

    // 开始码流下载，直播与点播使用不同的本地端口
    private int startDownload(String mediaCode) {
        Logger.info("VKPlayer", "startJniDownload(String url)" + mediaCode);

        // Used only when retrying; each stream type retries on the port its local URL uses.
        int localPort = 9998;

        Logger.info("VKPlayer", "mediaCode = " + mediaCode + ",mIsLive:"+ isLive);
        if (isLive) {

            // A negative result restarts the middleware through retryDownload, a second time if
            // the first restart fails, and then downloads again whatever the restarts returned.
            // Example: -1, then restarts returning -1 and 0, then a download returning 3 leaves
            // downloadResult at 3 and sends no 21010.
            downloadResult = downloader.download(2, mediaCode);

            Logger.info("VKPlayer", "StartdownLoadResult  -----> " + downloadResult);
            if (downloadResult < 0) //小于0代表出错，那就重新启动中间件，并启动下载
            {
                localPort = 9997;

                downloadResult = downloader.retryDownload(2,
                        localPort, (DebugConfig.debug ? 1 : 0));

                if (downloadResult < 0) {
                    // 第一次重启失败，再重启一次
                    downloadResult = downloader.retryDownload(2, localPort, (DebugConfig.debug ? 1 : 0));

                }
                downloadResult = downloader.download(2, mediaCode);
                // downloadMediaCode is recorded only on this retry path.
                this.downloadMediaCode = mediaCode;
            }

        } else { // 点播

            downloadResult = downloader.download(1, mediaCode);

            Logger.info("VKPlayer", "StartdownLoadResult  -----> " + downloadResult);
            if (downloadResult < 0){//重试下载，重启中间件先。
                localPort = 9998;

                downloadResult = downloader.retryDownload(
                        1, localPort,
                        (DebugConfig.debug ? 1 : 0));
                if (downloadResult < 0){//如果第一次没成功，那就尝试第二次重启
                    downloadResult = downloader.retryDownload(1, localPort, (DebugConfig.debug ? 1 : 0));

                }

                downloadResult = downloader.download(1, mediaCode);
                this.downloadMediaCode = mediaCode;
            }

        }

        //如果最终下载失败
        if(downloadResult < 0)
        {
            Message msg = messageHandler.obtainMessage(21010);
            messageHandler.sendMessage(msg);

        }

        return downloadResult;
    }


    private static void configurePlayer(IjkMediaPlayer mediaPlayer, boolean staticSpace) {
        if (mediaPlayer == null) {
            return;
        }

        // Hardware decoding is enabled per codec, then in general through the "mediacodec" option
        // below.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-avc", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-mpeg2", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-mpeg4", 1);
        if (DebugConfig.debug) {
            // The log level is a static native setting, so it applies to every player in the
            // process.
            IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_INFO);
        } else {
            IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_SILENT);
        }

        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 102400);

        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 0);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format",
                IjkMediaPlayer.SDL_FCC_RV32);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 0);
        // With start-on-prepared off, preparedListener starts playback itself after sizing the
        // surface and sending its notice.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);

        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC,
                "skip_loop_filter", 0);
    }

    private void createMediaPlayer() {
        Logger.info("VKPlayer", "createMediaPlayer()......");
        // Loads the native libraries once, with the default loader, before any player is
        // constructed.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        try {
            // A player left by an earlier surfaceCreated is released first, so only one native
            // player is held at a time.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = new IjkMediaPlayer();

            configurePlayer(mediaPlayer, true);

            // Listeners are attached only here; openVideo reuses this player across media codes
            // through reset.
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
            mediaPlayer.setOnCompletionListener(completionListener);

            // The display is set here and again in openVideo, since surfaceChanged may swap
            // surfaceHolder between the two.
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setScreenOnWhilePlaying(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 绑定播放用的SurfaceView
     */
    public void open(SurfaceView playerSurface) {
        // SurfaceView's holder does not add the same callback twice, so the repeated calls from
        // playUrl leave a single registration.
        Logger.info("VKPlayer", "open()......");

        this.surfaceView = playerSurface;
        // 添加监听器
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * 暂停播放
     */
    public void pause() {
        Logger.info("VKPlayer", "pause()......");

        // Only a playing player is paused, so playerStatus becomes 3 only from playback.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playerStatus = 3;
            }
        }
    }

    /**
     * 播放url
     *
     * @param mediaCode 媒体编码
     */
    public void playUrl(String mediaCode) {
        Logger.info("VKPlayer", "playUrl..." + mediaCode);
        if (mediaCode == null)
            return;

        // Rebinds the current view, in case open was given a different one earlier.
        open(this.surfaceView);

        if (isLive) {

            playUrl = "http://127.0.0.1:9997/" + mediaCode;
        } else {

            playUrl = "http://127.0.0.1:9998/" + mediaCode;
        }

        //切换到新的媒体编码时，重置错误和缓冲计数
        if (lastPlayCode != null && !lastPlayCode.trim().equals(mediaCode)) {
            errorCount = 0;
            bufferCount = 0;
            bufferTime = 0;
        }

        // The download is started before the player opens the local URL, so the local server has a
        // stream to serve.
        startDownload(mediaCode);

        // Set even when the download failed, so replay retries the same code.
        lastPlayCode = mediaCode;

        openVideo();
        stopNotify();

        Logger.info("VKPlayer", "playUrl..." + mediaCode + " out.");

    }

    /**
     * 重新播放
     */
    public void replay() {
        Logger.info("VKPlayer", "replay()......" + " ,mLastPlayUrl is:" + lastPlayCode);
        // Replaying the same code keeps errorCount, so on-demand errors keep counting toward the
        // limit.
        if (lastPlayCode != null) {
            playUrl(lastPlayCode);
        }
    }

    /**
     * 继续播放
     */
    public void resume() {
        Logger.info("VKPlayer", "resume()......");

        // Starts from paused or stopped alike, setting playerStatus to 1.
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                playerStatus = 1;
            }
        }
    }

    /**
     * 跳转到指定位置
     *
     * @param time 目标位置
     */
    public void seekTo(long time) {
        Logger.warn("VKPlayer", "seekTo" + time);
        // Ignored without a player; position is in milliseconds, as IMediaPlayer expects.
        if (null != mediaPlayer) {
            seekStartTime = System.currentTimeMillis();
            mediaPlayer.seekTo(time);
        }
    }


    public void setStatisticsView(TableLayout playerStatistics) {
        // Each call replaces the stats object; it is given the player at the next openVideo.
        stats = new PlayerStats(this.context, playerStatistics);
    }

    public void setPlayerRatio(PlayerRatio playerRatio) {
        // Takes effect at the next onPrepared, which calls resizeVideo.
        this.playerRatio = playerRatio;

    }

    public void startNotify() {
        Logger.info("VKPlayer", "startNotify()......");
        // Posts at once; each call starts another self-reposting chain, and stopNotify removes all
        // of them.
        if (notifyHandler != null)
            notifyHandler.post(notifyRunnable);
    }

    /**
     * 停止播放，flag为true时同时停止码流下载
     */
    public void stop(String mediaCode, boolean flag) {
        Logger.info("VKPlayer", "stop()......code:" + mediaCode);
        // A null code becomes "" so stopDownload always receives a string.
        if (mediaCode == null) {
            mediaCode = "";
        }
        if (flag) {
            if (isLive) {
                downloader.stopDownload(2, mediaCode);

            } else {
                downloader.stopDownload(1, mediaCode);
            }
        }
        if (mediaPlayer != null) {
            if (playerStatus != 2) {
                // Stats are detached before stopping and are attached again by the next openVideo.
                if (stats != null)
                    stats.setMediaPlayer(null);

                mediaPlayer.stop();
                // Marking 2 keeps releaseMediaPlayer from stopping the player a second time; the
                // progress ticks keep running until stopNotify.
                playerStatus = 2;
            }
        }

        Logger.info("VKPlayer", "stop()......code:" + mediaCode + " out.");
    }

    /**
     * 停止更新播放进度
     */
    public void stopNotify() {
        Logger.info("VKPlayer", "stopNotify()......");
        if (notifyHandler != null)
            notifyHandler.removeCallbacks(notifyRunnable);
    }

    //释放所有资源
    public void close() {

        Logger.info("VKPlayer", "mediaplayer has close()......");

        // Every step in this block, release and unregister included, runs only when a
        // notifyHandler exists.
        if (notifyHandler != null) {

            notifyHandler.removeCallbacks(notifyRunnable);
            Logger.info("VKPlayer", "mNotifyHandler.removeCallbacks(mRunable);");

            //停止播放，释放播放器、停止下载。
            releaseMediaPlayer();
            //停止主动过来的消息监听
            if (!receiverUnregistered) {
                context.unregisterReceiver(udpReceiver);
                receiverUnregistered = true;
            }
        }

        this.downloadMediaCode = null;

    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each new surface gets a fresh player, which then opens the current URL if one is set.
        surfaceHolder = holder;
        Logger.info("VKPlayer", "surfaceCreated()......" + surfaceHolder);

        createMediaPlayer();

        openVideo();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.info("VKPlayer", "surfaceChanged()......" + "width:" + width + " height:" + height);
        // Only the holder is kept; the video is resized in onPrepared, not on surface changes.
        surfaceHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void ignoreBufferUpdate() {
    }

}
