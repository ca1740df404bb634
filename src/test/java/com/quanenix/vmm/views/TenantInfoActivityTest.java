/*
 * Starts TenantInfoActivity with a project_id extra and checks that it fills the tenant, contact,
 * phone and custom-field rows from the server, dials the mobile number and keeps the tenant's name
 * out of the log. A second test checks that a project with more than six custom fields fills all
 * six rows. A third puts a socket that never answers on the server's port and checks that
 * destroying the activity while it loads dismisses the loading dialog.
 */
package com.quanenix.vmm.views;

import static com.quanenix.vmm.views.ImageViewActivityTest.openTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.R;
import com.quanenix.vmm.global.Global;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.ApiServer;

public class TenantInfoActivityTest extends AppTestBase {
    private static String text(TenantInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTenantContactPhonesAndCustomFieldsAndDials() {
        logIn();
        openTask(101, 1001);
        // as ProjectListActivity.onClickTenantInfo starts it
        Intent intent = new Intent().putExtra("project_id", "" + Global.getInstance().currentProject.id);
        TenantInfoActivity activity = Robolectric.buildActivity(TenantInfoActivity.class, intent).setup().get();
        // The first custom-field title stays empty until the data arrives, so the wait ends once
        // it has text.
        waitFor(() -> !text(activity, R.id.lblCustomFieldTitle1).isEmpty());

        assertEquals("Maple Court 4B Turnover", text(activity, R.id.lblProjectName_TenantInfo));
        assertEquals("Dana Whitfield", text(activity, R.id.lblTenantName));
        assertEquals("Dana Whitfield", text(activity, R.id.lblPrimaryContact));
        assertEquals("217-555-0141", text(activity, R.id.btnHomePhone));
        assertEquals("217-555-0142", text(activity, R.id.btnWorkPhone));
        assertEquals("Gate Code", text(activity, R.id.lblCustomFieldTitle1));
        assertEquals("4412#", text(activity, R.id.lblCustomFieldContents1));
        assertEquals("Front door, code 0921", text(activity, R.id.lblCustomFieldContents4));
        // Rows beyond the project's own fields stay empty.
        assertEquals("", text(activity, R.id.lblCustomFieldTitle5));

        activity.findViewById(R.id.btnMobilePhone).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number is shown with dashes but dialled as digits only.
        assertEquals("tel:2175550143", dial.getDataString());
        // the tenant's details stay out of the crash log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("Dana Whitfield"));
    }

    @Test
    public void moreThanSixCustomFieldsFillTheSixRows() {
        logIn();
        openTask(104, 1011);
        Intent intent = new Intent().putExtra("project_id", "104");
        TenantInfoActivity activity = Robolectric.buildActivity(TenantInfoActivity.class, intent).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Here the end of loading is detected through the latest dialog, which is the loading one,
        // going away.
        waitFor(() -> !loading.isShowing());
        assertEquals("Avery Stone", text(activity, R.id.lblPrimaryContact));
        assertEquals("Lockbox", text(activity, R.id.lblCustomFieldTitle1));
        assertEquals("Tuesday", text(activity, R.id.lblCustomFieldContents6));
    }

    @Test
    public void leavingWhileLoadingClosesTheDialog() throws Exception {
        // a server that takes the requests and has not answered yet
        server.stop();
        int port = Integer.parseInt(System.getProperty("vmm.port"));
        try (ServerSocket slow = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            ActivityController<TenantInfoActivity> controller = Robolectric.buildActivity(TenantInfoActivity.class,
                    new Intent().putExtra("project_id", "101")).setup();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            controller.pause().stop().destroy();
            assertFalse(loading.isShowing());
        }
        // The try block has already closed the socket, which frees the port for a new server so
        // the server field holds a running one again.
        server = ApiServer.start(port);
    }
}
