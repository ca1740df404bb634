/*
 * Sets up the app process: on creation it registers crash reporting and push handling, then starts
 * one shared idle-checker thread and the background sync thread. The checker sits in a static
 * field that the synchronized methods create, touch, retime and stop; a null field means no
 * checker runs, and startThread builds one only when it is null. The checker's period comes from
 * the stored passcode duration in minutes, converted to milliseconds. closeApp and onTerminate
 * stop the checker and clear the field, and onTerminate also tells the sync service to stop.
 */
package com.quanenix.vmm.application;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.onesignal.OneSignal;
import com.quanenix.vmm.data.UserPreferences;
import com.quanenix.vmm.pushnotification.PWMNotificationReceivedHandler;
import com.quanenix.vmm.views.ProjectListActivity;

import io.fabric.sdk.android.Fabric;

public class GlobalState extends Application {
    private static final String TAG = GlobalState.class.getName();
    private static GlobalState instance;
    public static IdleChecker idleChecker;

    public static GlobalState getInstance(){
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, so getInstance and getContext return this object to code started below, such
        // as the sync thread, which opens its database through getContext.
        GlobalState.instance = this;
        Fabric.with(this, new Crashlytics());

        OneSignal.startInit(this)
                .setNotificationReceivedHandler(new PWMNotificationReceivedHandler())
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .init();

        // Cleared so that startThread below builds and starts a new checker.
        GlobalState.idleChecker = null;
        this.startThread();
        this.startSync();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs MultiDex at attach time, before onCreate runs.
        MultiDex.install(this);
    }

    public synchronized void resetPeriod() {
        if (idleChecker != null) {
            // Minutes to milliseconds: a duration of 5 gives 5 * 60 * 1000 = 300000 ms, and touch
            // then restarts the idle count from now.
            idleChecker.setPeriod(UserPreferences.getInstance().getPasscode_duration().intValue() * 60 * 1000);
            idleChecker.touch();
        }
        else {
            // No checker yet, so one is created and started; it reads the current duration itself.
            this.startThread();
        }
    }

    public synchronized void resetTimer(){
        Log.d(TAG, "Starting application");
        if (idleChecker != null){
            idleChecker.touch();
        }
    }

    public synchronized void startThread() {
        if (idleChecker == null) {
            idleChecker = new IdleChecker(this, UserPreferences.getInstance().getPasscode_duration().intValue() * 60 * 1000);
            idleChecker.start();
        }
    }

    public synchronized void stopThread() {
        if (idleChecker != null) {
            // Sets the shared stop flag, which the loop reads only after each wait; the interrupt
            // that follows cuts that wait short.
            idleChecker.stopThread();
            idleChecker.interrupt();
            try {
                // The interrupt cuts short the checker's 5 s wait, so its loop reaches the stop
                // flag and should end within this 500 ms wait.
                idleChecker.join(500);
                if (idleChecker.isAlive()) {
                    Log.e(TAG, "Serious problem with thread!");
                    idleChecker.stop();
                }
            }
            catch (Exception e) {
                Crashlytics.log(Log.ERROR, TAG, e.toString());
                e.printStackTrace();
            }
        }
    }

    public synchronized void touch() {
        if (idleChecker != null) {
            idleChecker.touch();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        this.stopThread();
        if (idleChecker != null) {
            idleChecker = null;
        }
        // The sync thread reads this flag after each pass and then schedules no further pass.
        SyncService.getInstance().stopSynchronization();
    }

    /**
     * The reference is cleared here, so that startThread creates a new checker when a screen of
     * the app resumes.
     */
    public void closeApp() {
        this.stopThread();
        this.setIdleCheckerNull();
        ProjectListActivity.removeListeners();
    }

    public void setIdleCheckerNull(){
      if (idleChecker != null) {
          idleChecker = null;
        }
    }

    public synchronized void startSync() {
        SyncService.getInstance().startSynchronization();
    }
}
