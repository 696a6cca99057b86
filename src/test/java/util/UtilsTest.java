/*
 * Checks Utils' time formatting and day arithmetic against fixed values: countdowns round partial
 * seconds up, durations truncate, and day differences are fractional.
 */
package util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class UtilsTest {

    @Test
    public void countdownCountsPartOfASecondAsAWholeOne() {
        assertEquals("0:00", Utils.formatTime(0L));
        assertEquals("0:01", Utils.formatTime(1L));
        // 59001 ms is 59.001 s, rounded up to 60 s, so one minute.
        assertEquals("1:00", Utils.formatTime(59001L));
        assertEquals("1:00:00", Utils.formatTime(3600000L));
    }

    @Test
    public void durationShowsSecondsAloneUnderAMinute() {
        // 42999 ms shows as 42, so durations truncate rather than round.
        assertEquals("42\"", Utils.formatDuration(42999L, "\"", "'"));
        assertEquals("3'05\"", Utils.formatDuration(185000L, "\"", "'"));
    }

    @Test
    public void daysBetweenIsFractionalAndNegativeOncePast() {
        Calendar start = new GregorianCalendar(2025, Calendar.JANUARY, 3, 12, 0);
        assertEquals(2.5, Utils.daysBetween(start, new GregorianCalendar(2025, Calendar.JANUARY, 6)), 1e-9);
        // Noon back to that day's midnight is minus twelve hours, half a day.
        assertEquals(-0.5, Utils.daysBetween(start, new GregorianCalendar(2025, Calendar.JANUARY, 3)), 1e-9);
    }
}
