package util;

import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;

public class Utils {

    /**
     * Days from start to end, with the fraction of a day; negative once end has passed.
     */
    public static double daysBetween(Calendar start, Calendar end) {
        // An end 2.4 days after start gives 2.4; callers round as they need.
        return (end.getTimeInMillis() - start.getTimeInMillis()) / (1000.0 * 60.0 * 60.0 * 24.0);
    }

    /**
     * The countdown text, m:ss or h:mm:ss, with part of a second counted as a whole one.
     */
    public static String formatTime(long millis) {
        // Rounded up: 1 ms shows 0:01, 61,500 ms shows 1:02, and 3,600,000 ms shows 1:00:00.
        long seconds = (millis + 999L) / 1000L;
        if (seconds >= 3600L) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Elapsed whole seconds, or minutes and seconds, each followed by its mark: 42" or 3'05".
     */
    public static String formatDuration(long millis, String secondsMark, String minutesMark) {
        // Truncated, unlike formatTime: 59,999 ms gives 59".
        long seconds = millis / 1000L;
        if (seconds < 60L) {
            return seconds + secondsMark;
        }
        return String.format(Locale.US, "%d%s%02d%s", seconds / 60L, minutesMark, seconds % 60L, secondsMark);
    }

    public static long getLong(SharedPreferences prefs, String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }
}
