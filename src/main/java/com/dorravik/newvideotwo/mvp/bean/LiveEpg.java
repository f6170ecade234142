/*
 * Holds one program as Gson reads it from the EPG endpoint in EpgLoadTask, and it is also the row
 * type that VodDao stores and MainActivity's cache merges. The setters let a copy be built field
 * by field, as MainActivityTest does when it posts a partial update.
 */
package com.dorravik.newvideotwo.mvp.bean;

import java.io.Serializable;

/**
 * One program of a channel's day; serializable, as the list goes to the player in an Intent.
 */
public class LiveEpg implements Serializable {
    /**
     * The identity used for merging: an update with the same epg_id changes the cached object in
     * place and replaces the stored row instead of adding one.
     */
    private String epg_id;
    private String channel_id;
    private String channel_number;
    /**
     * A yyyy-MM-dd day, which is the second key of MainActivity's cache after channel_id.
     */
    private String date;
    /**
     * An HH:mm text such as "06:00", shown as it is in the program list.
     */
    private String start_time;
    private String epg_name;
    private String epg_name_en;
    private String epg_subtitle;
    private String epg_description;
    /**
     * Programs whose code equals OperatorServer.NO_MEDIA are left out of the program list and of
     * what is played.
     */
    private String media_code;

    public String getEpg_id() {
        return epg_id;
    }

    public void setEpg_id(String epg_id) {
        this.epg_id = epg_id;
    }

    public String getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
    }

    public String getChannel_number() {
        return channel_number;
    }

    public void setChannel_number(String channel_number) {
        this.channel_number = channel_number;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEpg_name() {
        return epg_name;
    }

    public void setEpg_name(String epg_name) {
        this.epg_name = epg_name;
    }

    public String getEpg_name_en() {
        return epg_name_en;
    }

    public void setEpg_name_en(String epg_name_en) {
        this.epg_name_en = epg_name_en;
    }

    public String getEpg_subtitle() {
        return epg_subtitle;
    }

    public void setEpg_subtitle(String epg_subtitle) {
        this.epg_subtitle = epg_subtitle;
    }

    public String getEpg_description() {
        return epg_description;
    }

    public void setEpg_description(String epg_description) {
        this.epg_description = epg_description;
    }

    public String getMedia_code() {
        return media_code;
    }

    public void setMedia_code(String media_code) {
        this.media_code = media_code;
    }
}
