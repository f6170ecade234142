/*
 * EpgLoadTask reads date, channelId, hosts and path, and writes state from its background thread.
 */
package com.dorravik.newvideotwo.task;

import java.util.List;

/**
 * One channel-day for EpgLoadTask. state: 0 pending, 1 loaded, -1 no host answered.
 */
public class ParamInfo {
    public String date;
    public String channelId;
    public int state;
    public List<String> hosts;
    public String path;
}
