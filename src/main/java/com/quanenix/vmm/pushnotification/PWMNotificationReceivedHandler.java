/*
 * Forwards only push notifications that carry additional data. A notification without it is
 * dropped silently, and any failure while building or sending the broadcast is only logged.
 */
package com.quanenix.vmm.pushnotification;

import android.content.Intent;
import android.util.Log;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.quanenix.vmm.application.GlobalState;

import org.json.JSONObject;

/**
 * Re-sends each received OneSignal notification inside the app as a broadcast with the action
 * "com.quanenix.vmm.onPNReceived".
 */
public class PWMNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {

    private static final String     TAG = PWMNotificationReceivedHandler.class.getName();

    @Override
    public void notificationReceived(OSNotification notification) {

        JSONObject dataJSON = notification.payload.additionalData;
        if (dataJSON != null) {
            try {
                String alert = notification.payload.body;
                // optString returns an empty string for a missing key. An absent project_id or
                // task_id therefore makes Double.parseDouble below throw, the catch logs it, and
                // no broadcast is sent.
                String title = dataJSON.optString("title");
                String project_id = dataJSON.optString("project_id");
                String task_id = dataJSON.optString("task_id");

                // broadcast the notification details to the app, and to no other app
                Intent sendIntent = new Intent();
                sendIntent.setAction("com.quanenix.vmm.onPNReceived");
                sendIntent.setPackage(GlobalState.getContext().getPackageName());
                // Ids are parsed as doubles and then truncated, so "12" and "12.0" both give 12,
                // and "12.9" also gives 12.
                sendIntent.putExtra("project_id", (int) Double.parseDouble(project_id));
                sendIntent.putExtra("task_id", (int) Double.parseDouble(task_id));
                sendIntent.putExtra("title", title);
                sendIntent.putExtra("alert", alert);
                GlobalState.getContext().sendBroadcast(sendIntent);
            } catch (Exception e) {
                Log.d(TAG, "Notification Received Exception: " + e.getMessage());
            }
        }
    }
}
