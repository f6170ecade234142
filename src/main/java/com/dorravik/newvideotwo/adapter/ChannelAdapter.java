/*
 * Adapts a list of LiveChannel to the channel column, choosing the Chinese or English title by the
 * flag given at construction. The list is held by reference, so the caller must call a notify
 * method after changing it.
 */
package com.dorravik.newvideotwo.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorravik.newvideotwo.mvp.bean.LiveChannel;
import com.dorravik.wonderfulreplay.R;

import java.util.List;

/**
 * The channel column: the title, or the English title outside Chinese locales.
 */
public class ChannelAdapter extends BaseItemAdapter<ChannelAdapter.Holder> {
    private final List<LiveChannel> channels;
    /**
     * Fixed at construction; switching language needs a new adapter.
     */
    private final boolean chinese;

    public ChannelAdapter(List<LiveChannel> channels, boolean chinese) {
        this.channels = channels;
        this.chinese = chinese;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflate(parent, R.layout.channel_list_item));
    }

    @Override
    protected void bind(Holder holder, int position) {
        LiveChannel channel = channels.get(position);
        // No fallback: when chinese is false, an empty title_en shows as empty even if a Chinese
        // title exists.
        holder.title.setText(chinese ? channel.getTitle() : channel.getTitle_en());
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.channel_title);
        }
    }
}
