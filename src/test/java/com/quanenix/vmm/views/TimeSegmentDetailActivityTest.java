/*
 * Goes from task details through the time-tracking list to TimeSegmentDetailActivity, using the
 * intents those screens actually start. It checks the tapped segment's dates, times, locations and
 * duration against the task totals, and checks that a recreate keeps those totals.
 */
package com.quanenix.vmm.views;

import static com.quanenix.vmm.views.PunchListActivityTest.text;
import static com.quanenix.vmm.views.TimeTrackActivityTest.chooseTask;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.R;
import com.quanenix.vmm.global.Global;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TimeSegmentDetailActivityTest extends AppTestBase {
    @Test
    public void tappedSegmentShowsItsDatesTimesLocationsAndDuration() {
        // task 1003 has two segments on the server: today-5 08:10-11:40 and today-4 13:00-15:15
        chooseTask(101, 1003);
        TaskDetailsActivity details = Robolectric.setupActivity(TaskDetailsActivity.class);
        waitFor(() -> Global.getInstance().currentMediaList.size() == 2);
        details.findViewById(R.id.btnTimeTracking).performClick();
        TimeTrackActivity track = Robolectric.buildActivity(TimeTrackActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        assertEquals("2", text(track, R.id.lblTimeSegments));
        // The total adds both segments: 3 h 30 min (08:10 to 11:40) plus 2 h 15 min (13:00 to
        // 15:15) gives 5 Hours 45 minutes.
        assertEquals("5 Hours 45 minutes", text(track, R.id.lblTotalTime));

        // newest first
        ListView list = track.findViewById(R.id.lvTimeSegmentList);
        // With newest first, position 0 is the later segment from four days ago, 13:00 to 15:15,
        // which the detail screen numbers as Time Segment 1.
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(track).getNextStartedActivity();
        assertEquals(TimeSegmentDetailActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<TimeSegmentDetailActivity> controller = Robolectric.buildActivity(TimeSegmentDetailActivity.class, intent).setup();
        TimeSegmentDetailActivity activity = controller.get();
        // The expected date uses US English names and two spaces before the year. It is built from
        // today minus four days, so the test does not depend on the run date.
        String day = LocalDate.now().minusDays(4).format(DateTimeFormatter.ofPattern("EEE. MMM.d  yyyy", Locale.US));
        assertEquals("Time Segment 1", text(activity, R.id.lblTimeSegmentNumber));
        assertEquals(day, text(activity, R.id.lblStartedDate));
        assertEquals("1:00 PM", text(activity, R.id.lblStartedTime));
        assertEquals(day, text(activity, R.id.lblCompletedDate));
        assertEquals("3:15 PM", text(activity, R.id.lblCompletedTime));
        assertEquals("2 Hours 15 minutes", text(activity, R.id.lblTotalSegmentTime));
        assertEquals("2", text(activity, R.id.lblTimeSegments));
        assertEquals("5 Hours 45 minutes", text(activity, R.id.lblTotalTime));

        String location = "1200 Maple Ave Apt 4B, Springfield, IL 62704, USA";
        assertEquals(location, text(activity, R.id.btnStartedLocation));
        activity.findViewById(R.id.btnEndLocation).performClick();
        // Tapping the end location shows the same address as the start, as a toast.
        assertEquals(location, toastText());

        // a rotation keeps the task's totals
        activity = controller.recreate().get();
        assertEquals("2", text(activity, R.id.lblTimeSegments));
        assertEquals("5 Hours 45 minutes", text(activity, R.id.lblTotalTime));
    }
}
