/*
 * Plays a list of LiveEpg entries. onCreate reads the list and start index from the intent, builds
 * a VideoPlayer over the surface and plays the chosen entry's media code. Player events arrive on
 * notifyHandler, which drives the loading view, seek bar, error replay and the move to the next
 * entry. Middleware messages arrive on messageHandler and show as toasts. Keys pause, seek or
 * leave; BACK and the end of the list both go through exit, so the download is stopped and the
 * index returned.
 */
package com.dorravik.newvideotwo.module.play;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorravik.newvideotwo.base.BaseActivity;
import com.dorravik.newvideotwo.mvp.bean.LiveEpg;
import com.dorravik.newvideotwo.util.Logger;
import com.dorravik.wonderfulreplay.R;

import java.util.List;

import app.common.config.DebugConfig;
import app.player.VideoPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays a program of a channel's day ("videoinfo", from index "sets") and then the ones after it.
 * On leaving, the result code is the index of the program played last.
 */
public class MoviePlayActivity extends BaseActivity {
    private static final String TAG = "MoviePlayActivity";
    /** LEFT/RIGHT seek step, in ms. */
    private static final long SEEK_STEP = 10000L;

    @BindView(R.id.play_surface)
    SurfaceView surfaceView;
    @BindView(R.id.play_seekbar)
    SeekBar seekBar;
    @BindView(R.id.play_loading)
    ProgressBar loadingView;
    @BindView(R.id.play_title)
    TextView titleView;
    @BindView(R.id.play_statistics)
    TableLayout statisticsView;

    /**
     * Created in onCreate and used by every handler and key path after it.
     */
    VideoPlayer videoPlayer;
    private List<LiveEpg> programs;
    /**
     * Index into programs of the entry now playing. It advances on completion and is returned as
     * the result code.
     */
    private int currentIndex;

    /**
     * Receives the player's event codes on the main thread, so it can touch views directly.
     */
    private Handler notifyHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 61697: // started
                case 61699: // buffering end
                    loadingView.setVisibility(View.GONE);
                    break;
                case 61698: // buffering start
                    loadingView.setVisibility(View.VISIBLE);
                    break;
                case 61700: // error
                    // Each error triggers another replay of the current entry; the index does not
                    // change.
                    videoPlayer.replay();
                    break;
                case 61702: // progress tick
                    IjkMediaPlayer mp = videoPlayer.getMediaPlayer();
                    if (mp != null) {
                        // Duration and position are in ms and are cast to int for the seek bar,
                        // which holds for values up to about 24 days.
                        seekBar.setMax((int) mp.getDuration());
                        seekBar.setProgress((int) mp.getCurrentPosition());
                    }
                    break;
                case 61703: // completion
                    // Example: with 5 entries and index 3, the next entry plays; at index 4 the
                    // screen exits with 4 as the result.
                    if (currentIndex + 1 < programs.size()) {
                        currentIndex++;
                        play(currentIndex);
                    } else {
                        exit();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Logger.info(TAG, "message " + msg.what);
            // Code 21010 gets its own string; any other code is formatted into the generic
            // middleware text.
            String text = msg.what == 21010 ? getString(R.string.player_download_failed)
                    : getString(R.string.player_middleware_message, msg.what);
            Toast.makeText(MoviePlayActivity.this, text, Toast.LENGTH_SHORT).show();
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_play_activity);
        ButterKnife.bind(this);

        // The caller must supply the list and an index within it; sets defaults to 0 when absent.
        programs = (List<LiveEpg>) getIntent().getSerializableExtra("videoinfo");
        currentIndex = getIntent().getIntExtra("sets", 0);

        videoPlayer = new VideoPlayer(this, surfaceView, notifyHandler, seekBar, messageHandler, false);
        videoPlayer.setPlayerRatio(VideoPlayer.PlayerRatio.VKPlayer_DEFAULT);
        // Statistics are attached only when debug is on; otherwise the table stays as the layout
        // defines it.
        if (DebugConfig.debug) {
            statisticsView.setVisibility(View.VISIBLE);
            videoPlayer.setStatisticsView(statisticsView);
        }
        play(currentIndex);
    }

    /**
     * Shows the entry's name and resets the bar before starting. The loading view stays visible
     * until a started or buffering-end event hides it.
     */
    private void play(int index) {
        LiveEpg program = programs.get(index);
        Logger.info(TAG, "play " + index + " " + program.getMedia_code());
        titleView.setText(program.getEpg_name());
        loadingView.setVisibility(View.VISIBLE);
        seekBar.setProgress(0);
        videoPlayer.playUrl(program.getMedia_code());
    }

    private void seek(long step) {
        IjkMediaPlayer mp = videoPlayer.getMediaPlayer();
        // Does nothing before the player has a media player.
        if (mp != null) {
            // Clamped to the stream: at 5000 ms a LEFT press gives max(0, -5000) = 0, and at 55000
            // of 60000 a RIGHT press gives min(65000, 60000) = 60000.
            long position = Math.max(0, Math.min(mp.getCurrentPosition() + step, mp.getDuration()));
            videoPlayer.seekTo(position);
        }
    }

    /** Stops the download and the player, and returns the current index. */
    private void exit() {
        videoPlayer.stop(programs.get(currentIndex).getMedia_code(), true);
        videoPlayer.close();
        // The result code carries the index itself, so index 0 reaches the caller with the same
        // value as RESULT_CANCELED.
        setResult(currentIndex);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                IjkMediaPlayer mp = videoPlayer.getMediaPlayer();
                // Toggles by the live playing state; with no media player yet, resume is called.
                if (mp != null && mp.isPlaying()) {
                    videoPlayer.pause();
                } else {
                    videoPlayer.resume();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                seek(-SEEK_STEP);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                seek(SEEK_STEP);
                return true;
            case KeyEvent.KEYCODE_BACK:
                // BACK goes through exit instead of the default finish, so the download is stopped
                // and the index returned.
                exit();
                return true;
            default:
                // Other keys keep their default handling.
                return super.onKeyDown(keyCode, event);
        }
    }
}
