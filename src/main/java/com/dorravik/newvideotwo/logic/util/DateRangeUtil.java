/*
 * Turns a span of days into the list of date strings used for EPG requests, using the device's
 * default time zone and locale.
 */
package com.dorravik.newvideotwo.logic.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Day lists for EPG requests.
 */
public class DateRangeUtil {

    /** Every day from begin to end, both included, as "yyyy-MM-dd". */
    public static List<String> getDateRange(Date begin, Date end) {
        // Created per call because SimpleDateFormat is not thread-safe, so no instance is shared.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        List<String> dates = new ArrayList<String>();
        // Both ends are cut to midnight so the time of day does not matter: begin Monday 23:00 and
        // end Wednesday 08:00 give three days.
        Calendar day = startOfDay(begin);
        Calendar last = startOfDay(end);
        // If begin falls on a later day than end, the loop never runs and the list is empty.
        while (!day.after(last)) {
            dates.add(format.format(day.getTime()));
            day.add(Calendar.DATE, 1);
        }
        return dates;
    }

    private static Calendar startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
