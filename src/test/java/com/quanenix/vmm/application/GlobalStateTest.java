/*
 * Checks what the application's onCreate has set up by the time a test starts. GlobalState is the
 * Robolectric application and Crashlytics is the first Fabric kit. A OneSignal notification
 * becomes an app broadcast carrying the task id. Both the idle checker thread and the sync service
 * thread are running.
 */
package com.quanenix.vmm.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.quanenix.vmm.AppTestBase;

import io.fabric.sdk.android.Fabric;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GlobalStateTest extends AppTestBase {
    @Test
    public void startSetsUpCrashLogPushIdleCheckerAndSync() throws Exception {
        // Robolectric has created the application from the manifest and run its onCreate.
        assertSame(RuntimeEnvironment.getApplication(), GlobalState.getInstance());
        assertTrue(Fabric.getKits().get(0) instanceof Crashlytics);

        // A push reaching the device is handed on in the app as a broadcast.
        OSNotification push = new OSNotification();
        push.payload = new OSNotificationPayload();
        push.payload.body = "Task changed";
        push.payload.additionalData = new JSONObject("{\"title\":\"T\",\"project_id\":1,\"task_id\":2}");
        // notificationReceived returns true, and the resulting broadcast is the last one
        // Robolectric recorded.
        assertTrue(OneSignal.notificationReceived(push));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.quanenix.vmm.onPNReceived", broadcast.getAction());
        // The task_id of 2 from the push's additional data arrives as an int extra; 0 is only the
        // default for a missing extra.
        assertEquals(2, broadcast.getIntExtra("task_id", 0));

        assertTrue(GlobalState.idleChecker.isAlive());
        // mHandler is set some time after the service starts, so the test waits for it before
        // checking that the thread is alive.
        waitFor(() -> SyncService.mHandler != null);
        assertTrue(SyncService.getInstance().isAlive());
    }
}
