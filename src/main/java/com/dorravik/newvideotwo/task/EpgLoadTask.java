/*
 * Works on AsyncTask's background thread through every ParamInfo given to execute, asking its
 * hosts in order. The first parsed reply marks the item loaded, even when it is empty. Non-empty
 * lists are stored through VodDao before they are posted, so the database is written first. If
 * every host fails, state becomes -1 and the next item follows.
 */
package com.dorravik.newvideotwo.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.dorravik.newvideotwo.NewDTVApp;
import com.dorravik.newvideotwo.db.VodDao;
import com.dorravik.newvideotwo.log.LogUtil;
import com.dorravik.newvideotwo.mvp.bean.LiveEpg;
import com.dorravik.newvideotwo.util.HttpJson;
import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the EPG of each channel-day from the first host that answers, saves it and sends it as
 * message 5 to the main screen's handler. Stops between requests once cancelled.
 */
public class EpgLoadTask extends AsyncTask<ArrayList<ParamInfo>, Void, Void> {
    private static final String TAG = EpgLoadTask.class.getSimpleName();

    @Override
    protected Void doInBackground(ArrayList<ParamInfo>... lists) {
        VodDao vodDao = VodDao.getInstance();
        for (ArrayList<ParamInfo> list : lists) {
            for (ParamInfo info : list) {
                if (isCancelled()) {
                    return null;
                }
                ArrayList<LiveEpg> epgs = null;
                // Walks a copy, so a change to info.hosts made elsewhere during the requests
                // doesn't disturb this loop.
                for (String host : new ArrayList<String>(info.hosts)) {
                    epgs = fetch(host, info);
                    // A null from fetch means that host failed, so the next host is tried; a
                    // cancel stops the retries and leaves epgs as it is.
                    if (epgs != null || isCancelled()) {
                        break;
                    }
                }
                if (epgs == null) {
                    info.state = -1;
                    continue;
                }
                info.state = 1;
                if (epgs.isEmpty()) {
                    continue;
                }
                vodDao.saveEpgs(epgs);
                Handler handler = NewDTVApp.getInstance().getMainHandler();
                // Without a handler nothing is posted, but the rows have already been saved.
                if (handler != null && !isCancelled()) {
                    Message message = handler.obtainMessage(5, epgs);
                    handler.sendMessage(message);
                }
            }
        }
        return null;
    }

    private ArrayList<LiveEpg> fetch(String host, ParamInfo info) {
        try {
            // info.path is placed right after the host with no separator, so it must begin with
            // "/"; channel id and date are URL-encoded into the channel_id and date query
            // parameters.
            List<LiveEpg> epgs = HttpJson.get("http://" + host + info.path
                    + "?channel_id=" + URLEncoder.encode(info.channelId, "UTF-8")
                    + "&date=" + URLEncoder.encode(info.date, "UTF-8"), new TypeToken<List<LiveEpg>>() {
            }.getType());
            // A JSON null body becomes an empty list, which still counts as an answer. Any
            // exception, including one from a null channelId or date, returns null, so the caller
            // tries the next host.
            return epgs == null ? new ArrayList<LiveEpg>() : new ArrayList<LiveEpg>(epgs);
        } catch (Exception e) {
            LogUtil.warn(TAG, "epg " + info.channelId + " " + info.date + " from " + host + ": " + e);
            return null;
        }
    }
}
