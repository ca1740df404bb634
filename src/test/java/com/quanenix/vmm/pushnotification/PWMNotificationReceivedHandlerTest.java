/*
 * Sends OneSignal notifications carrying a title, project_id and task_id in additionalData to the
 * app's receiving handler, then checks the alert each shows and the reload it starts in Global's
 * project list and task map. A task change made by this vendor, marked in taskIDUpdatedByVendor,
 * is not announced and the mark is cleared. With the server stopped, each reload must still close
 * its progress dialog and show the offline toast.
 */
package com.quanenix.vmm.pushnotification;

import static com.quanenix.vmm.views.ProjectListActivityTest.open;
import static com.quanenix.vmm.views.ProjectListActivityTest.project;
import static com.quanenix.vmm.views.ProjectListActivityTest.setStatusOnServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.models.VMMProject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PWMNotificationReceivedHandlerTest extends AppTestBase {

    /** Hands a push to the push service's receiving end, as it arrives for this device. */
    private static void push(String title, int projectId, int taskId, String body) throws Exception {
        OSNotification notification = new OSNotification();
        notification.payload = new OSNotificationPayload();
        notification.payload.body = body;
        notification.payload.additionalData = new JSONObject().put("title", title).put("project_id", projectId).put("task_id", taskId);
        // notificationReceived must report the push as handled; idling the main looper then lets
        // the alert and the reload start.
        assertTrue(OneSignal.notificationReceived(notification));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alerts shown so far, as "title: message". */
    private static List<String> alerts() {
        List<String> alerts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog))
                alerts.add(shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
        return alerts;
    }

    @Test
    public void pushShowsAlertAndReloadsWhatItNamesButNotTheVendorsOwnChange() throws Exception {
        open();
        waitFor(OneSignal::getSubscription);
        // The server's status changes first, so the reload has something new to fetch.
        setStatusOnServer(103, 1008, "Completed");
        push("Task status changed", 103, 1008, "Patch roof flashing is completed.");
        assertEquals(List.of("Task status changed: Patch roof flashing is completed."), alerts());
        // the push reaches this app alone
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast is limited to the app's own package.
        assertEquals("com.quanenix.vmm", sent.get(sent.size() - 1).getPackage());
        waitFor(() -> "Completed".equals(project(103).status));

        VMMProject before = project(101);
        push("Project Name changed", 101, 0, "Maple Court 4B Turnover was renamed.");
        // Comparing references: the reload put a new project object in the list.
        waitFor(() -> project(101) != before);

        // an invitation brings the task that the list doesn't hold yet
        Global.getInstance().taskMap.get(102).removeIf(task -> task.id == 1006);
        push("New invitation", 102, 1006, "You are invited.");
        waitFor(() -> Global.getInstance().taskMap.get(102).stream().anyMatch(task -> task.id == 1006));

        // the task this vendor just changed is not announced
        Global.getInstance().taskIDUpdatedByVendor = 1005;
        setStatusOnServer(102, 1005, "Completed");
        push("Task status changed", 102, 1005, "Replace kitchen sink and faucet is completed.");
        // Still three alerts: the push about the vendor's own change added none.
        assertEquals(3, alerts().size());
        // The mark is reset to -1 once the matching push is consumed.
        assertEquals(-1, (int) Global.getInstance().taskIDUpdatedByVendor);

        // offline, each reload closes its "Updating ..." dialog
        server.stop();
        for (String title : List.of("Project Name changed", "Task status changed")) {
            // Clears earlier toasts, so the wait ends only on this reload's toast.
            ShadowToast.reset();
            push(title, 101, 1001, "Changed.");
            waitFor(() -> toastText() != null);
            assertTrue(toastText().startsWith("You are currently offline."));
            // The latest dialog is the progress dialog of this reload, now closed after the
            // failure.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
