/*
 * Gson fills data from the reply's top-level array, and it stays null when that key is absent.
 */
package com.dorravik.newvideotwo.mvp.beanResult;

import com.dorravik.newvideotwo.mvp.bean.LiveChannel;

import java.util.List;

/**
 * The content server's channel list: {"data": [channel, ...]}.
 */
public class GetChannelsResult {
    private List<LiveChannel> data;

    public List<LiveChannel> getData() {
        return data;
    }
}
