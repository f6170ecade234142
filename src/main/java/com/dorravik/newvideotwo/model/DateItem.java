/*
 * Values are fixed at construction, as there are no setters. The Date reference is kept as given,
 * and DateAdapter shows only the two texts.
 */
package com.dorravik.newvideotwo.model;

import java.util.Date;

/**
 * One entry of the date column: the day, its label (weekday or "today") and its short date text.
 */
public class DateItem {
    private Date date;
    private String label;
    private String dateText;

    public DateItem(Date date, String label, String dateText) {
        this.date = date;
        this.label = label;
        this.dateText = dateText;
    }

    public Date getDate() {
        return date;
    }

    public String getLabel() {
        return label;
    }

    public String getDateText() {
        return dateText;
    }
}
