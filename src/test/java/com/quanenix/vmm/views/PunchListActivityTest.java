/*
 * Drives the punch-list screen with Robolectric against the test server. chooseProject logs in
 * once and fills Global's project list and task map; each test then sets Global.currentProject and
 * starts PunchListActivity, which reads that shared state. Button clicks change task statuses,
 * status reads them back from Global.taskMap, and pullToRefresh reloads them so the assertions see
 * what the server holds. The other screen tests in this package reuse text, status and
 * chooseProject, so their behaviour reaches those tests too.
 */
package com.quanenix.vmm.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.R;
import com.quanenix.vmm.application.DatabaseHandler;
import com.quanenix.vmm.data.Utilities;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.models.VMMProject;
import com.quanenix.vmm.models.VMMTask;
import com.quanenix.vmm.models.VMMTimeSegment;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class PunchListActivityTest extends AppTestBase {

    /**
     * Picks a project as a tap on its row in ProjectListActivity does; first logs in and lets that
     * screen load the projects and their tasks into Global.
     */
    static VMMProject chooseProject(int id) {
        // Login and the project-list load happen only while the task map is empty, so later calls
        // in the same test only reselect a project. The wait ends once the map holds task lists
        // for four projects.
        if (Global.getInstance().taskMap.isEmpty()) {
            logIn();
            Robolectric.setupActivity(ProjectListActivity.class);
            waitFor(() -> Global.getInstance().taskMap.size() == 4);
        }
        // An id that is not in the list leaves currentProject as it was, so the method returns the
        // previous choice, or null if there was none.
        for (VMMProject project : Global.getInstance().projectList) {
            if (project.id == id)
                Global.getInstance().currentProject = project;
        }
        return Global.getInstance().currentProject;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The status of a task as Global's task map holds it. */
    static String status(int projectId, int taskId) {
        // Returns null when the project's list has no task with that id.
        for (VMMTask task : Global.getInstance().taskMap.get(projectId)) {
            if (task.id == taskId)
                return task.status;
        }
        return null;
    }

    /** Pulls the list down from its top; waits until the project's tasks were loaded again. */
    private static void pullToRefresh(PunchListActivity activity) {
        // The reload is detected by reference: the wait ends once the map holds a different list
        // object for project 101, so a reload that changed the old list in place would not end it.
        // Only project 101 is watched.
        ArrayList<VMMTask> before = Global.getInstance().taskMap.get(101);
        ListView list = activity.findViewById(R.id.lvPunchList);
        long t = SystemClock.uptimeMillis();
        // A drag that starts 5 pixels from the top and moves down to 300 within 200 ms, sent as
        // down, move and up events that share one down time.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 300, 0));
        waitFor(() -> Global.getInstance().taskMap.get(101) != before);
    }

    @Test
    public void showsProjectConfirmsAllRefreshesAndOpensTask() {
        VMMProject project = chooseProject(101);
        PunchListActivity activity = Robolectric.setupActivity(PunchListActivity.class);
        assertEquals("Maple Court 4B Turnover", text(activity, R.id.lblProjectName));
        assertEquals("1200 Maple Ave Apt 4B, Springfield, IL, 62704", text(activity, R.id.lblProjectAddress));
        assertEquals(project.description, text(activity, R.id.lblProjectDescription));
        ListView list = activity.findViewById(R.id.lvPunchList);
        // The adapter count includes header rows, so they are subtracted to leave the three tasks
        // of project 101.
        assertEquals(3, list.getCount() - list.getHeaderViewsCount());

        activity.findViewById(R.id.btnReadMoreDescription).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(project.description, ((TextView) popup.findViewById(R.id.lblMessage_custompopup)).getText().toString());
        popup.dismiss();

        activity.findViewById(R.id.btnConfirmAll).performClick();
        // Confirm All finishes asynchronously, so the test waits until task 1001 reads Confirmed
        // in Global before checking anything else.
        waitFor(() -> "Confirmed".equals(status(101, 1001)));
        // the push for this change is to be skipped
        assertEquals(1001, (int) Global.getInstance().taskIDUpdatedByVendor);
        // the reload shows what the server now holds
        pullToRefresh(activity);
        // After the reload 1003 is still Started, so Confirm All leaves a started task's status
        // alone.
        assertEquals("Confirmed", status(101, 1001));
        assertEquals("Started", status(101, 1003));
        assertEquals("Confirmed", text(activity, R.id.btnConfirmAll));

        // Row positions are offset by the header count, so this taps the third task, which is
        // index 2 in the project's list and must become currentTask.
        list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);
        assertEquals(Global.getInstance().taskMap.get(101).get(2), Global.getInstance().currentTask);
        assertEquals(TaskDetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void completeAllStopsThisProjectsRunningSegmentFirst() {
        chooseProject(101);
        // The running segment for task 1003 is written straight into the local database. Granted
        // permissions and a last known GPS fix let Complete All resolve a completion address
        // without waiting for a new fix.
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        VMMTimeSegment running = new VMMTimeSegment();
        running.project_id = 101L;
        running.project_task_id = 1003L;
        running.started_datetime = Utilities.getCurrentDateTime();
        db.insertRecordWithTimeSegmentObj(running);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setLastKnownLocation(LocationManager.GPS_PROVIDER, 39.7901, -89.6440);

        PunchListActivity activity = Robolectric.setupActivity(PunchListActivity.class);
        activity.findViewById(R.id.btnCompleteAll).performClick();
        // Completing must also close the open segment: nothing is left in tracking, and the stored
        // segment carries the address geocoded from the fix.
        waitFor(() -> "Completed".equals(status(101, 1003)));
        assertNull(db.timeSegmentInTracking());
        assertEquals("1200 Maple Ave Apt 4B, Springfield, IL 62704, USA", db.timeSegmentsForProjectTask(1003L).get(0).completed_location);
        pullToRefresh(activity);
        assertEquals("Completed", status(101, 1003));
        // Task 1001 stays Scheduled, so Complete All does not touch tasks that were never started.
        assertEquals("Scheduled", status(101, 1001));
    }

    /** The two buttons are lit (selected art) while some task can still be confirmed or completed. */
    @Test
    public void buttonStatesFollowTaskStatuses() {
        // 101: Scheduled, Confirmed, Started; 102: Confirmed, Completed, Confirmed; 103: Started, Completed; 104: Completed
        Object[][] cases = {
                {101, R.drawable.segment_btn_selected, "Confirmed", R.drawable.segment_btn_selected, "Complete All"},
                {102, R.drawable.segment_btn_disabled, "Confirmed", R.drawable.segment_btn_disabled, "Complete All"},
                {103, R.drawable.segment_btn_disabled, "Confirmed", R.drawable.segment_btn_selected, "Complete All"},
                {104, R.drawable.segment_btn_disabled, "Confirmed", R.drawable.segment_btn_disabled, "Completed"},
        };
        // Each row holds the project id, the expected Confirm All art and text, and the expected
        // Complete All art and text. The project id is the assertion message, so a failure names
        // its row. For example, project 103 (Started, Completed) has nothing left to confirm, so
        // only Complete All gets the selected art.
        for (Object[] c : cases) {
            // Only the first pass logs in and loads; later passes just switch currentProject.
            chooseProject((Integer) c[0]);
            PunchListActivity activity = Robolectric.setupActivity(PunchListActivity.class);
            Button confirm = activity.findViewById(R.id.btnConfirmAll);
            Button complete = activity.findViewById(R.id.btnCompleteAll);
            String project = "project " + c[0];
            assertEquals(project, c[1], shadowOf(confirm.getBackground()).getCreatedFromResId());
            assertEquals(project, c[2], confirm.getText().toString());
            assertEquals(project, c[3], shadowOf(complete.getBackground()).getCreatedFromResId());
            assertEquals(project, c[4], complete.getText().toString());
        }
        // only Scheduled left: Confirm All lit, Complete All not
        chooseProject(101);
        // The statuses are changed on the task objects Global already holds, so the new activity
        // reads them without a reload.
        for (VMMTask task : Global.getInstance().taskMap.get(101))
            task.status = "Scheduled";
        PunchListActivity activity = Robolectric.setupActivity(PunchListActivity.class);
        assertEquals(R.drawable.segment_btn_selected, shadowOf(((Button) activity.findViewById(R.id.btnConfirmAll)).getBackground()).getCreatedFromResId());
        assertEquals("Confirm All", text(activity, R.id.btnConfirmAll));
        assertEquals(R.drawable.segment_btn_disabled, shadowOf(((Button) activity.findViewById(R.id.btnCompleteAll)).getBackground()).getCreatedFromResId());
    }
}
