// Stand-in for the push service's notification payload (OneSignal SDK): the message text and the
// sender's additional data.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String body;
    public JSONObject additionalData;
}
