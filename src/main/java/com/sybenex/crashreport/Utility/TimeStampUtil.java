package com.sybenex.crashreport.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO-8601 times in UTC with milliseconds, e.g. "2024-05-01T12:30:45.123Z", as reports, breadcrumbs
 * and network requests carry them.
 */
public class TimeStampUtil {

    public static String getISO8601StringForCurrentDate() {
        return getISO8601String(new Date());
    }

    public static String getISO8601String(Date date) {
        return iso8601().format(date);
    }

    /**
     * Reads a time written by the methods above. Text that is no such time gives the epoch, never null.
     */
    public static Date getDate(String iso8601) {
        try {
            return iso8601().parse(iso8601);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    // A new format each time: the callers run on the UI, timer and socket threads.
    private static SimpleDateFormat iso8601() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
