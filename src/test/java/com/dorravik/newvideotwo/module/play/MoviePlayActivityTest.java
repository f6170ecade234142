/*
 * Drives MoviePlayActivity under Robolectric with the IjkMediaPlayer and ukingjnic classes from
 * stubs/device. It checks the order of programs and the final result code, key handling,
 * middleware messages, and the debug surface size and statistics table. Every test opens the
 * activity through start(), which fires surfaceCreated by hand and drains the main looper. idle()
 * then advances the looper clock, which the player's position and completion timer follow, so a
 * 60-second program can end within one call.
 */
package com.dorravik.newvideotwo.module.play;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.dorravik.newvideotwo.mvp.bean.LiveEpg;
import com.dorravik.wonderfulreplay.R;
import com.uking.ukingmodule.ukingjnic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import app.common.config.DebugConfig;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayActivityTest {

    /** Opens the player on program `sets` of a list with these media codes; the host creates the surface. */
    private static MoviePlayActivity start(int sets, String... codes) {
        // Each code becomes a LiveEpg named "Program i", so the title shows which index is
        // playing. An empty code gives a program whose ukingjnic.download returns -1.
        ArrayList<LiveEpg> list = new ArrayList<>();
        for (int i = 0; i < codes.length; i++) {
            LiveEpg epg = new LiveEpg();
            epg.setEpg_name("Program " + i);
            epg.setMedia_code(codes[i]);
            list.add(epg);
        }
        // The list goes in as "videoinfo" and the index to start at as "sets", so start(1, ...)
        // plays codes[1].
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoviePlayActivity.class)
                .putExtra("videoinfo", list).putExtra("sets", sets);
        MoviePlayActivity a = Robolectric.buildActivity(MoviePlayActivity.class, intent).setup().get();
        idle(0);
        // Robolectric's fake holder never creates a surface by itself, so the activity's callbacks
        // are called by hand. Iterating over a copy keeps the loop valid if a callback changes the
        // registered list.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(a.surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            cb.surfaceCreated(holder);
        }
        // Runs the posted onPrepared and rendering-start callbacks, so the activity is already
        // playing, with its loading view hidden, when it is returned.
        idle(0);
        return a;
    }

    /**
     * Advances the paused main looper's clock, and with it SystemClock.uptimeMillis, by ms and
     * runs every task due by then. idle(0) runs only what is already due.
     */
    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Sends only ACTION_DOWN, then runs whatever the key posted, such as a seek completion.
     */
    private static void key(MoviePlayActivity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(0);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static String cell(MoviePlayActivity a, int row) {
        return ((TextView) ((TableRow) a.statisticsView.getChildAt(row)).getChildAt(1)).getText().toString();
    }

    @Test
    public void playsTheChosenProgramThenTheNextAndFinishesAtTheEnd() {
        MoviePlayActivity a = start(1, "m0", "m1", "");
        IjkMediaPlayer mp = a.videoPlayer.getMediaPlayer();
        // Channel 1 downloads codes[1], and the player reads it from local port 9998 with the code
        // as its path.
        assertEquals("m1", ukingjnic.getInstance().getDownload(1));
        assertEquals("http://127.0.0.1:9998/m1", mp.getDataSource());
        assertEquals("Program 1", a.titleView.getText().toString());
        assertEquals(View.GONE, a.loadingView.getVisibility());
        assertEquals(0, a.statisticsView.getChildCount());

        // VideoPlayer spaces its ticks by the wall clock (System.currentTimeMillis), which the
        // looper's clock does not move
        sleep(1000);
        idle(3000);
        assertEquals((int) IjkMediaPlayer.DURATION, a.seekBar.getMax());
        assertTrue(a.seekBar.getProgress() > 0);

        // completion: the next program has no media code, so the download fails
        idle(IjkMediaPlayer.DURATION);
        assertEquals("Program 2", a.titleView.getText().toString());
        // download returns -1 for an empty code without recording it, and m1 is gone as well, so
        // channel 1 was stopped or restarted before the attempt.
        assertNull(ukingjnic.getInstance().getDownload(1));
        assertEquals(a.getString(R.string.player_download_failed), ShadowToast.getTextOfLatestToast());

        // completion of the last program
        assertFalse(a.isFinishing());
        // The last program must end within DURATION + 1000 ms more. Its result 2 differs from the
        // 0 that Back gives in the next test.
        idle(IjkMediaPlayer.DURATION + 1000);
        assertTrue(a.isFinishing());
        assertEquals(2, shadowOf(a).getResultCode());
    }

    @Test
    public void keysPauseResumeSeekAndBack() {
        MoviePlayActivity a = start(0, "m0", "m1");
        IjkMediaPlayer mp = a.videoPlayer.getMediaPlayer();
        assertTrue(mp.isPlaying());
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(mp.isPlaying());
        long paused = mp.getCurrentPosition();
        idle(5000);
        // Pausing stores the position and cancels the completion timer, so five seconds of looper
        // time leave the position unchanged.
        assertEquals(paused, mp.getCurrentPosition());
        key(a, KeyEvent.KEYCODE_ENTER);
        assertTrue(mp.isPlaying());

        idle(20000);
        long before = mp.getCurrentPosition();
        assertTrue(before >= 20000);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Right seeks 10000 ms forward and Left 10000 ms back, each within the tolerance given.
        assertEquals(before + 10000, mp.getCurrentPosition(), 50);
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(before, mp.getCurrentPosition(), 100);
        // Starting from about 20000 ms, three more Left presses aim at 10000, 0 and -10000. The
        // last target is clamped, so the position ends at 0 rather than below it.
        for (int i = 0; i < 3; i++) {
            key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        }
        assertEquals(0, mp.getCurrentPosition(), 50);

        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
        assertEquals(0, shadowOf(a).getResultCode());
        assertNull(a.videoPlayer.getMediaPlayer());
        assertNull(ukingjnic.getInstance().getDownload(1));
    }

    @Test
    public void middlewareMessagesReachThePlayer() {
        MoviePlayActivity a = start(0, "m0");
        a.sendBroadcast(new Intent("com.uking.ukingmodule.udpmessage").putExtra("udp_message", "CODE=12&INFO=x"));
        idle(0);
        assertEquals(1, ShadowToast.shownToastCount());
        // CODE 12 is formatted into player_middleware_message. The message with no CODE, sent
        // below, adds no toast.
        assertEquals(a.getString(R.string.player_middleware_message, 12), ShadowToast.getTextOfLatestToast());
        a.sendBroadcast(new Intent("com.uking.ukingmodule.udpmessage").putExtra("udp_message", "INFO=x"));
        idle(0);
        assertEquals(1, ShadowToast.shownToastCount());

        // Event 1 switches the player to the URL after INFO=. There is no & before INFO, so the
        // URL has to be found without splitting on &.
        ukingjnic.postEventFromNative(null, 1, "CODE=aINFO=http://127.0.0.1:9998/b");
        assertEquals("http://127.0.0.1:9998/b", a.videoPlayer.getMediaPlayer().getDataSource());
    }

    @Test
    public void fitsTheVideoAndShowsStatisticsInDebug() {
        // DebugConfig.debug is static, so the finally block restores it for the tests that expect
        // an empty statistics table.
        DebugConfig.debug = true;
        try {
            MoviePlayActivity a = start(0, "m0");
            View parent = (View) a.surfaceView.getParent();
            ViewGroup.LayoutParams lp = a.surfaceView.getLayoutParams();
            // 1280x720 in the default 320x470 view: width-bound, aspect kept
            assertEquals(320, parent.getWidth());
            assertEquals(470, parent.getHeight());
            assertEquals(320, lp.width);
            // The scale is min(320/1280, 470/720) = 0.25, so the surface is 320 wide and 720 ×
            // 0.25 = 180 high.
            assertEquals(320 * IjkMediaPlayer.VIDEO_HEIGHT / IjkMediaPlayer.VIDEO_WIDTH, lp.height);

            assertEquals(View.VISIBLE, a.statisticsView.getVisibility());
            assertTrue(cell(a, 0).matches("\\d+ ms"));
            // Row 1 shows player_stats_none until a seek has happened; after Right it holds a time
            // in ms.
            assertEquals(a.getString(R.string.player_stats_none), cell(a, 1));
            assertEquals("1280x720", cell(a, 2));
            key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertTrue(cell(a, 1).matches("\\d+ ms"));
        } finally {
            DebugConfig.debug = false;
        }
    }
}
