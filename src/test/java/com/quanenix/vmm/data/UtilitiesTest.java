/*
 * Plain JUnit checks of the Utilities date helpers, with no Android runtime. They cover durations
 * in whole units, total task time, joining a day with a time of day, parsing and formatting in
 * local time, and the server stamp, which is written in UTC.
 */
package com.quanenix.vmm.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quanenix.vmm.models.VMMTimeSegment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.junit.Test;

/** The app's date strings carry local time with a literal Z: yyyy-MM-dd'T'HH:mm:ss'Z'. */
public class UtilitiesTest {
    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static VMMTimeSegment segment(String start, String end) {
        VMMTimeSegment s = new VMMTimeSegment();
        s.started_datetime = start;
        s.completed_datetime = end;
        return s;
    }

    @Test
    public void durationsTruncateToWholeUnitsAndAnOpenEndCountsToNow() {
        // From 08:10:00 to 09:40:59 is 5459 seconds; unit 2 gives 90 whole minutes, unit 1 one
        // whole hour and unit 3 the seconds.
        assertEquals(90, Utilities.calculateTimeDifference("2024-03-05T08:10:00Z", "2024-03-05T09:40:59Z", 2));
        assertEquals(1, Utilities.calculateTimeDifference("2024-03-05T08:10:00Z", "2024-03-05T09:40:59Z", 1));
        assertEquals(5459, Utilities.calculateTimeDifference("2024-03-05T08:10:00Z", "2024-03-05T09:40:59Z", 3));
        // 47 hours 59 minutes 59 seconds is cut down to 1 under unit 0, whole days.
        assertEquals(1, Utilities.calculateTimeDifference("2024-03-05T08:00:00Z", "2024-03-07T07:59:59Z", 0));
        String ninetyMinutesAgo = new SimpleDateFormat(PATTERN, Locale.US).format(new Date(System.currentTimeMillis() - 90 * 60000));
        // An empty end counts up to now, so a start 90 minutes back gives 90.
        assertEquals(90, Utilities.calculateTimeDifference(ninetyMinutesAgo, "", 2));

        ArrayList<VMMTimeSegment> list = new ArrayList<>();
        // An empty list and a single minute both use the singular "minute".
        assertEquals("0 minute", Utilities.calculateTotalTimeForTask(list));
        list.add(segment("2024-03-05T08:00:00Z", "2024-03-05T08:01:30Z"));
        assertEquals("1 minute", Utilities.calculateTotalTimeForTask(list));
        list.add(segment("2024-03-05T09:00:00Z", "2024-03-05T09:01:30Z"));
        // each segment counts in whole minutes: 1 + 1
        assertEquals("2 minutes", Utilities.calculateTotalTimeForTask(list));
        list.add(segment("2024-03-04T08:10:00Z", "2024-03-04T11:40:00Z"));
        list.add(segment("2024-03-05T13:00:00Z", "2024-03-05T15:13:00Z"));
        // 1 + 1 + 210 + 133 = 345 minutes, shown as 5 Hours 45 minutes.
        assertEquals("5 Hours 45 minutes", Utilities.calculateTotalTimeForTask(list));
    }

    @Test
    public void combineDatetimeTakesTheDayOfOneAndTheTimeOfTheOther() {
        DateTime combined = Utilities.combineDatetime("2024-03-05T00:00:00Z", "2024-01-20T14:30:15Z");
        // The day comes from the first argument, the hours, minutes and seconds from the second,
        // in the default time zone.
        assertEquals(new DateTime(2024, 3, 5, 14, 30, 15), combined);
        // An empty or null argument yields null rather than an exception.
        assertNull(Utilities.combineDatetime("", "2024-01-20T14:30:15Z"));
        assertNull(Utilities.combineDatetime("2024-03-05T00:00:00Z", null));
    }

    @Test
    public void formatsReadLocalTimeAndTheServerStampIsUtc() throws Exception {
        // The trailing Z is a literal, so the string is read as local time and prints back as
        // 14:30.
        Date date = Utilities.DateFromString("2024-03-05T14:30:00Z");
        assertEquals("Mar 5, 2024", Utilities.FormatDate(date, "MMM d, yyyy"));
        assertEquals("02:30 PM", Utilities.FormatDate(date, "hh:mm a"));
        assertEquals(new DateTime(2024, 3, 5, 14, 30, 0), Utilities.DateTimeFromString("2024-03-05T14:30:00Z"));
        // Strings that do not match the pattern, including "<null>", parse to null; formatting
        // null gives "".
        assertNull(Utilities.DateFromString("<null>"));
        assertNull(Utilities.DateFromString("5 March"));
        assertNull(Utilities.DateTimeFromString("5 March"));
        assertEquals("", Utilities.FormatDate(null, "MMM d, yyyy"));

        // off UTC, so that local time and the server's UTC stamp differ
        TimeZone zone = TimeZone.getDefault();
        // Chicago is off UTC, so the local and UTC stamps must differ for both checks to pass.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        try {
            long now = System.currentTimeMillis();
            // The local stamp parsed back as local time must lie within two seconds of now.
            assertTrue(Math.abs(Utilities.DateFromString(Utilities.getCurrentDateTime()).getTime() - now) < 2000);
            SimpleDateFormat utc = new SimpleDateFormat(PATTERN, Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The server stamp parses to now only when read as UTC.
            assertTrue(Math.abs(utc.parse(Utilities.getCurrentDateTimeInServerTimestampFormat()).getTime() - now) < 2000);
        } finally {
            // Restores the zone so later tests in the same JVM see the original default.
            TimeZone.setDefault(zone);
        }
    }
}
