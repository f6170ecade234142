/*
 * Holds one channel of GetChannelsResult's data list. When Gson fills it, each field takes the
 * JSON key of the same name, so renaming a field leaves it empty.
 */
package com.dorravik.newvideotwo.mvp.bean;

import java.io.Serializable;

/**
 * A channel of the content server's list.
 */
public class LiveChannel implements Serializable {
    private String channel_id;
    private String title;
    private String title_en;
    /**
     * MainActivity orders its channel list by this value, as MainActivityTest expects.
     */
    private int sequence;
    private int live_tvod;

    public String getChannel_id() {
        return channel_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle_en() {
        return title_en;
    }

    public void setTitle_en(String title_en) {
        this.title_en = title_en;
    }

    public int getSequence() {
        return sequence;
    }

    public int getLive_tvod() {
        return live_tvod;
    }

}
