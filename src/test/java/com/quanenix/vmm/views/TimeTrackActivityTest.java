/*
 * Runs TimeTrackActivity against the local database and Robolectric's location manager. Starting
 * tracking waits for a fix, writes a running segment and marks the task Started; stopping closes
 * the segment with the last fix. chooseTask picks a task inside the project that chooseProject
 * selected. The tests check that only one segment runs at a time, that Open Task switches to the
 * running task and Back switches back, and that leaving before a fix removes the location
 * listener.
 */
package com.quanenix.vmm.views;

import static com.quanenix.vmm.views.PunchListActivityTest.chooseProject;
import static com.quanenix.vmm.views.PunchListActivityTest.status;
import static com.quanenix.vmm.views.PunchListActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.R;
import com.quanenix.vmm.application.DatabaseHandler;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.models.VMMTask;
import com.quanenix.vmm.models.VMMTimeSegment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class TimeTrackActivityTest extends AppTestBase {
    private static final String MAPLE_COURT = "1200 Maple Ave Apt 4B, Springfield, IL 62704, USA";

    /**
     * A task id that is not in the project's list leaves currentTask as it was.
     */
    static void chooseTask(int projectId, int taskId) {
        chooseProject(projectId);
        for (VMMTask task : Global.getInstance().taskMap.get(projectId)) {
            if (task.id == taskId)
                Global.getInstance().currentTask = task;
        }
    }

    @Test
    public void leavingBeforeAFixStopsWaitingForIt() {
        chooseTask(101, 1002);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ActivityController<TimeTrackActivity> controller = Robolectric.buildActivity(TimeTrackActivity.class).setup();
        controller.get().findViewById(R.id.btnStartTracking).performClick();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void startStopAndOneRunningSegmentAtATime() {
        chooseTask(101, 1002);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());

        TimeTrackActivity activity = Robolectric.setupActivity(TimeTrackActivity.class);
        activity.findViewById(R.id.btnReadMore).performClick();
        // Read More shows the task's full description in the shared popup layout.
        assertEquals("Replace bathroom faucet", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lblMessage_custompopup)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // start: no fix yet, so the screen waits for one
        activity.findViewById(R.id.btnStartTracking).performClick();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(39.7901);
        location.setLongitude(-89.6440);
        shadowOf(locationManager).simulateLocation(location);
        waitFor(() -> db.timeSegmentInTracking() != null);
        VMMTimeSegment running = db.timeSegmentInTracking();
        assertEquals(1002L, (long) running.project_task_id);
        assertEquals(MAPLE_COURT, running.started_location);
        assertEquals("Started", Global.getInstance().currentTask.status);
        assertEquals("Started", status(101, 1002));
        // Each attempt advances the main looper's clock by one second so the timer ticks; any
        // reading from one to nine seconds is accepted.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return text(activity, R.id.lblTimer).matches("00:00:0[1-9]");
        });
        VMMTask faucet = Global.getInstance().currentTask;
        activity.findViewById(R.id.btnBack).performClick();
        // Back must not replace currentTask with another object.
        assertSame(faucet, Global.getInstance().currentTask);

        // another task can't start; Open Task shows the one running, with its own segments only
        chooseTask(101, 1001);
        VMMTask paint = Global.getInstance().currentTask;
        // A finished segment for task 1001 is put into Global by hand, so the screen shows one
        // segment before the switch.
        VMMTimeSegment paintSegment = new VMMTimeSegment();
        paintSegment.project_task_id = 1001L;
        paintSegment.started_datetime = "2026-01-05T08:00:00Z";
        paintSegment.completed_datetime = "2026-01-05T10:00:00Z";
        Global.getInstance().currentTimeSegmentList = new ArrayList<>(List.of(paintSegment));
        TimeTrackActivity other = Robolectric.setupActivity(TimeTrackActivity.class);
        assertEquals("1", text(other, R.id.lblTimeSegments));
        other.findViewById(R.id.btnStartTracking).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tracking is already started in task\n\"Replace bathroom faucet\"", shadowOf(dialog).getMessage().toString());
        // The negative button is Open Task. After the main looper idles, the screen shows the
        // running task 1002, and its count is 0 because the seeded segment belongs to 1001.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1002, (int) Global.getInstance().currentTask.id);
        assertEquals("Replace bathroom faucet", text(other, R.id.lblTaskDescription));
        assertEquals("0", text(other, R.id.lblTimeSegments));

        // stop: the last known fix is used at once
        other.findViewById(R.id.btnStopTracking).performClick();
        waitFor(() -> db.timeSegmentInTracking() == null);
        assertEquals("1", text(other, R.id.lblTimeSegments));
        // The segment lasted under a minute, so the total reads "0 minute" and the timer resets to
        // zero.
        assertEquals("0 minute", text(other, R.id.lblTotalTime));
        assertEquals("00:00:00", text(other, R.id.lblTimer));
        VMMTimeSegment done = db.timeSegmentsForProjectTask(1002L).get(0);
        assertEquals(MAPLE_COURT, done.completed_location);
        // back undoes Open Task's switch
        other.findViewById(R.id.btnBack).performClick();
        assertSame(paint, Global.getInstance().currentTask);
    }
}
