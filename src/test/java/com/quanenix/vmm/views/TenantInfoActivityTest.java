package com.quanenix.vmm.views;

import static com.quanenix.vmm.views.ImageViewActivityTest.openTask;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.R;
import com.quanenix.vmm.global.Global;

import org.junit.Test;
import org.robolectric.Robolectric;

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
        waitFor(() -> !text(activity, R.id.lblCustomFieldTitle1).isEmpty());

        assertEquals("Maple Court 4B Turnover", text(activity, R.id.lblProjectName_TenantInfo));
        assertEquals("Dana Whitfield", text(activity, R.id.lblTenantName));
        assertEquals("Dana Whitfield", text(activity, R.id.lblPrimaryContact));
        assertEquals("217-555-0141", text(activity, R.id.btnHomePhone));
        assertEquals("217-555-0142", text(activity, R.id.btnWorkPhone));
        assertEquals("Gate Code", text(activity, R.id.lblCustomFieldTitle1));
        assertEquals("4412#", text(activity, R.id.lblCustomFieldContents1));
        assertEquals("Front door, code 0921", text(activity, R.id.lblCustomFieldContents4));
        assertEquals("", text(activity, R.id.lblCustomFieldTitle5));

        activity.findViewById(R.id.btnMobilePhone).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:2175550143", dial.getDataString());
    }
}
