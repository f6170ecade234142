/*
 * Keeps the first channel seen for each channel_id, in insertion order, using the set to test and
 * record an id in a single add call.
 */
package com.dorravik.newvideotwo.helper;

import com.dorravik.newvideotwo.mvp.bean.LiveChannel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects channels in the order added, dropping any whose channel_id it already has.
 */
public class ChannelFilter {
    private final List<LiveChannel> channels = new ArrayList<LiveChannel>();
    private final Set<String> ids = new HashSet<String>();

    public void addChannel(LiveChannel channel) {
        if (ids.add(channel.getChannel_id())) {
            channels.add(channel);
        }
    }

    public List<LiveChannel> getChannels() {
        // Returns the internal list itself, so later addChannel calls show up in it.
        return channels;
    }
}
