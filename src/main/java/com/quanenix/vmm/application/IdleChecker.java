/*
 * Runs a background loop that opens the passcode screen once the app has been idle longer than a
 * set period. Its state is static and shared by every instance: the last-use time, the period, the
 * stop flag, the context and the wait lock, so the static touch, onPause, onResume, setPeriod and
 * stopThread calls reach whichever checker is running. Each round waits up to 5 s on the lock,
 * then compares the idle time with the period. The isLocked flag in Global keeps a second passcode
 * screen from opening while one is shown; onResume clears it, restarts the idle count and wakes
 * the wait.
 */
package com.quanenix.vmm.application;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.quanenix.vmm.data.UserPreferences;
import com.quanenix.vmm.data.Utilities;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.views.PassCodeActivity;

import java.util.List;

public class IdleChecker extends Thread {
    private final static String TAG = IdleChecker.class.getName();
    private static long period;
    private static long lastUsed;
    private static Context parentContext;
    public static volatile boolean stop;
    public static Object mPauseLock;

    public IdleChecker(Context mContext, long period)
    {
        super();
        // The constructor writes static fields, so a new checker replaces the period, context and
        // lock of any earlier one; the lock must exist before run or onResume uses it.
        this.period = period;
        this.stop = false;
        this.parentContext = mContext;
        mPauseLock = new Object();
    }

    public void run()
    {
        // Starts counting from now, so the first check does not measure against an unset last-use
        // time of zero.
        this.touch();
        do
        {
            synchronized(mPauseLock)
            {
                try
                {
                    // Waiting gives up the lock, so onResume is not held up and its notifyAll
                    // ends the wait.
                    mPauseLock.wait(5000);
                }
                catch (InterruptedException e)
                {
                    Crashlytics.log(Log.ERROR, TAG, "Waiter interrupted!");
                }
                // Measured after the sleep, so a touch or an unlock made during it counts.
                long idle = System.currentTimeMillis() - lastUsed;
                Crashlytics.log(Log.INFO, "IdleChecker in thread", "" + idle);
                // Example: with a period of 300000 ms and the last touch 301000 ms ago, the idle
                // time exceeds the period and the lock is considered.
                if (idle > period)
                {
                    if (Utilities.isEmpty(UserPreferences.getInstance().getPasscode()))
                    {
                        // No passcode is stored, so there is nothing to lock; restarting the count
                        // keeps this branch from being hit on every 5 s round.
                        this.touch();
                    }
                    else
                    {
                        // Opens the screen only when no lock is already in place and the app's
                        // process is in the foreground; otherwise the count restarts.
                        if (!Global.getInstance().isLocked && isApplicationForground())
                        {
                            Global.getInstance().isLocked = true;
                            Intent n = new Intent(parentContext, PassCodeActivity.class);
                            // The context here is the one passed in, such as the Application from
                            // GlobalState, and starting an activity from outside an activity needs
                            // a new task.
                            n.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            parentContext.startActivity(n);
                        }
                        else
                        {
                            this.touch();
                        }
                        Crashlytics.log(Log.INFO, TAG, "Idle for minutes set");
                    }
                }
            }
        }
        while (!stop);
        Crashlytics.log(Log.INFO, TAG, "Finishing Waiter thread");
    }

    /**
     * Scans the running processes for one named after this package with foreground importance; a
     * null list counts as background.
     */
    public Boolean isApplicationForground() {
        Context context = this.parentContext.getApplicationContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public synchronized static void onPause() {
        // Marks the app locked while paused, so the loop opens no passcode screen meanwhile.
        Global.getInstance().isLocked = true;
    }

    public synchronized static void onResume() {
        touch();
        Global.getInstance().isLocked = false;
        synchronized(mPauseLock) {
            mPauseLock.notifyAll();
        }
    }

    public synchronized static void touch() {
        lastUsed = System.currentTimeMillis();
    }

    public synchronized static void stopThread() {
        stop = true;
    }

    public synchronized static void setPeriod(long period) {
        IdleChecker.period = period;
    }
}
