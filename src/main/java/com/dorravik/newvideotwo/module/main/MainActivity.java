/*
 * Drives a D-pad program guide with three columns: the last seven days, the replay channels, and
 * the programs of the chosen channel and day. Channels arrive through the ChannelCallback methods.
 * Programs are merged into epgCache by a database load on a worker thread and by code 5 messages.
 * Every screen update goes through one main-thread Handler keyed by integer codes. Focus in the
 * date and channel columns sets selectedDate and currentChannelId and sends code 7, which looks up
 * that pair in the cache, drops entries with the zero-filled media code and rebinds the program
 * column. Order matters at startup: setupViews creates the requester, loadInitialData fills the
 * dates before channels arrive, and EPG batches wait until the server host is resolved.
 */
package com.dorravik.newvideotwo.module.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import base.core.app.ui.dialog.NoticeDialog;
import base.core.app.ui.monitor.PlaybackMonitor;

import com.dorravik.newvideotwo.NewDTVApp;
import com.dorravik.newvideotwo.adapter.ChannelAdapter;
import com.dorravik.newvideotwo.adapter.DateAdapter;
import com.dorravik.newvideotwo.adapter.ProgramAdapter;
import com.dorravik.newvideotwo.base.BaseActivity;
import com.dorravik.newvideotwo.db.VodDao;
import com.dorravik.newvideotwo.helper.ChannelFilter;
import com.dorravik.newvideotwo.helper.ScaleUtil;
import com.dorravik.newvideotwo.log.LogUtil;
import com.dorravik.newvideotwo.logic.callback.ChannelCallback;
import com.dorravik.newvideotwo.logic.request.ChannelRequester;
import com.dorravik.newvideotwo.logic.util.DateRangeUtil;
import com.dorravik.newvideotwo.logic.util.IpValidator;
import com.dorravik.newvideotwo.logic.util.TitleConverter;
import com.dorravik.newvideotwo.model.DateItem;
import com.dorravik.newvideotwo.module.play.MoviePlayActivity;
import com.dorravik.newvideotwo.mvp.bean.LiveChannel;
import com.dorravik.newvideotwo.mvp.bean.LiveEpg;
import com.dorravik.newvideotwo.mvp.beanResult.GetChannelsResult;
import com.dorravik.newvideotwo.task.EpgLoadTask;
import com.dorravik.newvideotwo.task.ParamInfo;
import com.dorravik.newvideotwo.view.ScrollLayoutManager;
import com.dorravik.newvideotwo.view.SpaceItemDecoration;
import com.dorravik.wonderfulreplay.R;
import com.uking.ukingmodule.ukingjnic;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Registered as its own ChannelCallback through the ChannelRequester built in setupViews; the
 * View.OnFocusChangeListener implementation only logs.
 */
public class MainActivity extends BaseActivity implements View.OnFocusChangeListener
        , ChannelCallback {
    private static final String TAG = MainActivity.class.getSimpleName();

    @BindView(R.id.date_list)
    RecyclerView dateListRecycler;
    @BindView(R.id.channel_list)
    RecyclerView channelListRecycler;
    @BindView(R.id.program_list)
    RecyclerView programListRecycler;
    @BindView(R.id.channel_name)
    TextView currentChannel;

    @BindView(R.id.channel_list_arrow)
    ImageView mChannelListArrow;
    @BindView(R.id.program_list_arrow)
    ImageView mProgramListArrow;
    @BindView(R.id.pb_playerhold)
    ImageView pb_playerhold;
    @BindView(R.id.loading_layout)
    LinearLayout mLoadingLayout;
    private PlaybackMonitor monitor;

    private VodDao vodDao = VodDao.getInstance();

    private DateAdapter dateAdapter = null;
    private ChannelAdapter channelAdapter = null;
    private ProgramAdapter programAdapter = null;

    private ChannelRequester channelRequester = null;
    /**
     * Key into epgCache for the channel whose programs are shown. It stays null until the first
     * channel list arrives, and the date listeners do nothing while it is null.
     */
    private String currentChannelId = null;

    /**
     * True at start and while a date row holds focus. updateDatesRunnable pulls focus into the
     * date column only when this is set, so a midnight rebuild of the dates does not take focus
     * from the channel or program column.
     */
    private boolean shouldRequestFocus = true;
    private boolean isChineseLocale = true;

    private Date today = null;
    private Date selectedDate = null;
    /**
     * Compared with the newly focused date row so that refocusing the day already chosen does not
     * reload; populateDates resets it to 0 together with selectedDate = today.
     */
    private int selectedDateIndex = 0;
    private List<DateItem> dateItems = new ArrayList<>();
    /**
     * Staged by populateDates and copied into dateItems, the list the adapter holds, by
     * updateDatesRunnable on the main thread.
     */
    private List<DateItem> pendingDateItems = new ArrayList<>();
    /**
     * -1 means no row has been recorded yet; updateDatesRunnable treats it as row 0.
     */
    private int dateFocusIndex = -1;
    /**
     * Starts at 0 because updateChannelsRunnable makes the first channel current, so focusing row
     * 0 does not trigger a reload.
     */
    private int channelFocusIndex = 0;
    /**
     * Sorted, filtered list from onChannelsLoaded and the source of channel ids for every EPG
     * batch. channelItems and programItems are the lists the adapters hold and are refilled in
     * place; programs is the staging list written by codes 6 and 7.
     */
    private List<LiveChannel> channels = null;
    private List<LiveEpg> programs = new ArrayList<LiveEpg>();
    private List<LiveChannel> channelItems = new ArrayList<LiveChannel>();
    private List<LiveEpg> programItems = new ArrayList<LiveEpg>();

    /**
     * Last focused row in each column. onKeyDown uses them to return to the same row when moving
     * left or right; programFocusView is cleared whenever the program column is emptied for a
     * reload.
     */
    private View dateFocusView = null;
    private View channelFocusView = null;
    private View programFocusView = null;

    /**
     * Produces the yyyy-MM-dd keys for the date level of epgCache, so lookups hit only when
     * LiveEpg.getDate() strings use the same format.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Filled in onCreate for a literal IP or by resolveHost on a worker thread, then handed by
     * reference to every ParamInfo. hostResolved is volatile because that thread sets it and the
     * handler polls it on the main thread.
     */
    private List<String> serverIps = new ArrayList<String>();
    private volatile boolean hostResolved = false;

    /**
     * Maps channel id to date string to programs. loadEpgFromDb fills it on a worker thread and
     * code 5 on the main thread, so every access locks on the map itself.
     */
    public Map<String, Map<String, List<LiveEpg>>> epgCache = new HashMap<String, Map<String, List<LiveEpg>>>();

    /**
     * Set by the first BACK press and cleared by code 1 two seconds later; a second BACK while it
     * is set finishes the activity.
     */
    private boolean backPressed = false;

    private NoticeDialog noticeDialog = null;

    /**
     * Posted after onChannelsLoaded. It starts the EPG schedule, rebinds the channel column with a
     * new adapter, makes the first channel current and asks code 7 for its programs on the
     * selected date. The arrow shows only for more than 8 channels: 9 show it, 8 hide it.
     */
    private Runnable updateChannelsRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != channels && channels.size() > 0) {
                scheduleEpgTask();
                channelItems.clear();
                channelItems.addAll(channels);
                channelAdapter = new ChannelAdapter(channelItems, isChineseLocale);
                channelAdapter.setOnItemFocusChangeListener(channelFocusListener);
                channelListRecycler.setAdapter(channelAdapter);
                currentChannelId = channelItems.get(0).getChannel_id();
                currentChannel.setText(channelItems.get(0).getTitle());

                if (channels.size() > 8) {
                    mChannelListArrow.setVisibility(View.VISIBLE);
                } else {
                    mChannelListArrow.setVisibility(View.GONE);
                }

                if (selectedDate != null && currentChannelId != null) {
                    String selDate = dateFormat.format(selectedDate);
                    LogUtil.debug(TAG, "selDate=" + selDate);

                    Message message = handler.obtainMessage();
                    message.what = 7;
                    message.obj = selDate;
                    handler.sendMessage(message);
                }
            }
        }
    };

    /**
     * Rebinds the program column from the staging list and scrolls to its last row. An empty
     * staging list leaves the column as it was, so a day whose programs are all filtered out stays
     * as the listeners left it.
     */
    private Runnable updateProgramsRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != programs && programs.size() > 0) {
                programItems.clear();
                programItems.addAll(programs);
                programAdapter = new ProgramAdapter(programItems, isChineseLocale);
                programAdapter.setOnItemClickListener(programClickListener);
                programAdapter.setOnItemFocusChangeListener(programFocusListener);
                programListRecycler.setAdapter(programAdapter);

                if (programItems.size() > 8) {
                    mProgramListArrow.setVisibility(View.VISIBLE);
                } else {
                    mProgramListArrow.setVisibility(View.GONE);
                }

                //定位显示最后一个回看项
                int index = lastProgramIndex();
                // lastProgramIndex is size - 1, so for a non-empty list the index is already in
                // range and the guard only clamps it. With 12 programs the column scrolls to
                // position 11.
                if (index < 0 || index >= programItems.size()) {
                    index = programItems.size() - 1;

                }
                programListRecycler.scrollToPosition(index);
            }
        }
    };

    private Runnable updateDatesRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != pendingDateItems && pendingDateItems.size() > 0) {
                dateItems.clear();
                dateItems.addAll(pendingDateItems);
                dateAdapter = new DateAdapter(dateItems);
                dateAdapter.setOnItemClickListener(dateClickListener);
                dateAdapter.setOnItemFocusChangeListener(dateFocusListener);
                dateListRecycler.setAdapter(dateAdapter);

                // setAdapter does not bind rows at once, so the row at dateFocusIndex may have no
                // view holder yet. The request is retried after 500 ms and once more after another
                // 500 ms, then dropped.
                if (shouldRequestFocus) {

                    if (dateFocusIndex == -1) {
                        dateFocusIndex = 0;
                    }

                    RecyclerView.ViewHolder holder = dateListRecycler.findViewHolderForAdapterPosition(dateFocusIndex);
                    if (null != holder) {
                        holder.itemView.requestFocus();
                    } else {
                        dateListRecycler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RecyclerView.ViewHolder holder = dateListRecycler.findViewHolderForAdapterPosition(dateFocusIndex);
                                if (null != holder) {
                                    holder.itemView.requestFocus();
                                } else {
                                    dateListRecycler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            RecyclerView.ViewHolder holder = dateListRecycler.findViewHolderForAdapterPosition(dateFocusIndex);
                                            if (null != holder) {
                                                holder.itemView.requestFocus();
                                            }
                                        }
                                    }, 500);
                                }
                            }
                        }, 500);
                    }
                }

            }
        }
    };

    /**
     * Posted by setToday for the next local midnight. refreshToday rebuilds the seven days and
     * posts the following rollover.
     */
    private Runnable dateRolloverRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.debug(TAG, "UPDATE_DATE");
            refreshToday();
        }
    };

    /**
     * Queued by code 203 with a 5 s delay and cancelled by codes 200–202, so a new notice within
     * those 5 s keeps the dialog open.
     */
    private Runnable dismissNoticeRunnable = new Runnable() {
        @Override
        public void run() {
            if (noticeDialog != null) {
                noticeDialog.close();
                noticeDialog = null;
            }
        }
    };

    /**
     * The single main-thread dispatcher. onCreate also hands it to NewDTVApp, so codes such as 5
     * and 200–203 can arrive from outside this class. Returning true marks every code, known or
     * not, as handled.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                // Code 1 ends the two-second window for the double-BACK exit.
                case 1:
                    backPressed = false;
                    break;
                case 4:
                    // Code 4 polls for EPG data. While the host is unresolved it only re-arms
                    // itself after 5000 ms; once the host is resolved it starts a batch and
                    // re-arms after 15 minutes (900000 ms).
                    int interval = 5000;
                    if (hostResolved) {
                        startEpgTask();
                        interval = 15 * 60000;
                    }

                    //每隔15分钟询问一下epg
                    handler.removeCallbacksAndMessages(4);
                    handler.sendEmptyMessageDelayed(4, interval);
                    break;

                case 5:
                    // Code 5 merges a list of programs into epgCache. Every entry is filed under
                    // the channel id of the first entry, so one message must hold a single
                    // channel.
                    List<LiveEpg> newEpgs = (ArrayList<LiveEpg>) message.obj;
                    if (newEpgs != null && newEpgs.size() > 0) {
                        boolean refreshDisplay = false;
                        String todayStr = dateFormat.format(new Date());
                        String chnId = newEpgs.get(0).getChannel_id();
                        synchronized (epgCache) {
                            if (epgCache.get(chnId) == null) {
                                epgCache.put(chnId, new HashMap<String, List<LiveEpg>>());
                            }
                            Map<String, List<LiveEpg>> chnEpgMap = epgCache.get(chnId);

                            for (int i = 0, size = newEpgs.size(); i < size; i++) {
                                String chnEpgDate = newEpgs.get(i).getDate();
                                if (chnEpgMap.get(chnEpgDate) == null) {
                                    chnEpgMap.put(chnEpgDate, new ArrayList<LiveEpg>());

                                }

                                //去重
                                List<LiveEpg> chnEpgs = chnEpgMap.get(chnEpgDate);
                                // An entry whose epg_id is already cached updates that object in
                                // place instead of being added. The date is always copied;
                                // description and subtitle only when non-empty; media code only
                                // when it is not the zero-filled constant; channel number only
                                // when it differs from the channel id. Unknown ids are appended.
                                boolean exist = false;
                                for (int j = 0, jSize = chnEpgs.size(); j < jSize; j++) {
                                    LiveEpg dbEpg = chnEpgs.get(j);
                                    LiveEpg newEpg = newEpgs.get(i);
                                    if (dbEpg.getEpg_id().equals(newEpg.getEpg_id())) {
                                        exist = true;
                                        dbEpg.setDate(newEpg.getDate());
                                        if (newEpg.getEpg_description() != null
                                                && !newEpg.getEpg_description().isEmpty()) {
                                            dbEpg.setEpg_description(newEpg.getEpg_description());
                                        }
                                        if (newEpg.getEpg_subtitle() != null
                                                && !newEpg.getEpg_subtitle().isEmpty()) {
                                            dbEpg.setEpg_subtitle(newEpg.getEpg_subtitle());
                                        }
                                        if (newEpg.getMedia_code() != null
                                                && !newEpg.getMedia_code().equals("00000000-0000-0000-0000-000000000000")) {
                                            dbEpg.setMedia_code(newEpg.getMedia_code());
                                        }

                                        if (!newEpg.getChannel_number().equals(newEpg.getChannel_id())) {
                                            dbEpg.setChannel_number(newEpg.getChannel_number());
                                        }
                                        break;
                                    }
                                }

                                if (!exist) {
                                    chnEpgMap.get(chnEpgDate).add(newEpgs.get(i));
                                }

                                // A redraw is wanted only for today's programs of the channel
                                // being shown.
                                if (chnEpgDate.equals(todayStr)
                                        && chnId.equals(currentChannelId)) {
                                    refreshDisplay = true;
                                }
                            }
                        }

                        // Code 6 is sent only while the program column has no adapter, before
                        // anything has been shown. Later merges appear on the next date or channel
                        // change.
                        if (refreshDisplay && programListRecycler.getAdapter() == null) {
                            Message refreshMsg = handler.obtainMessage();
                            refreshMsg.what = 6;
                            handler.sendMessage(refreshMsg);
                        }
                    }
                    break;

                case 6:
                    // Code 6 does the same lookup and filter as code 7, but always for today's
                    // date rather than the selected one.
                    synchronized (epgCache) {
                        if (epgCache.get(currentChannelId) != null
                                && epgCache.get(currentChannelId).get(dateFormat.format(new Date())) != null
                                && epgCache.get(currentChannelId).get(dateFormat.format(new Date())).size() > 0) {
                            List<LiveEpg> currentEpgs = epgCache.get(currentChannelId).get(dateFormat.format(new Date()));
                            List<LiveEpg> validProgs = filterValidPrograms(currentEpgs);
                            programs.clear();
                            programs.addAll(validProgs);

                            handler.post(updateProgramsRunnable);
                        }
                    }
                    break;

                // obj may be null (see loadEpgFromDb), which means the selected date. The loading
                // view is hidden whether or not any programs were found.
                case 7:
                    // A null obj is formatted from selectedDate, so selectedDate must already be
                    // set. populateDates sets it before loadEpgFromDb starts.
                    String epgDate = message.obj != null ? (String) message.obj : dateFormat.format(selectedDate);
                    synchronized (epgCache) {
                        if (epgCache.get(currentChannelId) != null
                                && epgCache.get(currentChannelId).get(epgDate) != null
                                && epgCache.get(currentChannelId).get(epgDate).size() > 0) {
                            List<LiveEpg> currentEpgs = epgCache.get(currentChannelId).get(epgDate);
                            List<LiveEpg> validProgs = filterValidPrograms(currentEpgs);
                            programs.clear();
                            programs.addAll(validProgs);

                            handler.post(updateProgramsRunnable);
                        }
                    }
                    hideLoading();
                    break;

                // Code 8 is the 500 ms retry from scheduleEpgTask while the host is still being
                // resolved.
                case 8:
                    scheduleEpgTask();
                    break;

                case 200:
                case 201:
                case 202:
                    // Codes 200–202 show obj as a notice, reusing one dialog and cancelling any
                    // pending dismissal; a null obj only cancels the dismissal.
                    handler.removeCallbacks(dismissNoticeRunnable);
                    String msg = (String) message.obj;
                    LogUtil.debug(TAG, ">>>>>>>>>>>>>>>>>msg=" + msg);
                    if (msg != null) {
                        if (noticeDialog == null) {
                            noticeDialog = new NoticeDialog(MainActivity.this, msg);
                        }
                        noticeDialog.showMessage(msg);
                    }
                    break;

                case 203:
                    // Code 203 closes the notice 5000 ms later unless another 200–202 arrives
                    // first.
                    handler.postDelayed(dismissNoticeRunnable, 5000L);
                    break;
            }

            return true;
        }
    });

    /**
     * View tags hold the adapter position as an Integer. Focusing a day other than
     * selectedDateIndex clears the program column, shows the loading view and sends code 7 for
     * that day; refocusing the same day only records the focus. Losing focus clears
     * shouldRequestFocus.
     */
    private View.OnFocusChangeListener dateFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                int position = (int) v.getTag();
                // Before the first channel arrives the day is not switched, and selectedDateIndex
                // keeps its value.
                if (position < dateItems.size() && currentChannelId != null) {
                    if (selectedDateIndex != position) {
                        programItems.clear();
                        if (programAdapter != null) {
                            programAdapter.notifyDataSetChanged();
                        }
                        showLoading();
                        programFocusView = null;
                        selectedDate = dateItems.get(position).getDate();
                        String selDate = dateFormat.format(selectedDate);
                        LogUtil.debug(TAG, "selDate=" + selDate);

                        Message message = handler.obtainMessage();
                        message.what = 7;
                        message.obj = selDate;
                        handler.sendMessage(message);

                        selectedDateIndex = position;
                    }
                }

                dateFocusView = v;
                shouldRequestFocus = true;
                dateFocusIndex = position;
            } else {
                shouldRequestFocus = false;
            }
        }
    };

    /**
     * Unlike focus, a click reloads even the day already selected, but only after some channel row
     * has had focus. It leaves selectedDateIndex unchanged.
     */
    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (int) view.getTag();
            if (position < dateItems.size()
                    && channelFocusView != null && currentChannelId != null) {
                showLoading();
                selectedDate = dateItems.get(position).getDate();
                String selDate = dateFormat.format(selectedDate);
                LogUtil.debug(TAG, "selDate=" + selDate);

                programItems.clear();
                programFocusView = null;
                if (programAdapter != null) {
                    programAdapter.notifyDataSetChanged();
                }
                Message message = handler.obtainMessage();
                message.what = 7;
                message.obj = selDate;
                handler.sendMessage(message);
            }
        }
    };

    private View.OnFocusChangeListener programFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Remembered so that onKeyDown and onActivityResult can return focus to this
                // program row.
                programFocusView = v;
            }
        }
    };

    private View.OnClickListener programClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Passes the whole visible program list and the clicked position to the player under
            // request code 1. onActivityResult reads the returned result code as a position to
            // refocus.
            int position = (int) view.getTag();
            if (position < programItems.size()) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, MoviePlayActivity.class);
                intent.putExtra("videoinfo", (Serializable) programItems);
                intent.putExtra("sets", position);
                startActivityForResult(intent, 1);
            }
        }
    };

    private View.OnFocusChangeListener channelFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Moving to another channel row clears the program column, makes that channel current
            // and sends code 7 for selectedDate, which must be non-null here. channelFocusView is
            // recorded on every focus so that LEFT from programs and RIGHT from dates return to
            // it.
            if (hasFocus) {
                int position = (int) v.getTag();
                if (channelFocusIndex != position && position < channelItems.size()) {
                    currentChannel.setText(channelItems.get(position).getTitle());
                    showLoading();
                    programItems.clear();
                    programFocusView = null;
                    if (programAdapter != null) {
                        programAdapter.notifyDataSetChanged();
                    }
                    currentChannelId = channelItems.get(position).getChannel_id();

                    String selDate = dateFormat.format(selectedDate);
                    LogUtil.debug(TAG, "onFocusChange selDate=" + selDate);

                    Message message = handler.obtainMessage();
                    message.what = 7;
                    message.obj = selDate;
                    handler.sendMessage(message);
                    channelFocusIndex = position;
                }

                channelFocusView = v;
            }
        }
    };

    /**
     * Batches started by startEpgTask; each new start cancels all earlier ones and clears the
     * list, so only the newest is left uncancelled.
     */
    private List<AsyncTask> epgTasks = new ArrayList<AsyncTask>();


    /**
     * Does nothing when the layout is missing or already hidden, so onRequestFailed,
     * onChannelsLoaded and code 7 can all call it.
     */
    private void hideLoading() {
         /*
        隐藏正在加载界面
         */
        if (null != mLoadingLayout && mLoadingLayout.getVisibility() == View.VISIBLE) {
            mLoadingLayout.clearAnimation();
            mLoadingLayout.setVisibility(View.GONE);
            LogUtil.debug(TAG, "hide load");
        }
    }

    /**
     * Order matters here. refreshToday sets selectedDate before channels can arrive, and channels
     * gets an empty list before the request. The database load then runs on its own thread, so its
     * code 7 may come before or after the channel list.
     */
    private void loadInitialData() {
        //加载默认频道列表及默认节目单
        showLoading();
        refreshToday();
        channels = new ArrayList<LiveChannel>();
        channelRequester.requestChannels(false);
        loadEpgFromDb();
    }

    /**
     * Builds seven entries, today first and then each earlier day, each offset by a multiple of
     * 86400000 ms. Day 3, for example, is today minus 259200000 ms. The first label is the Today
     * string and the others are weekdays from pattern E in Locale.CHINA, each with an M-d date. It
     * also resets focus and selection to today.
     */
    private void populateDates() {
        DateFormat dateFormatWeekdays;
        DateFormat dateFormatDates;
        dateFocusIndex = 0;
        selectedDateIndex = 0;
        if (today == null) {
            today = new Date();
        }
        selectedDate = today;

        pendingDateItems.clear();
        dateFormatWeekdays = new SimpleDateFormat("E", Locale.CHINA);
        dateFormatDates = new SimpleDateFormat("M-d", Locale.CHINA);
        pendingDateItems.add(new DateItem(
                new Date(today.getTime()),
                getString(R.string.Today),
                dateFormatDates.format(today.getTime() + 0 * 86400000L)));
        pendingDateItems.add(new DateItem(
                new Date(today.getTime() - 1 * 86400000L),
                dateFormatWeekdays.format(today.getTime() - 1 * 86400000L),
                dateFormatDates.format(today.getTime() - 1 * 86400000L)));
        pendingDateItems.add(new DateItem(
                new Date(today.getTime() - 2 * 86400000L),
                dateFormatWeekdays.format(today.getTime() - 2 * 86400000L),
                dateFormatDates.format(today.getTime() - 2 * 86400000L)));
        pendingDateItems.add(new DateItem(
                new Date(today.getTime() - 3 * 86400000L),
                dateFormatWeekdays.format(today.getTime() - 3 * 86400000L),
                dateFormatDates.format(today.getTime() - 3 * 86400000L)));
        pendingDateItems.add(new DateItem(
                new Date(today.getTime() - 4 * 86400000L),
                dateFormatWeekdays.format(today.getTime() - 4 * 86400000L),
                dateFormatDates.format(today.getTime() - 4 * 86400000L)));
        pendingDateItems.add(new DateItem(
                new Date(today.getTime() - 5 * 86400000L),
                dateFormatWeekdays.format(today.getTime() - 5 * 86400000L),
                dateFormatDates.format(today.getTime() - 5 * 86400000L)));
        pendingDateItems.add(new DateItem(
                new Date(today.getTime() - 6 * 86400000L),
                dateFormatWeekdays.format(today.getTime() - 6 * 86400000L),
                dateFormatDates.format(today.getTime() - 6 * 86400000L)));
        // Only staged so far; the posted runnable copies the list into the adapter's list on the
        // main thread.
        handler.post(updateDatesRunnable);
    }

    /**
     * Reads every stored program on a worker thread and groups them by channel id and then date in
     * epgCache, without the epg_id de-duplication used by code 5. A null result returns without
     * sending code 7, and any exception is printed and dropped.
     */
    private void loadEpgFromDb() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<LiveEpg> dbEpgs = vodDao.queryAllEpgs();
                    if (dbEpgs == null) {
                        return;
                    }
                    int size = dbEpgs.size();
                    LiveEpg epg;
                    synchronized (epgCache) {
                        for (int i = 0; i < size; i++) {
                            epg = dbEpgs.get(i);
                            if (epgCache.get(epg.getChannel_id()) == null) {
                                epgCache.put(epg.getChannel_id(), new HashMap<String, List<LiveEpg>>());
                            }
                            Map<String, List<LiveEpg>> chnEpgMap = epgCache.get(epg.getChannel_id());
                            if (chnEpgMap.get(epg.getDate()) == null) {
                                chnEpgMap.put(epg.getDate(), new ArrayList<LiveEpg>());
                            }
                            chnEpgMap.get(epg.getDate()).add(epg);
                        }
                        LogUtil.debug(TAG, "epg load done.now:" + System.currentTimeMillis());
                        // Sent with no date in obj, so case 7 shows the selected date.
                        Message loadEpgDoneMsg = handler.obtainMessage();
                        loadEpgDoneMsg.what = 7;
                        handler.sendMessage(loadEpgDoneMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Keeps entries whose media code is not the zero-filled constant and returns them in a new
     * list, so the cached list itself stays unchanged.
     */
    private List<LiveEpg> filterValidPrograms(List<LiveEpg> epgs) {
        List<LiveEpg> programs = new ArrayList<LiveEpg>();
        for (LiveEpg epg : epgs) {
            if (!epg.getMedia_code().equals("00000000-0000-0000-0000-000000000000")) {
                programs.add(epg);
            }
        }
        return programs;
    }

    private void showLoading() {
        if (null != mLoadingLayout && mLoadingLayout.getVisibility() != View.VISIBLE) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            LogUtil.debug(TAG, "show load");
        }
    }

    /**
     * Runs on a worker thread because a DNS lookup may block. Anything after the first colon is
     * cut off, so host:8080 looks up host, and only 4-byte (IPv4) addresses are kept. When the
     * name does not resolve, the bare name itself becomes the only entry. hostResolved is set
     * afterwards so that the EPG polling can begin.
     */
    private void resolveHost(String server_ip) {
        String destUrl = server_ip;
        try {
            LogUtil.debug(TAG, "使用InetAddress类的方法获取网站" + server_ip + "的IP地址,now:" + System.currentTimeMillis());
            if (!TextUtils.isEmpty(server_ip)
                    && server_ip.contains(":")) {
                destUrl = server_ip.split(":")[0];
            }
            InetAddress[] address = InetAddress.getAllByName(destUrl);
            for (int i = 0; i < address.length; i++) {
                LogUtil.debug(TAG, "第" + (i + 1) + "个ip：" + address[i].getHostAddress());
                if (null != address[i].getHostAddress() && address[i].getAddress().length == 4) {
                    serverIps.add(address[i].getHostAddress());
                }
            }
            LogUtil.debug(TAG, "总共ip个数：" + address.length + " now:" + System.currentTimeMillis());
        } catch (UnknownHostException e) {
            LogUtil.debug(TAG, "获取" + destUrl + "的IP地址失败！没有对应的IP！");
            serverIps.add(destUrl);
        }

        hostResolved = true;
    }

    /**
     * When the host is known it starts a batch now and arms code 4 for 15 minutes later. Otherwise
     * it re-checks through code 8 every 500 ms. It is called from updateChannelsRunnable each time
     * a channel list is shown.
     */
    private void scheduleEpgTask() {
        if (hostResolved) {
            startEpgTask();
            handler.sendEmptyMessageDelayed(4, 15 * 60000);
        } else {
            handler.removeCallbacksAndMessages(8);
            handler.sendEmptyMessageDelayed(8, 500);
        }
    }

    /**
     * Always the last index of the program column, or -1 for an empty one; callers clamp it.
     */
    private int lastProgramIndex() {
        return programItems.size() - 1;
    }

    /**
     * Cancels earlier batches, then queues one ParamInfo per date and channel, dates in the outer
     * loop, over the range DateRangeUtil returns from seven days ago to tomorrow. With 9 dates and
     * 20 channels that is 180 entries. All share serverIps and the path /cache/tvod/epg and go as
     * one list to a single EpgLoadTask on the shared thread pool.
     */
    private void startEpgTask() {
        LogUtil.debug(TAG, "getTvodEpgTask now:" + System.currentTimeMillis());
        if (epgTasks.size() > 0) {
            for (int i = 0; i < epgTasks.size(); i++) {
                epgTasks.get(i).cancel(true);
            }
            epgTasks.clear();
        }

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -7);
        Date beginDate = cal.getTime();
        Calendar cal1 = Calendar.getInstance();
        cal1.add(Calendar.DATE, 1);
        Date endDate = cal1.getTime();

        List<String> dateRange = DateRangeUtil.getDateRange(beginDate, endDate);
        int dateLength = dateRange.size();
        // channels must be non-null here; loadInitialData gives it an empty list before any
        // request is made.
        int chnLength = channels.size();
        LogUtil.info(TAG, "开始加载EPG：" + System.currentTimeMillis());
        ArrayList<ParamInfo> params = new ArrayList<ParamInfo>();
        for (int i = 0; i < dateLength; i++) {
            for (int j = 0; j < chnLength; j++) {
                ParamInfo paramInfo = new ParamInfo();
                paramInfo.date = dateRange.get(i);
                paramInfo.channelId = channels.get(j).getChannel_id();
                paramInfo.state = 0;
                paramInfo.hosts = serverIps;
                paramInfo.path = "/cache/tvod/epg";
                params.add(paramInfo);
            }
        }
        AsyncTask task = new EpgLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{params});
        epgTasks.add(task);
    }

    /**
     * Sizes each column from fixed design values through ScaleUtil, gives all three lists vertical
     * ScrollLayoutManagers and starts the rotating loading image. It also creates the
     * ChannelRequester that loadInitialData needs, so it must run first.
     */
    public void setupViews() {
        dateListRecycler.setLayoutManager(new ScrollLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        LinearLayout.LayoutParams parameterDate = (LinearLayout.LayoutParams) dateListRecycler.getLayoutParams();
        parameterDate.width = (int) ScaleUtil.scaleWidth(160);
        parameterDate.height = (int) ScaleUtil.scaleHeight(793);

        dateListRecycler.setLayoutParams(parameterDate);

        dateListRecycler.addItemDecoration(new SpaceItemDecoration(15));

        LinearLayout.LayoutParams parameterChannel = (LinearLayout.LayoutParams) channelListRecycler.getLayoutParams();
        parameterChannel.width = (int) ScaleUtil.scaleWidth(480);
        parameterChannel.height = (int) ScaleUtil.scaleHeight(692);
        channelListRecycler.setLayoutParams(parameterChannel);

        channelListRecycler.setLayoutManager(new ScrollLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        channelListRecycler.setPadding(0, (int) ScaleUtil.scaleHeight(2), 0, (int) ScaleUtil.scaleHeight(2));

        LinearLayout.LayoutParams parameterProgram = (LinearLayout.LayoutParams) programListRecycler.getLayoutParams();
        parameterProgram.width = (int) ScaleUtil.scaleWidth(854);
        parameterProgram.height = (int) ScaleUtil.scaleHeight(692);
        programListRecycler.setLayoutParams(parameterProgram);

        programListRecycler.setLayoutManager(new ScrollLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        programListRecycler.setPadding(0, (int) ScaleUtil.scaleHeight(2), 0, (int) ScaleUtil.scaleHeight(2));
        //loading动画
        pb_playerhold.setImageResource(R.drawable.main_loading);
        Animation switchAnima = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        pb_playerhold.startAnimation(switchAnima);
        channelRequester = new ChannelRequester(this);
    }

    /**
     * Re-schedules the rollover each call, so only one is ever pending. The delay runs to the next
     * local midnight: the time zone's current offset is added before taking ms % 86400000. At 01:00
     * local time, for example, that is 3600000 and the delay is 82800000 ms (23 h).
     */
    public void setToday(Date date) {
        today = date;
        // populateDates also makes the new today the selected date and rebuilds the date column.
        populateDates();
        // add 86400000 for one day ; minus now ms to make it to 0:00:00
        long ms = new Date().getTime();
        ms += TimeZone.getDefault().getOffset(ms);
        handler.removeCallbacks(dateRolloverRunnable);
        handler.postDelayed(dateRolloverRunnable, 86400000L - ms % 86400000L);
    }

    public void refreshToday() {
        setToday(new Date());
    }

    @Override
    public void onRequestFailed(String list, int what) {
        hideLoading();
    }

    @Override
    public void onChannelsLoaded(GetChannelsResult result, int what) {
        if (result != null) {
            if (null != result.getData() && result.getData().size() > 0) {
                //频道排序  sequence  从小到大
                List<LiveChannel> tempChannels = result.getData();
                Collections.sort(tempChannels, new Comparator<LiveChannel>() {
                    @Override
                    public int compare(LiveChannel a, LiveChannel b) {
                        if (a.getSequence() > b.getSequence())
                            return 1;
                        else if (a.getSequence() == b.getSequence())
                            return 0;
                        else
                            return -1;
                    }
                });

                if (channels != null)
                    channels.clear();

                ChannelFilter filter = new ChannelFilter();
                for (int i = 0; i < tempChannels.size(); i++) {
                    LiveChannel channel = tempChannels.get(i);
                    String channel_id = channel.getChannel_id();
                    if ((channel.getLive_tvod() == 1 || channel.getLive_tvod() == 3)
                            && !channel_id.equals("20121")
                            && !channel_id.equals("20197")
                            && !channel_id.equals("20063")
                            && !channel_id.equals("20124")
                            && !channel_id.equals("13026")
                            && !channel_id.equals("13023")
                            && !channel_id.equals("13022")
                            && !channel_id.equals("13021")
                            && !channel_id.equals("13006")
                            && !channel_id.equals("20122")
                            && !channel_id.equals("20125")
                            && !channel_id.equals("20123")
                            && !channel_id.equals("20131")
                            && !channel_id.equals("20130")
                            && !channel_id.equals("20067")
                            && !channel_id.equals("20083")
                            && !channel_id.equals("20144")
                            && !channel_id.equals("30023")
                            && !channel_id.equals("30025")
                            && !channel_id.equals("30031")
                            ) {
                        channel.setTitle(TitleConverter.convertTitle(channel.getTitle()));
                        // channel and tempChannels.get(i) are the same object, so title_en is
                        // derived from the title already converted on the previous line.
                        channel.setTitle_en(TitleConverter.convertTitleEn(tempChannels.get(i).getTitle()));
                        filter.addChannel(channel);
                    }
                }
                channels = filter.getChannels();
                tempChannels.clear();
                handler.post(updateChannelsRunnable);
            }
        }

        hideLoading();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.debug(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        switch (requestCode) {
            case 1:
                if (programItems != null && (resultCode >= 0 && resultCode < programItems.size())) {
                    RecyclerView.ViewHolder holder = programListRecycler.findViewHolderForAdapterPosition(resultCode);
                    if (null != holder) {
                        holder.itemView.requestFocus();
                    } else {
                        if (resultCode >= programItems.size()) {
                            resultCode = programItems.size() - 1;
                            holder = programListRecycler.findViewHolderForAdapterPosition(resultCode);
                            if (null != holder) {
                                holder.itemView.requestFocus();
                            }
                        } else {
                            if (programFocusView != null) {
                                programFocusView.requestFocus();
                            }
                        }
                    }

                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);
        ButterKnife.bind(this);
        NewDTVApp.getInstance().setMainHandler(handler);

        //获取当前的语言
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage() + "-" + locale.getCountry();
        LogUtil.verbose(TAG, "onCreate lang=" + language);
        // Only these three tags set the flag; zh-SG or en-US, for example, set it to false.
        if (language.equals("zh-CN")
                || language.equals("zh-HK")
                || language.equals("zh-TW")) {
            isChineseLocale = true;
        } else {
            isChineseLocale = false;
        }

        // Replaces the default handler for every thread in the process with one that sends command
        // 2 and then hands the exception on to the previous handler, which reports it.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                ukingjnic.getInstance().sendCommand(2);
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            }
        });

        final String server_ip = NewDTVApp.getServerAddress();
        NewDTVApp.getInstance().setServerAddress(server_ip);
        // A literal IP needs no lookup, so polling can start as soon as channels arrive. A host
        // name is resolved off the main thread, where Android forbids network access.
        if (IpValidator.isIpAddress(server_ip)) {
            serverIps.add(server_ip);
            hostResolved = true;
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    resolveHost(server_ip);
                }
            }).start();
        }

        setupViews();
        loadInitialData();
        ukingjnic.getInstance();
        ukingjnic.postEventFromNative(null, 1, "");
    }

    @Override
    protected void onDestroy() {
        // A null token clears every pending message and runnable, including the midnight rollover
        // and the EPG polling; the process then exits after super.onDestroy.
        handler.removeCallbacksAndMessages(null);
        ukingjnic.getInstance().sendCommand(2);
        if (monitor != null) {
            throw null;
        }
        if (noticeDialog != null) {
            noticeDialog.close();
            noticeDialog = null;
        }

        super.onDestroy();
        System.exit(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        LogUtil.verbose(TAG, "onFocusChange hasFocus=" + hasFocus + " v=" + v);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        View focus = getCurrentFocus();
        // Without a focused view only BACK is handled, so the screen can still be left.
        if (focus == null && keyCode != KeyEvent.KEYCODE_BACK) {
            return true;
        }

        // Every key, BACK included, is swallowed while the program list scrolls or animates, so
        // focus cannot jump to rows that are still moving.
        if (programListRecycler.isAnimating() || programListRecycler.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (focus.getId() == R.id.date_list_item_bg) {
                    if ((int) focus.getTag() == 0) {
                        return true;
                    }
                } else if (focus.getId() == R.id.channel_list_item_bg) {
                    if ((int) focus.getTag() == 0) {
                        return true;
                    }
                } else if (focus.getId() == R.id.program_item_bg) {
                    if ((int) focus.getTag() == 0) {
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (focus.getId() == R.id.date_list_item_bg) {
                    // With seven days the last date row is tag 6.
                    if ((int) focus.getTag() == dateItems.size() - 1) {
                        return true;
                    }
                } else if (focus.getId() == R.id.channel_list_item_bg) {
                    if ((int) focus.getTag() == channelItems.size() - 1) {
                        return true;
                    }
                } else if (focus.getId() == R.id.program_item_bg) {
                    if ((int) focus.getTag() == programItems.size() - 1) {
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (focus.getId() == R.id.date_list_item_bg) {
                    return true;

                } else if (focus.getId() == R.id.channel_list_item_bg) {
                    if (dateFocusView != null) {
                        dateFocusView.setBackgroundResource(R.drawable.date_item_selector);
                        dateFocusView.requestFocus();
                        return true;
                    }
                } else if (focus.getId() == R.id.program_item_bg) {
                    if (channelFocusView != null) {
                        channelFocusView.setBackgroundResource(R.drawable.channel_item_selector);
                        channelFocusView.requestFocus();
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (focus.getId() == R.id.date_list_item_bg) {
                    if (channelFocusView != null) {
                        channelFocusView.requestFocus();
                        return true;
                    } else {
                        // If no channel has been focused yet, the first channel row is tried, and
                        // the key falls through when that row is not bound.
                        RecyclerView.ViewHolder holder = channelListRecycler.findViewHolderForAdapterPosition(0);
                        if (null != holder) {
                            holder.itemView.requestFocus();
                            return true;
                        }
                    }

                } else if (focus.getId() == R.id.channel_list_item_bg) {
                    if (programFocusView != null) {
                        programFocusView.requestFocus();
                        return true;
                    } else {
                        //定位显示最后一个回看项
                        int index = lastProgramIndex();
                        if (index < 0 || index >= programItems.size()) {
                            index = programItems.size() - 1;
                        }
                        programListRecycler.scrollToPosition(index);
                        // scrollToPosition does not lay out at once, so the holder can still be
                        // null here; the key then falls through to the default handling.
                        RecyclerView.ViewHolder holder = programListRecycler.findViewHolderForAdapterPosition(index);
                        if (null != holder) {
                            holder.itemView.requestFocus();
                            return true;
                        }
                    }
                } else if (focus.getId() == R.id.program_item_bg) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                // Two BACK presses within 2000 ms finish the activity. The first shows a toast and
                // schedules code 1 to clear backPressed.
                if (backPressed) {
                    finish();
                } else {
                    backPressed = true;
                    Toast.makeText(getApplicationContext(), getString(R.string.press_again_to_exits), Toast.LENGTH_LONG).show();
                    handler.sendEmptyMessageDelayed(1, 2000);
                }
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
