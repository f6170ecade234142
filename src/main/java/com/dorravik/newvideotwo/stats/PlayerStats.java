/*
 * Builds a three-row label/value table at construction and keeps the value views so later calls
 * can overwrite them. Timings arrive through the setters in milliseconds. The video size is read
 * from the IjkMediaPlayer each time a player is set or a prepare time arrives, and the none text
 * is shown while no width is known.
 */
package com.dorravik.newvideotwo.stats;

import android.content.Context;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dorravik.wonderfulreplay.R;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Player statistics shown as rows of a table: prepare time, seek time and video size.
 */
public class PlayerStats {
    private Context context;
    private TextView prepareTimeView;
    private TextView seekTimeView;
    private TextView videoSizeView;
    private IjkMediaPlayer mediaPlayer;

    public PlayerStats(Context context, TableLayout table) {
        this.context = context;
        // Clearing first means that a second PlayerStats built on the same table replaces the rows
        // instead of adding three more.
        table.removeAllViews();
        prepareTimeView = addRow(table, R.string.player_stats_prepare_time);
        seekTimeView = addRow(table, R.string.player_stats_seek_time);
        videoSizeView = addRow(table, R.string.player_stats_video_size);
    }

    /**
     * The value view starts with the none text and is returned so the caller keeps it; the label
     * is never touched again.
     */
    private TextView addRow(TableLayout table, int labelId) {
        TableRow row = new TableRow(context);
        TextView label = new TextView(context);
        label.setText(labelId);
        TextView value = new TextView(context);
        value.setText(R.string.player_stats_none);
        row.addView(label);
        row.addView(value);
        table.addView(row);
        return value;
    }

    public void setPrepareTime(long time) {
        prepareTimeView.setText(context.getString(R.string.player_stats_ms, time));
        showVideoSize();
    }

    public void setSeekTime(long time) {
        seekTimeView.setText(context.getString(R.string.player_stats_ms, time));
    }

    public void setMediaPlayer(IjkMediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        showVideoSize();
    }

    private void showVideoSize() {
        // A null player or a width of 0 shows none. Otherwise a size such as 1920 by 1080 fills
        // the two format arguments of player_stats_size.
        if (mediaPlayer != null && mediaPlayer.getVideoWidth() > 0) {
            videoSizeView.setText(context.getString(R.string.player_stats_size,
                    mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight()));
        } else {
            videoSizeView.setText(R.string.player_stats_none);
        }
    }
}
