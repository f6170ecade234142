/*
 * Each test gets a fresh OperatorServer, and its address is stored before MainActivity is built.
 * The tests wait on the activity's epgCache and list adapters through Loop. They inject work by
 * posting to the app's main handler: 5 for EPG lists, 200, 202 and 203 for notices, and 4 for the
 * date rollover. Time moves forward by idling Robolectric's paused main looper.
 */
package com.dorravik.newvideotwo.module.main;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import base.core.app.ui.dialog.NoticeDialog;

import com.dorravik.newvideotwo.Loop;
import com.dorravik.newvideotwo.NewDTVApp;
import com.dorravik.newvideotwo.db.VodDao;
import com.dorravik.newvideotwo.module.play.MoviePlayActivity;
import com.dorravik.newvideotwo.mvp.bean.LiveEpg;
import com.dorravik.wonderfulreplay.R;
import com.uking.ukingmodule.ukingjnic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import stubs.OperatorServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen on a 1920x1080 TV display, fed by the stand-in content server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class MainActivityTest {
    /**
     * Formats days as yyyy-MM-dd, the form of LiveEpg dates and of epgCache's second key.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    private OperatorServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Port 0, as in AppStart. The stored address must be in place before start() builds the
        // activity.
        server = new OperatorServer(0);
        NewDTVApp.preferences.edit().putString(NewDTVApp.KEY_SERVER_ADDRESS, server.getAddress()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void start() {
        // Outside touch mode, requestFocus behaves as it does with a remote, so views that are
        // focusable only outside touch mode can take focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts, then waits until every channel-day of the first EPG poll is merged. */
    private void startAndLoad() {
        start();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Channel 30003's seven programs for tomorrow serve as the marker that the first poll has
        // been merged.
        Loop.until(() -> cached("30003", DAY.format(tomorrow.getTime())).size() == 7);
    }

    private List<LiveEpg> cached(String channel, String date) {
        // Copies under the cache's own lock so the result can't change while it is asserted; a
        // missing channel or date gives an empty list.
        synchronized (activity.epgCache) {
            if (activity.epgCache.get(channel) == null || activity.epgCache.get(channel).get(date) == null) {
                return new ArrayList<>();
            }
            return new ArrayList<>(activity.epgCache.get(channel).get(date));
        }
    }

    private View item(int list, int position) {
        // Only rows already laid out have a holder; any other position throws a
        // NullPointerException here.
        return ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int list, int position, int view) {
        return ((TextView) item(list, position).findViewById(view)).getText().toString();
    }

    private int count(int list) {
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(list)).getAdapter();
        // Returns 0 until the activity has set an adapter.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private View focus() {
        return activity.getWindow().getCurrentFocus();
    }

    /** A key as the window delivers it; Robolectric's activity reports focus only when told. */
    private boolean key(int code) {
        // Pending focus changes run first, so the focus passed on is the current one.
        shadowOf(getMainLooper()).idle();
        ((ShadowActivity) shadowOf(activity)).setCurrentFocus(focus());
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private long epgRequests() {
        return server.getRequests().stream().filter("epg"::equals).count();
    }

    @Test
    public void showsDatesChannelsAndProgramsAndPlaysOne() {
        startAndLoad();
        String today = DAY.format(System.currentTimeMillis());
        // today, then six days back
        SimpleDateFormat weekday = new SimpleDateFormat("E", Locale.CHINA), md = new SimpleDateFormat("M-d", Locale.CHINA);
        assertEquals(7, count(R.id.date_list));
        long now = System.currentTimeMillis();
        for (int i = 0; i < 7; i++) {
            // Row 0 reads Today. Row 3, for example, shows the China-locale weekday and M-d of the
            // time three times 86400000 ms before now.
            assertEquals(i == 0 ? "Today" : weekday.format(now - i * 86400000L), text(R.id.date_list, i, R.id.date_label));
            assertEquals(md.format(now - i * 86400000L), text(R.id.date_list, i, R.id.date_text));
        }
        // sorted by sequence, live_tvod 1/3 only, 20121 excluded, repeated 20003 dropped; English titles
        assertEquals(11, count(R.id.channel_list));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            titles.add(text(R.id.channel_list, i, R.id.channel_title));
        }
        assertEquals(Arrays.asList("CCTV-1 General", "CCTV-2 Finance", "CCTV-5 Sports", "Zhejiang TV", "Hunan TV",
                "Dragon TV", "Beijing TV", "Jiangsu TV"), titles);
        // The arrow shows with 11 channels but is gone with 6 programs.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channel_list_arrow).getVisibility());
        // The header shows the channel's title, while the rows show title_en.
        assertEquals("CCTV-1 综合", ((TextView) activity.findViewById(R.id.channel_name)).getText().toString());
        // the first channel's programs of today, without the one with no media, last one shown
        assertEquals(6, count(R.id.program_list));
        assertEquals("06:00", text(R.id.program_list, 0, R.id.program_time));
        assertEquals("19:00", text(R.id.program_list, 3, R.id.program_time));
        assertEquals("Night Sports", text(R.id.program_list, 5, R.id.program_name));
        assertEquals(View.GONE, activity.findViewById(R.id.program_list_arrow).getVisibility());

        // focusing a channel, then a date, shows that channel-day and a click plays it
        assertTrue(item(R.id.channel_list, 4).requestFocus());
        // Focusing channel row 4 refills the program list, and the wait lets that finish before
        // the header is read.
        Loop.until(() -> count(R.id.program_list) == 6);
        assertEquals("湖南卫视", ((TextView) activity.findViewById(R.id.channel_name)).getText().toString());
        // the first date focused is the one whose position is today's weekday number
        int position = Math.min(Calendar.getInstance().get(Calendar.DAY_OF_WEEK), 6);
        // DAY_OF_WEEK runs from 1 on Sunday to 7 on Saturday. Capping at 6 keeps the row inside
        // the seven dates, so Saturday uses row 6.
        assertTrue(item(R.id.date_list, position).requestFocus());
        Loop.until(() -> count(R.id.program_list) == 6);
        // Row p holds the date p days before today.
        String day = DAY.format(now - position * 86400000L);
        item(R.id.program_list, 4).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MoviePlayActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code is 1, sets carries the clicked row (4), and videoinfo carries the whole
        // shown list of six.
        assertEquals(1, started.requestCode);
        assertEquals(4, started.intent.getIntExtra("sets", -1));
        List<LiveEpg> played = (List<LiveEpg>) started.intent.getSerializableExtra("videoinfo");
        assertEquals(6, played.size());
        for (LiveEpg epg : played) {
            // Every played entry is from channel 20001 and the focused day, and none has the
            // NO_MEDIA code.
            assertEquals("20001", epg.getChannel_id());
            assertEquals(day, epg.getDate());
            assertNotEquals(OperatorServer.NO_MEDIA, epg.getMedia_code());
        }
        // A result code of 2 sends focus to program row 2, whose tag holds its adapter position.
        shadowOf(activity).receiveResult(started.intent, 2, null);
        assertEquals(2, focus().getTag());
        assertEquals(R.id.program_item_bg, focus().getId());

        // every channel-day saved once; an update merges by epg_id; the poll repeats after 15 min
        assertEquals(9 * 11 * 7, VodDao.getInstance().queryAllEpgs().size());
        // The row count checked above is 99 requests of seven programs each, 693 rows, so nothing
        // was stored twice. Today's first program of 10001 then becomes the merge target.
        LiveEpg update = cached("10001", today).get(0);
        // The copy shares that program's epg_id, changes the description and media code, and is
        // posted as message 5, the same way EpgLoadTask delivers lists.
        LiveEpg copy = new LiveEpg();
        copy.setEpg_id(update.getEpg_id());
        copy.setChannel_id("10001");
        copy.setChannel_number("101");
        copy.setDate(today);
        copy.setEpg_description("Updated");
        copy.setMedia_code("m-2");
        NewDTVApp.getInstance().getMainHandler().obtainMessage(5, new ArrayList<>(Arrays.asList(copy))).sendToTarget();
        shadowOf(getMainLooper()).idle();
        List<LiveEpg> merged = cached("10001", today);
        // The merge keeps the count at 7 and updates the cached object in place instead of adding
        // or swapping one.
        assertEquals(7, merged.size());
        assertSame(update, merged.get(0));
        assertEquals("Updated", update.getEpg_description());
        assertEquals("m-2", update.getMedia_code());
        assertEquals("101", update.getChannel_number());
        // The count is still 99 because merging made no request. Idling 15 minutes of looper time
        // then fires the next poll, whose 99 requests bring the count to 198.
        assertEquals(99, epgRequests());
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(15));
        Loop.until(() -> epgRequests() == 198);

        // the date list is rebuilt at midnight in the device's time zone
        TimeZone zone = TimeZone.getDefault();
        // Kolkata's half-hour offset puts its midnight apart from any whole-hour zone's, so a
        // rollover computed in the wrong zone falls outside the 1000 ms tolerance.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        activity.refreshToday();
        long midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // The wall-clock time left until midnight is added to uptime, because the handler
        // schedules on SystemClock.uptimeMillis.
        long rollover = SystemClock.uptimeMillis() + midnight - System.currentTimeMillis();
        TimeZone.setDefault(zone);
        // Message 4 is removed so the rollover doesn't fire during later idling; the looper's last
        // scheduled time still holds it for the check.
        NewDTVApp.getInstance().getMainHandler().removeMessages(4);
        assertEquals(rollover, shadowOf(getMainLooper()).getLastScheduledTaskTime().toMillis(), 1000);
    }

    @Test
    public void dpadEdgesAndColumnsAndDoubleBack() {
        start();
        // Waits only for 11 channels and 6 programs, not for the full EPG poll.
        Loop.until(() -> count(R.id.channel_list) == 11 && count(R.id.program_list) == 6);
        // UP/LEFT on the first date stay; DOWN is left to the framework
        assertEquals(0, focus().getTag());
        // Focus starts on date row 0. A true result means the activity consumed the key and kept
        // focus where it was.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertFalse(key(KeyEvent.KEYCODE_DPAD_DOWN));
        // dispatchKeyEvent alone runs no framework focus search, so the unhandled DOWN leaves
        // focus on date 0.
        assertEquals(0, focus().getTag());
        // RIGHT: first channel, then the last program; RIGHT on a program stays
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(R.id.channel_list_item_bg, focus().getId());
        assertEquals(0, focus().getTag());
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP));
        // Entering the program column lands on its last row, 5, not on the first.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(R.id.program_item_bg, focus().getId());
        assertEquals(5, focus().getTag());
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        // LEFT goes back to the item focused last in each column
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT));
        // Each column remembers its last focused row, so LEFT from the programs returns to channel
        // row 0 and then to date row 0.
        assertEquals(R.id.channel_list_item_bg, focus().getId());
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(R.id.date_list_item_bg, focus().getId());
        assertEquals(0, focus().getTag());
        assertTrue(item(R.id.date_list, 6).requestFocus());
        // DOWN on the last date is consumed instead of leaving the list.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN));
        // BACK twice within 2 s finishes; after 2 s the first press is forgotten
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.press_again_to_exits), ShadowToast.getTextOfLatestToast());
        // 2.1 s of looper time passes the 2 s window, so the next BACK counts as a first press
        // again and only the press after it finishes the activity.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void epgFromTheDatabaseWithoutServer() {
        // With the server stopped no channels arrive, so only VodDao can fill the cache.
        server.stop();
        LiveEpg a = new LiveEpg(), b = new LiveEpg(), a2 = new LiveEpg();
        for (LiveEpg epg : Arrays.asList(a, b, a2)) {
            epg.setChannel_id("10001");
            epg.setDate("2024-05-01");
            epg.setMedia_code("m");
        }
        a.setEpg_id("1");
        a.setStart_time("06:00");
        a2.setStart_time("06:00");
        b.setStart_time("07:00");
        a.setEpg_name("Old");
        b.setEpg_id("2");
        a2.setEpg_id("1");
        a2.setEpg_name("New");
        // a and a2 share epg_id 1, so saving a2 later replaces a; that leaves two rows, with "New"
        // at 06:00 ahead of b at 07:00.
        VodDao.getInstance().saveEpgs(Arrays.asList(a, b));
        VodDao.getInstance().saveEpgs(Arrays.asList(a2));
        start();
        Loop.until(() -> cached("10001", "2024-05-01").size() > 0
                && activity.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        List<LiveEpg> epgs = cached("10001", "2024-05-01");
        assertEquals(2, epgs.size());
        assertEquals("New", epgs.get(0).getEpg_name());
        // No channel list appears without the server, even with EPG rows stored.
        assertEquals(0, count(R.id.channel_list));
    }

    @Test
    public void noticesAndMiddlewareCommand() throws Exception {
        server.stop();
        List<Throwable> reported = new ArrayList<>();
        // Installed before start(), so the activity's handler, which passes exceptions on to the
        // previous one, finds this recorder.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> reported.add(throwable));
        start();
        // one dialog shows each text; 203 closes it 5 s later unless a new notice comes first
        NewDTVApp.getInstance().getMainHandler().obtainMessage(200, "Maintenance tonight").sendToTarget();
        shadowOf(getMainLooper()).idle();
        NoticeDialog dialog = (NoticeDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Maintenance tonight", ((TextView) dialog.findViewById(R.id.notice_message)).getText().toString());
        NewDTVApp.getInstance().getMainHandler().sendEmptyMessage(203);
        // Four seconds in, the close set by 203 is still pending. The 202 notice that follows
        // cancels it and reuses the dialog, so two seconds later, six after the 203, the dialog is
        // still open with the new text.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        NewDTVApp.getInstance().getMainHandler().obtainMessage(202, "Back soon").sendToTarget();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        assertEquals("Back soon", ((TextView) dialog.findViewById(R.id.notice_message)).getText().toString());
        NewDTVApp.getInstance().getMainHandler().sendEmptyMessage(203);
        // The second 203 is left alone, so the dialog still shows at 4.9 s and has closed by 5.1
        // s.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(dialog.isShowing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(dialog.isShowing());

        // an uncaught exception on a thread sends command 2
        int before = ukingjnic.getInstance().getCommands().size();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        thread.start();
        // join returns only after the thread has died, and its uncaught handler runs before that,
        // so the counts are final.
        thread.join();
        // getCommands grows by exactly one for the crash, and that entry is 2.
        List<Integer> commands = ukingjnic.getInstance().getCommands();
        assertEquals(before + 1, commands.size());
        assertEquals(2, (int) commands.get(before));
        // and the exception is still reported by the handler that was there before
        assertEquals("crash", reported.get(0).getMessage());
    }
}
