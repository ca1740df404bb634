/*
 * Opens task 1002 of project 101 in VendorCommentsActivity and checks that the comment shown comes
 * from the task. It then saves a new comment and checks it in Global and on the server through
 * TaskClient. A second test checks getCalendarId when the calendar provider lists nothing.
 */
package com.quanenix.vmm.views;

import static com.quanenix.vmm.views.ImageViewActivityTest.openTask;
import static org.junit.Assert.assertEquals;

import android.provider.CalendarContract;
import android.widget.EditText;

import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.R;
import com.quanenix.vmm.data.UserPreferences;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.webservice.TaskClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class VendorCommentsActivityTest extends AppTestBase {
    @Test
    public void savedCommentReachesTheServerAndTheTask() {
        String token = logIn();
        openTask(101, 1002);
        VendorCommentsActivity activity = Robolectric.setupActivity(VendorCommentsActivity.class);
        EditText comments = activity.findViewById(R.id.editTextComments);
        assertEquals("Part picked up.", comments.getText().toString());

        comments.setText("Faucet installed, no leaks.");
        activity.findViewById(R.id.btnSave).performClick();
        waitFor(activity::isFinishing);
        assertEquals("Faucet installed, no leaks.", Global.getInstance().currentTask.vendor_comments);
        assertEquals(1002, (int) Global.getInstance().taskIDUpdatedByVendor);
        // Reading the task back from the server shows the save reached the server as well as
        // Global.
        Map<?, ?> task = (Map<?, ?>) answer(cb -> TaskClient.getInstance().loadTaskByTaskID(token, "101", "1002", cb));
        assertEquals("Faucet installed, no leaks.", task.get("vendor_comments"));
    }

    @Test
    public void noVisibleCalendarGivesNoCalendarId() {
        logIn();
        openTask(101, 1002);
        BaseActivity activity = Robolectric.setupActivity(VendorCommentsActivity.class);
        // a device whose calendar provider lists no visible calendar
        Robolectric.setupContentProvider(ImageViewActivityTest.DeviceImages.class, CalendarContract.AUTHORITY);
        ImageViewActivityTest.DeviceImages.paths = Collections.emptyList();
        assertEquals(0, activity.getCalendarId());
    }
}
