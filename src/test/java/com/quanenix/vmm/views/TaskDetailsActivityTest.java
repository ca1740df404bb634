/*
 * Selects task 1003 of project 101 and starts TaskDetailsActivity. It checks the labels, checks
 * that the task's time segments and media are loaded into Global for that task only, and checks
 * that each of three buttons starts its own screen.
 */
package com.quanenix.vmm.views;

import static com.quanenix.vmm.views.PunchListActivityTest.text;
import static com.quanenix.vmm.views.TimeTrackActivityTest.chooseTask;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.R;
import com.quanenix.vmm.global.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class TaskDetailsActivityTest extends AppTestBase {
    @Test
    public void showsTaskLoadsItsSegmentsAndMediaAndOpensItsScreens() {
        chooseTask(101, 1003);
        TaskDetailsActivity activity = Robolectric.setupActivity(TaskDetailsActivity.class);
        assertEquals("Maple Court 4B Turnover", text(activity, R.id.lblProjectName));
        assertEquals("Install vinyl plank flooring in bedroom", text(activity, R.id.taskcell_taskDescription));
        assertEquals("Started", text(activity, R.id.lblTaskStatus));
        assertEquals("08:00 AM to 04:00 PM", text(activity, R.id.taskcell_servicewindow));

        // Only the media list is waited for. The segment list is checked right after, so it must
        // already be loaded by the time both media items arrive.
        waitFor(() -> Global.getInstance().currentMediaList.size() == 2);
        assertEquals(2, Global.getInstance().currentTimeSegmentList.size());
        assertEquals(1003L, (long) Global.getInstance().currentTimeSegmentList.get(0).project_task_id);
        assertEquals(1003L, (long) Global.getInstance().currentMediaList.get(0).project_task_id);

        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.btnTimeTracking).performClick();
        // getNextStartedActivity takes the oldest unread started intent, so each click is checked
        // against its own intent, in click order.
        assertEquals(TimeTrackActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnMedia).performClick();
        assertEquals(ImageViewActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnVendorComments).performClick();
        assertEquals(VendorCommentsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
