/*
 * Formats and parses the server's date strings and epoch times. parse tries three patterns in a
 * fixed order with US digits. The expiration helpers build on normalizeDate, so times of day are
 * dropped before days are counted.
 */
package com.zalsatec.util;

import android.content.Context;

import com.zalsatec.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Dates of comments, notices and link expirations ("yyyy-MM-dd"). */
public final class DateUtil {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static String format(long millis, String pattern) {
        // A new SimpleDateFormat is made on each call, because the class keeps state while
        // formatting and is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** Server times come in seconds; local ones in milliseconds. */
    private static long toMillis(long time) {
        // For example, 1,500,000,000 is below the threshold and becomes 1,500,000,000,000 ms,
        // while a value at or above the threshold is kept as it is.
        return time < 100000000000L ? time * 1000 : time;
    }

    public static String formatTime(long time) {
        return format(toMillis(time), "yyyy-MM-dd HH:mm");
    }

    public static String formatDateTime(long millis) {
        return format(millis, "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatDate(long millis) {
        return format(millis, "yyyy-MM-dd");
    }

    private static Date parse(String date) {
        if (date == null) {
            return null;
        }
        // Order matters. A pattern accepts text after the part it reads, so the full time is tried
        // first, and the plain date comes last, keeping only the day.
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(date.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /** The day part of a server time, "" when there is none (a link that never expires). */
    public static String normalizeDate(String date) {
        Date d = parse(date);
        return d == null ? "" : formatDate(d.getTime());
    }

    /** Whole days from today to the date; negative when it has passed. */
    public static int daysUntil(String date) {
        // Parses the normalized day, so any time of day in the input is ignored. Unreadable input
        // gives 0, the same as today.
        Date d = parse(normalizeDate(date));
        if (d == null) {
            return 0;
        }
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Rounding absorbs days of 23 or 25 hours around a clock change: tomorrow gives 1, today 0
        // and yesterday -1.
        return (int) Math.round((double) (d.getTime() - today.getTimeInMillis()) / DAY);
    }

    /** "2024-05-01 (12 days left)", "Expired", or "Never expires" for no date. */
    public static String formatExpiration(String date, Context context) {
        String day = normalizeDate(date);
        if (day.isEmpty()) {
            return context.getString(R.string.util_never_expires);
        }
        int days = daysUntil(day);
        // A date of today gives 0 days left and is not yet expired.
        return days < 0 ? context.getString(R.string.util_expired)
                : context.getString(R.string.util_expiration_days_left, day, days);
    }

    public static String formatValidDays(Context context, int days) {
        return context.getString(R.string.util_days, days);
    }

    /** True when now lies between the two server times; an unreadable bound is left open. */
    public static boolean isInRange(String start, String end) {
        long now = System.currentTimeMillis();
        Date s = parse(start);
        Date e = parse(end);
        // Both bounds are inclusive.
        return (s == null || s.getTime() <= now) && (e == null || now <= e.getTime());
    }

    /** A duration in seconds as h:mm:ss. */
    public static String formatDuration(long seconds) {
        // 3725 seconds gives 1:02:05. Hours do not wrap, so 90000 gives 25:00:00.
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
