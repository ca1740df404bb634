// Stand-in for the OneSignal push-service SDK. It keeps the device's tags and subscription state
// as the service would, and notificationReceived(OSNotification) is its receiving end: it hands
// an incoming notification to the handler registered through startInit(...).init(), as the push
// service does when a push arrives for this device.
package com.onesignal;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class OneSignal {

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public enum OSInFocusDisplayOption {
        Notification
    }

    public static class Builder {
        private NotificationReceivedHandler handler;
        private OSInFocusDisplayOption displayOption;

        private Builder() {
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public void init() {
            receivedHandler = handler;
            // The display option is only stored, while the SDK uses it to show a system
            // notification for a push that arrives while the app is in front.
            inFocusDisplayOption = displayOption;
            initDone = true;
        }
    }

    private static boolean initDone;
    private static NotificationReceivedHandler receivedHandler;
    private static OSInFocusDisplayOption inFocusDisplayOption;
    private static final JSONObject tags = new JSONObject();
    private static boolean subscribed = true;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /** Adds or replaces the given tags; a tag sent with an empty value is deleted. */
    public static synchronized void sendTags(JSONObject newTags) {
        Iterator<String> keys = newTags.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = newTags.opt(key);
            try {
                if (value == null || "".equals(value.toString())) tags.remove(key);
                else tags.put(key, value.toString());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * Tags come back at once as a copy, while the SDK's getTags hands them later to a
     * GetTagsHandler.
     */
    public static synchronized JSONObject getTags() {
        try {
            return new JSONObject(tags.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void setSubscription(boolean enable) {
        subscribed = enable;
    }

    public static synchronized boolean getSubscription() {
        return subscribed;
    }

    /**
     * The receiving end: a push that reaches the device. It is delivered to the registered
     * handler only once init() has run and while the device is subscribed; returns whether it
     * was delivered.
     */
    public static boolean notificationReceived(OSNotification notification) {
        NotificationReceivedHandler handler;
        synchronized (OneSignal.class) {
            if (!initDone || !subscribed || receivedHandler == null) return false;
            handler = receivedHandler;
        }
        handler.notificationReceived(notification);
        return true;
    }
}
