// Stand-in for a notification received from the push service (OneSignal SDK).
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
