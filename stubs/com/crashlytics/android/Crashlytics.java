// Stand-in for the Crashlytics crash-report kit: its log lines go to android.util.Log, and the
// user details it is given are kept.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static String userIdentifier;
    private static String userEmail;
    private static String userName;

    /**
     * Only logcat gets it; Crashlytics also adds it to crash reports.
     */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static void setUserName(String name) {
        userName = name;
    }
}
