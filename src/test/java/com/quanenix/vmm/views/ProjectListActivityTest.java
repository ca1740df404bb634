/*
 * Drives the project list against the test server. It covers segment filters, pull to refresh,
 * opening the punch list, task details, tenant info, street view and the map, the details panel,
 * the urgent task view and its date buckets, derived project status, sorting from saved
 * preferences, and ignoring push broadcasts once destroyed. open logs in, forces project mode and
 * waits for the list to load. rows reads each row's text through the adapter. setStatusOnServer
 * changes server state for a later reload. project and task find the objects the activity put in
 * Global. Several tests edit those objects in place and then ask the activity to recompute.
 */
package com.quanenix.vmm.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.R;
import com.quanenix.vmm.data.UserPreferences;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.models.VMMProject;
import com.quanenix.vmm.models.VMMTask;
import com.quanenix.vmm.webservice.TaskClient;

import eu.erikw.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProjectListActivityTest extends AppTestBase {

    /** Logs in and opens the list in project mode as PassCodeActivity does; waits for the four open projects. */
    public static ProjectListActivity open() {
        logIn();
        UserPreferences.getInstance().setProject_list_mode(0);
        ProjectListActivity activity = Robolectric.setupActivity(ProjectListActivity.class);
        // The default segment shows four open projects once loading ends, so a count of 4 marks
        // the load as done.
        waitFor(() -> rows(activity).size() == 4);
        return activity;
    }

    /** The names (projects) or descriptions (tasks) the list's rows show, top down. */
    public static List<String> rows(ProjectListActivity activity) {
        ListView list = activity.findViewById(R.id.lvProjectList);
        List<String> rows = new ArrayList<>();
        // Starts past the pull-to-refresh header views, because list positions include them; rows
        // holds data rows only.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.projectcell_projectname);
            // Project cells have a name view and task cells do not, so the same helper reads
            // either mode.
            rows.add(((TextView) (name != null ? name : row.findViewById(R.id.taskcell_taskDescription))).getText().toString());
        }
        return rows;
    }

    /** Changes a task's status on the server as the property manager would. */
    public static void setStatusOnServer(int projectId, int taskId, String status) {
        AtomicBoolean done = new AtomicBoolean();
        // success sets the flag the wait polls; failure rethrows the RetrofitError instead of
        // leaving the flag unset.
        TaskClient.getInstance().updateTaskStatus(UserPreferences.getInstance().getUser_token(), "" + projectId, "" + taskId, status, new Callback<Object>() {
            public void success(Object o, Response response) {
                done.set(true);
            }

            public void failure(RetrofitError error) {
                throw error;
            }
        });
        waitFor(done::get);
    }

    /**
     * A linear search that returns null when the activity dropped the project, which the status
     * test relies on.
     */
    public static VMMProject project(int id) {
        for (VMMProject project : Global.getInstance().projectList)
            if (project.id == id) return project;
        return null;
    }

    private static String started(ProjectListActivity activity) {
        // Each call takes the next started intent off the shadow's queue, so it returns screens in
        // start order and throws if none was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loadsFiltersRefreshesAndOpensProjectScreens() {
        ProjectListActivity activity = open();
        assertEquals("My Projects", text(activity, R.id.lblPageTitle));
        // The default filter leaves out at least this project; each segment below then narrows the
        // list to exactly one.
        assertFalse(rows(activity).contains("Elm Street Lobby"));
        activity.findViewById(R.id.btnSegmentNew).performClick();
        assertEquals(List.of("Maple Court 4B Turnover"), rows(activity));
        activity.findViewById(R.id.btnSegmentConfirmed).performClick();
        assertEquals(List.of("Oak Ridge Kitchen"), rows(activity));
        activity.findViewById(R.id.btnSegmentCompleted).performClick();
        assertEquals(List.of("Birch Lane Turnover"), rows(activity));
        activity.findViewById(R.id.btnSegmentStarted).performClick();
        assertEquals(List.of("Cedar Plaza Roof"), rows(activity));

        // pull to refresh picks up a change made on the server
        setStatusOnServer(103, 1008, "Completed");
        PullToRefreshListView list = activity.findViewById(R.id.lvProjectList);
        // A synthetic drag: down at y=5, then moves to 100 and 400, then up. It pulls far enough
        // to start a refresh, and every event shares the down time t.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 400, 0));
        assertTrue(list.isRefreshing());
        waitFor(() -> !list.isRefreshing());
        // After the reload the project now derives Completed, so the still-selected Started
        // segment is empty; it reappears under Completed.
        assertEquals(List.of(), rows(activity));
        activity.findViewById(R.id.btnSegmentCompleted).performClick();
        assertTrue(rows(activity).contains("Cedar Plaza Roof"));

        // a row tap opens its punch list
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        assertEquals(PunchListActivity.class.getName(), started(activity));
        assertEquals(rows(activity).get(0), Global.getInstance().currentProject.name);

        // the details panel and its buttons
        activity.findViewById(R.id.btnSegmentNew).performClick();
        // The detail button of the first New row opens the panel for that project, whose fields
        // are checked below.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.findViewById(R.id.projectcell_btnProjectDetail).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_DetailContent).getVisibility());
        assertEquals("Maple Court 4B Turnover", text(activity, R.id.lblProjectName_Detail));
        assertEquals("1200 Maple Ave Apt 4B, Springfield, IL, 62704", text(activity, R.id.lblAddress_Detail));
        assertEquals("Chris Moreno", text(activity, R.id.lblManager_Detail));
        assertEquals("5101", text(activity, R.id.lblWorkOrder_Detail));
        activity.findViewById(R.id.btnPunchList).performClick();
        assertEquals(PunchListActivity.class.getName(), started(activity));
        activity.findViewById(R.id.btnTenantInfo).performClick();
        Intent tenant = shadowOf(activity).getNextStartedActivity();
        assertEquals(TenantInfoActivity.class.getName(), tenant.getComponent().getClassName());
        // The tenant screen receives the project id as the string "101", not an int.
        assertEquals("101", tenant.getStringExtra("project_id"));
        activity.findViewById(R.id.btnStreetView).performClick();
        assertEquals(StreetViewActivity.class.getName(), started(activity));
        activity.findViewById(R.id.btnGPS).performClick();
        assertEquals(MapViewActivity.class.getName(), started(activity));
        activity.findViewById(R.id.btnHideDetailsPanel).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_DetailContent).getVisibility());
    }

    @Test
    public void aClosedListTakesNoMorePushAlerts() {
        logIn();
        ActivityController<ProjectListActivity> controller = Robolectric.buildActivity(ProjectListActivity.class).setup();
        // Waits for the loading dialog to close so it is not counted with the dialogs shown after
        // destruction.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        controller.pause().stop().destroy();
        int shown = ShadowDialog.getShownDialogs().size();
        // A push broadcast for a task of project 101. Once idling the looper has delivered it, no
        // new dialog may appear, so the destroyed list must have stopped receiving it.
        Intent push = new Intent("com.quanenix.vmm.onPNReceived").putExtra("project_id", 101).putExtra("task_id", 1001)
                .putExtra("title", "Task status changed").putExtra("alert", "Changed.");
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void titleTapShowsUrgentTasksAndATapOpensTaskDetails() {
        ProjectListActivity activity = open();
        // Tapping the title switches the list to urgent tasks.
        activity.findViewById(R.id.lblPageTitle).performClick();
        assertEquals("Urgent Tasks", text(activity, R.id.lblPageTitle));
        assertEquals(List.of("Replace kitchen sink and faucet", "Paint living room and hallway"), rows(activity));
        ListView list = activity.findViewById(R.id.lvProjectList);
        // Header count + 1 is the second task row, task 1001 of project 101. The tap sets both
        // currentTask and currentProject.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        assertEquals(TaskDetailsActivity.class.getName(), started(activity));
        assertEquals(1001, (int) Global.getInstance().currentTask.id);
        assertEquals(101, (int) Global.getInstance().currentProject.id);
    }

    private static VMMTask task(int projectId, int taskId) {
        // taskMap is keyed by project id; an unknown project gives null and the loop throws.
        for (VMMTask task : Global.getInstance().taskMap.get(projectId))
            if (task.id == taskId) return task;
        return null;
    }

    @Test
    public void projectStatusFollowsTaskPrecedence() {
        ProjectListActivity activity = open();
        assertEquals("Open", project(101).status); // Scheduled over Confirmed and Started
        assertEquals("Started", project(103).status); // Started over Completed
        assertEquals("Completed", project(104).status); // its Pending task is dropped on arrival
        // The Global objects are edited in place, and setProjectStatus recomputes from them
        // without a reload.
        task(101, 1003).status = "Declined";
        task(102, 1006).status = "Started";
        task(104, 1011).status = "Pending";
        activity.setProjectStatus();
        // A Declined task now outranks the Scheduled one that made project 101 Open.
        assertEquals("Declined", project(101).status);
        assertEquals("Confirmed", project(102).status);
        assertEquals(null, project(104)); // only Pending tasks: dropped
        // also when they come so from the server
        setStatusOnServer(104, 1011, "Pending");
        // Reloading replaces the local edits with server data, so 101 is Open again while 104
        // stays dropped because its only task is Pending on the server too.
        activity.loadAllData();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Open", project(101).status);
        assertEquals(null, project(104));
    }

    @Test
    public void urgentTasksFallIntoTodayNoDatesAndPastDue() {
        ProjectListActivity activity = open();
        activity.findViewById(R.id.lblPageTitle).performClick();
        activity.findViewById(R.id.btnTaskSegmentNoDates).performClick();
        // With no start or end dates these tasks land in No Dates.
        assertEquals(List.of("Replace bathroom faucet", "Reface cabinet boxes"), rows(activity));
        activity.findViewById(R.id.btnTaskSegmentPastDue).performClick();
        assertEquals(List.of("Install vinyl plank flooring in bedroom", "Patch roof flashing over unit 12"), rows(activity));

        // a task ended earlier today is past due; one starting later today is in no bucket yet
        VMMTask paint = task(101, 1001);
        // Task 1005's end becomes paint's start, and paint's start becomes its end. 1005 then ends
        // earlier today and joins Past Due as the third row, while paint starts later today and
        // leaves Today empty.
        task(102, 1005).end_date = paint.start_date;
        paint.start_date = paint.end_date;
        activity.findViewById(R.id.btnTaskSegmentToday).performClick();
        assertEquals(List.of(), rows(activity));
        activity.findViewById(R.id.btnTaskSegmentPastDue).performClick();
        assertEquals("Replace kitchen sink and faucet", rows(activity).get(2));
    }

    @Test
    public void projectsSortBySavedSortAndOrder() {
        ProjectListActivity activity = open();
        String maple = "Maple Court 4B Turnover", oak = "Oak Ridge Kitchen", cedar = "Cedar Plaza Roof", birch = "Birch Lane Turnover";
        // Each case is {sort_by, order_by, expected rows}; order 1 is descending, as the due-date
        // comment notes.
        Object[][] cases = {
                {0, 1, List.of(oak, maple, birch, cedar)}, // due date, latest first
                {1, 0, List.of(maple, oak, cedar, birch)}, // date created
                {2, 0, List.of(cedar, birch, maple, oak)}, // city
                {4, 1, List.of(maple, cedar, oak, birch)}, // manager
                {5, 0, List.of(oak, cedar, maple, birch)}, // project type
                {6, 1, List.of(birch, cedar, oak, maple)}, // work order number
        };
        for (Object[] c : cases) {
            UserPreferences.getInstance().setSort_by((Integer) c[0]);
            UserPreferences.getInstance().setOrder_by((Integer) c[1]);
            // Clicking All rebuilds the list, which applies the newly saved sort and order.
            activity.findViewById(R.id.btnSegmentAll).performClick();
            assertEquals("sort " + c[0], c[2], rows(activity));
        }
    }
}
