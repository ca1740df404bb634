/*
 * Shows the task held in Global's current project and task, with its time segments and a live
 * timer, and lets the user start or stop tracking it. The start and stop buttons check the
 * database's segment in tracking, then startLocationServices gets a location. It uses a last known
 * fix, a fix delivered later to onLocationChanged, or a 0,0 fallback tagged with an error type.
 * startTimeTracking or stopTimeTracking then records the segment in the database, with the place
 * from MapClient when a real fix exists. After a start, changeCurrentTaskStatusAsStarted marks the
 * task Started and starts the timer runnable; after a stop, initializeFieldValues rebuilds the
 * list. Global, dbHandler and timerHandler are shared by all these paths, and
 * initializeFieldValues must run first because it creates dbHandler and binds the buttons and
 * list.
 */
package com.quanenix.vmm.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.quanenix.vmm.R;
import com.quanenix.vmm.application.DatabaseHandler;
import com.quanenix.vmm.data.CompletionHandler;
import com.quanenix.vmm.data.CreateToast;
import com.quanenix.vmm.data.TimeSegmentListAdapter;
import com.quanenix.vmm.data.Utilities;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.models.VMMProject;
import com.quanenix.vmm.models.VMMTask;
import com.quanenix.vmm.models.VMMTimeSegment;
import com.quanenix.vmm.webservice.MapClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Implementing LocationListener lets this activity receive the updates it requests in
 * startLocationServices; onLocationChanged continues a start or stop that had no last known
 * location.
 */
public class TimeTrackActivity extends BaseActivity implements LocationListener {

    /* Attributes */
    DatabaseHandler dbHandler = null;
    /**
     * Each button is disabled while its start or stop waits for a location. The start button is
     * re-enabled in changeCurrentTaskStatusAsStarted and the stop button at the end of
     * stopTimeTracking.
     */
    private Button btnStartTracking,btnStopTracking;
    private ListView lvTimeSegmentList;
    /**
     * Backs the ListView: onItemClick indexes it by row position, so it must stay the same list,
     * in the same order, that loadTimeSegmentList passed to the adapter.
     */
    private ArrayList<VMMTimeSegment> timeSegmentList;

    private ProgressDialog dialog;

    /**
     * The task and project of the screen as opened; onClickBack restores them after Open Task has
     * switched Global to another task.
     */
    private VMMTask originalTask;
    private VMMProject originalProject;

    public static final String TAG = TimeTrackActivity.class.getName();

    /**
     * Keys for the total time and segment count strings that openTimeSegmentDetails copies from
     * the labels into the detail screen's intent.
     */
    public static final String EXTRA_TOTALSEGMENTTIME = "EXTRA_TOTALSEGMENTTIME";
    public static final String EXTRA_TOTALSEGMENTNUM = "EXTRA_TOTALSEGMENTNUM";

    /**
     * Stays null until the first startLocationServices call, which is why onDestroy checks it
     * before removing updates.
     */
    public LocationManager locationManager;

    // Method Implementation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timetrack);

        // Hide Navigation Bar
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Both Global values must be set; otherwise the screen closes at once and none of the
        // fields or handlers are initialised.
        if(Global.getInstance().currentProject != null && Global.getInstance().currentTask != null) {
            // Kept before Open Task can switch the task: onClickBack puts these objects back.
            originalTask = Global.getInstance().currentTask;
            originalProject = Global.getInstance().currentProject;
            initializeFieldValues();
        } else {
            // The close does not touch Global, so whatever project and task were set stay as they
            // are.
            finish();
            overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
        }
    }

    @Override
    public void onDestroy() {
        // Pending ticks are removed so the runnable does not run against this activity after it is
        // destroyed, and so are the location updates of a start or stop still waiting for a fix.
        timerHandler.removeCallbacks(timerRunnable);
        if(locationManager != null) locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hide Navigation Bar
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Without this restore, the previous screen would see the task chosen through Open Task
     * instead of the one the user came from.
     */
    public void onClickBack(View v) {
        // Restores the project and task as they were when this screen opened, since Open Task in
        // the conflict dialog replaces them in Global.
        Global.getInstance().currentProject = originalProject;
        Global.getInstance().currentTask = originalTask;
        finish();
        overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
    }

    public void onClickReadMore(View v) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_message_popup);
        dialog.setTitle("Task Description");

        // set the custom dialog components - text and button
        TextView text = (TextView) dialog.findViewById(R.id.lblMessage_custompopup);
        // Reads Global's current task, which after Open Task is the tracked task rather than
        // originalTask.
        text.setText(Global.getInstance().currentTask.description);

        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK_custompopup);
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The checks run in this order: a completed task never starts, even when nothing is tracking.
     * Next, no open segment means start; an open segment on this task only shows a toast; one on
     * another task shows the conflict dialog.
     */
    public void onClickStartTracking(View v) {
        VMMTimeSegment timesegment = dbHandler.timeSegmentInTracking();

        if("Completed".equalsIgnoreCase(Global.getInstance().currentTask.status)) {
            // Timer Does not start. Display Toast.
            new CreateToast(this, "Task is already completed.", Toast.LENGTH_SHORT);

        } else if(timesegment == null) {
            // Start Tracking
            btnStartTracking.setEnabled(false);
            // The button stays disabled until the new segment is saved and
            // changeCurrentTaskStatusAsStarted turns it back on.
            startLocationServices("Starting time track...");
        } else if(timesegment.project_task_id.longValue() == Global.getInstance().currentTask.id.longValue()) {
            // Timer is already running
            // Display Toast...
            new CreateToast(this, "Tracking is already started", Toast.LENGTH_SHORT);
        } else {
            // timeSegmentInTracking returns a single segment, so tracking another task blocks this
            // one until it is stopped or opened.
            String msg = "Tracking is already started in task\n\"" + timesegment.task_desc + "\"";

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg)
                    .setPositiveButton("Okay", dialogClickListener)
                    .setNegativeButton("Open Task", dialogClickListener).show();

            // Move to the active task
        }

    }

    /**
     * Whether the location starts or stops tracking is decided afterwards from the database, not
     * from which button was pressed. The location is the network last-known fix if any, else the
     * GPS one. Else a fresh fix is requested, or, when that is impossible, a 0,0 location with an
     * error type is used.
     */
    public void startLocationServices(String message) {
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        Location location_Network = null,location_GPS = null;

        // A SecurityException, raised when location permission is missing, is swallowed and leaves
        // this provider's fix null.
        try {
            location_Network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            e.printStackTrace();

        }

        try {
            location_GPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            e.printStackTrace();
        }



        // With no cached fix, three outcomes follow: request updates, fall back to 0,0 as "cannot
        // be determined", or fall back to 0,0 as "disabled" when neither provider is on.
        if(location_Network == null && location_GPS == null){
            // No last known location available.

            if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                // Put a request for location
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                try {
                    // With enabledOnly set to true, only enabled providers are considered, so null
                    // means none of them meets the fine-accuracy criteria.
                    String bestProvider = locationManager.getBestProvider(criteria, true);
                    if(bestProvider == null) {
                        // Even though providers are enabled, location can not be determined

                        // Start or Stop Timetracking. Create location with latitude = 0 and longitude = 0.

                        Location default_location = new Location("");
                        default_location.setLatitude(0);
                        default_location.setLongitude(0);

                        // The database is checked again here rather than trusting the button,
                        // because the same path serves both start and stop.
                        VMMTimeSegment timesegment = dbHandler.timeSegmentInTracking();
                        if(timesegment == null) {
                            startTimeTracking(default_location,LocationServiceErrorType.LocationserviceCannotBeDeterminedError);
                        } else {
                            stopTimeTracking(default_location,LocationServiceErrorType.LocationserviceCannotBeDeterminedError);
                        }
                    } else {

                        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            // Both enabled providers register this activity with a 1000 ms minimum
                            // interval and 0 m minimum distance. Whichever fix arrives first is
                            // used, and onLocationChanged then removes all updates for this
                            // listener.
                            locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER, 1 * 1000, 0, this);
                        }

                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER, 1 * 1000, 0, this);
                        }

                    }
                } catch (SecurityException e) {
                    // Any error caused by Security Exception
                    Location default_location = new Location("");
                    default_location.setLatitude(0);
                    default_location.setLongitude(0);

                    VMMTimeSegment timesegment = dbHandler.timeSegmentInTracking();
                    if(timesegment == null) {
                        startTimeTracking(default_location,LocationServiceErrorType.LocationserviceCannotBeDeterminedError);
                    } else {
                        stopTimeTracking(default_location,LocationServiceErrorType.LocationserviceCannotBeDeterminedError);
                    }

                    // The fallback start or stop above has already run by the time the error is
                    // logged.
                    Crashlytics.log(Log.ERROR, TAG, e.toString());

                }


            } else {
                // Location Services are disabled
                // Start or Stop Timetracking. Create location with latitude = 0 and longitude = 0.

                Location default_location = new Location("");
                default_location.setLatitude(0);
                default_location.setLongitude(0);

                VMMTimeSegment timesegment = dbHandler.timeSegmentInTracking();
                if(timesegment == null) {
                    startTimeTracking(default_location,LocationServiceErrorType.LocationServiceDisabledError);
                } else {
                    stopTimeTracking(default_location,LocationServiceErrorType.LocationServiceDisabledError);
                }

            }

        } else {
            // A last known location is available

            Location m_location = null;
            // The network fix is preferred whenever it exists, without comparing its age or
            // accuracy with the GPS fix.
            if(location_Network != null){
                m_location = location_Network;
            } else {
                m_location = location_GPS;
            }

            Log.d(TAG,"Location : (" + m_location.getLatitude() + ", " + m_location.getLongitude() + ")");
            VMMTimeSegment timesegment = dbHandler.timeSegmentInTracking();
            if(timesegment == null) {
                startTimeTracking(m_location,LocationServiceErrorType.LocationServiceNoError);
            } else {
                stopTimeTracking(m_location,LocationServiceErrorType.LocationServiceNoError);
            }
        }
    }

    /**
     * Mirrors onClickStartTracking: there is nothing to stop, another task blocks with the same
     * conflict dialog, or this task's open segment is stopped through startLocationServices.
     */
    public void onClickStopTracking(View v) {

        String message = "";
        VMMTimeSegment timesegment = dbHandler.timeSegmentInTracking();
        if(timesegment == null) {
            // Timer Does not start. Display Toast.
            new CreateToast(this, "Please start your tracking first.", Toast.LENGTH_SHORT);

        } else if(timesegment.project_task_id.longValue() != Global.getInstance().currentTask.id.longValue()) {
            // Uses the same dialogClickListener as the start conflict, so Open Task behaves
            // identically from either button.
            message = "Please stop time tracking on task \n\"" + timesegment.task_desc + "\"\nfirst";
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                    .setPositiveButton("Okay", dialogClickListener)
                    .setNegativeButton("Open Task", dialogClickListener).show();

            // Move to the active task or stop the timer on current task

        } else {
            btnStopTracking.setEnabled(false);
            startLocationServices("Stop Tracking...");
        }
    }

    /**
     * Binds the views and rebuilds the segment list for Global's current task. It runs again after
     * a stop and after Open Task, so it must stay safe to repeat. It clears the list, reassigns
     * listeners, and replaces the database handler.
     */
    public void initializeFieldValues() {
        // Each run replaces these objects and handlers, and the list and labels below are rebuilt
        // from scratch.
        dialog = new ProgressDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        lvTimeSegmentList = (ListView) findViewById(R.id.lvTimeSegmentList);
        // The listener reads timeSegmentList by position, which matches the adapter because
        // loadTimeSegmentList receives that same list.
        lvTimeSegmentList.setOnItemClickListener(segmentListOnItemClickListener);

        btnStartTracking = (Button) findViewById(R.id.btnStartTracking);
        btnStopTracking = (Button) findViewById(R.id.btnStopTracking);

        TextView lblProjectName = (TextView) findViewById(R.id.lblProjectName);
        TextView lblProjectAddress = (TextView) findViewById(R.id.lblProjectAddress);

        lblProjectName.setText(Global.getInstance().currentProject.name);
        lblProjectAddress.setText(Global.getInstance().currentProject.address);

        TextView lblTaskDescription = (TextView) findViewById(R.id.lblTaskDescription);
        lblTaskDescription.setText(Global.getInstance().currentTask.description);

        // After each layout, the description's last line is checked for ellipsis. For example,
        // with a three-line limit and longer text, getEllipsisCount(2) is above 0, so Read More is
        // shown; otherwise it is hidden.
        lblTaskDescription.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                try {
                    // Get text description TextView and its layout...
                    // Get the  lines count (ex. 1, 2, 3...)...
                    TextView lblTaskDescription = (TextView) findViewById(R.id.lblTaskDescription);
                    Layout layout = lblTaskDescription.getLayout();
                    Boolean isDescriptionEllipsized = false;
                    // The layout is null until the view has been measured, in which case Read More
                    // is hidden.
                    if (layout != null) {

                        int lines = layout.getLineCount();
                        if (lines > 0) {

                            // Check if text is ellipsized
                            if (layout.getEllipsisCount(lines - 1) > 0) {
                                isDescriptionEllipsized = true;
                            }
                        }
                    }

                    Button btnReadMore_taskdetail = (Button) findViewById(R.id.btnReadMore);

                    // Display Read More 'button' only if the text string is ellipsized
                    // Otherwise hide the 'button'
                    if (isDescriptionEllipsized == true) {
                        btnReadMore_taskdetail.setVisibility(View.VISIBLE);
                    } else {
                        btnReadMore_taskdetail.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A fresh handler is created on every call, so dbHandler is null until the first
        // initializeFieldValues and other methods rely on this having run.
        dbHandler = new DatabaseHandler(this);
        VMMTimeSegment timesegment = dbHandler.timeSegmentInTracking();

        // Stop Time Tracking Here... If we can not find the task in the application...
        if(timesegment != null) {
            boolean flag_found = false;
            // taskMap is keyed by int here, so the segment's long project id is narrowed with
            // intValue.
            ArrayList<VMMTask> taskList = Global.getInstance().taskMap.get(timesegment.project_id.intValue());
            if(taskList != null && taskList.size() > 0) {
                for (VMMTask task : taskList) {
                    if(timesegment.project_task_id.longValue() == task.id.longValue()) {
                        flag_found = true;
                        break;
                    }
                }
            }

            // An open segment whose task is not in the app's task list is deleted. The local
            // variable still holds it, so the runnable is posted below; its first run finds
            // nothing in tracking, logs, and does not reschedule.
            if(!flag_found) {
                // Stop the timetracking...
                dbHandler.removeRecordWithTimeSegmentMobileID(timesegment.mobile_id);
            }
        }

        if(timesegment != null) {
            // A zero delay runs the first tick on the next message loop pass; the runnable then
            // keeps rescheduling itself while the open segment belongs to the shown task.
            timerHandler.postDelayed(timerRunnable, 0);
        }



        // This stores the list of time segments for the selected task.
        if(timeSegmentList == null) {
            // The list object is reused and cleared rather than replaced, so the item click
            // listener keeps reading the current contents.
            timeSegmentList = new ArrayList<VMMTimeSegment>();
        }

        if(timeSegmentList.size() > 0) {
            timeSegmentList.clear();
        }

        // Segments come first from Global's list, filtered to this task, then from the local
        // database. For example, 2 matching Global entries and 1 local one give 3 rows before
        // sorting.
        if(Global.getInstance().currentTimeSegmentList != null && Global.getInstance().currentTimeSegmentList.size() > 0) {
            for (VMMTimeSegment segment : Global.getInstance().currentTimeSegmentList) {
                // Only the shown task's segments; after Open Task the list holds another task's.
                if (segment.project_task_id.longValue() == Global.getInstance().currentTask.id.longValue())
                    timeSegmentList.add(segment);
            }
        }

        ArrayList<VMMTimeSegment> localTimeSegmentList = dbHandler.timeSegmentsForProjectTask(Global.getInstance().currentTask.id.longValue());


        if(localTimeSegmentList.size() > 0) {
            for (VMMTimeSegment segment : localTimeSegmentList) {
                timeSegmentList.add(segment);
            }
        }

        // Sorting needs every segment to have a non-null created_at, since the comparator calls
        // compareTo on it.
        Collections.sort(timeSegmentList,new VMMTimeSegmentComparatorByCreatedDateInDescOrder());

        loadTimeSegmentList(timeSegmentList);

    }

    /**
     * A new adapter is set on each call. The count label shows the list size, for example "3", and
     * the total label shows Utilities' total for the same list.
     */
    public void loadTimeSegmentList(ArrayList<VMMTimeSegment> timesegmentListParam) {
        TimeSegmentListAdapter timesegmentListAdapter = new TimeSegmentListAdapter(this, timesegmentListParam);
        lvTimeSegmentList.setAdapter(timesegmentListAdapter);

        TextView lblTimeSegments = (TextView) findViewById(R.id.lblTimeSegments);
        TextView lblTotalTime = (TextView) findViewById(R.id.lblTotalTime);

        lblTimeSegments.setText(String.format("%d",timesegmentListParam.size()));
        lblTotalTime.setText(Utilities.calculateTotalTimeForTask(timesegmentListParam));
    }

    // + Timer functionality

    Handler timerHandler = new Handler();
    /**
     * Each tick recomputes the elapsed time from the open segment's start time instead of counting
     * ticks, so a delayed tick still shows the right value.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            VMMTimeSegment timesegment = dbHandler.timeSegmentInTracking();

            if(timesegment != null) {
                // When the open segment belongs to another task, the label is left unchanged and
                // the runnable is not posted again, which ends the ticking.
                if(timesegment.project_task_id.longValue() == Global.getInstance().currentTask.id.longValue()) {

                    try {
                        // Elapsed seconds are wall-clock milliseconds minus the parsed start,
                        // divided by 1000. A null from DateFromString raises the
                        // NullPointerException caught below, which also ends the ticking.
                        int elapsedTimeInSeconds = (int) ((System.currentTimeMillis() - Utilities.DateFromString(timesegment.started_datetime).getTime()) / 1000);

                        // For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown
                        // as 01:02:05. Hours are not wrapped, so 90000 seconds shows 25:00:00.
                        int minutes = (elapsedTimeInSeconds / 60) % 60;
                        int hours = (elapsedTimeInSeconds / 3600);
                        int seconds = elapsedTimeInSeconds % 60;


                        TextView lblTimer = (TextView) findViewById(R.id.lblTimer);
                        lblTimer.setText(String.format("%02d:%02d:%02d",hours,minutes,seconds));
                        // Rescheduling only here keeps the timer alive just as long as the shown
                        // task has the open segment.
                        timerHandler.postDelayed(this, 1000);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Crashlytics.log(Log.ERROR, TAG, "Error In Start Tracking");
                        Crashlytics.log(Log.ERROR, TAG, e.toString());
                    }
                }
            } else {
                // With no open segment, only an error is logged and the runnable is not posted
                // again.
                Crashlytics.log(Log.ERROR, TAG, "Error In Start Tracking");
            }
        }
    };

    // - Timer functionality

    // + Load Time Segment Detail view
    AdapterView.OnItemClickListener segmentListOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The segment number is 1-based, and the list is sorted newest first, so number 1 is
            // the most recently created segment.
            Global.getInstance().currentTimeSegment = timeSegmentList.get(position);
            Global.getInstance().currentTimeSegmentNumber = position + 1;
            // Open the Time Segment Details View
            openTimeSegmentDetails();
        }
    };

    /**
     * The totals passed on are the label texts as currently shown, not values recomputed from the
     * list.
     */
    public void openTimeSegmentDetails() {
        TextView lblTotalTime = (TextView) findViewById(R.id.lblTotalTime);
        TextView lblTimeSegments = (TextView) findViewById(R.id.lblTimeSegments);
        Intent timesegmentDetailsIntent = new Intent(this, TimeSegmentDetailActivity.class);

        timesegmentDetailsIntent.putExtra(EXTRA_TOTALSEGMENTTIME,lblTotalTime.getText().toString());
        timesegmentDetailsIntent.putExtra(EXTRA_TOTALSEGMENTNUM,lblTimeSegments.getText().toString());

        startActivity(timesegmentDetailsIntent);
        overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);


    }
    //  - Load Time Segment Detail view

    /* Location Service Part here */

    // + Location Listener callbacks
    @Override
    public void onLocationChanged(Location location) {

        try {
            // Updates are removed before acting, so a second fix from the other provider cannot
            // start or stop tracking a second time.
            locationManager.removeUpdates(this);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // The database decides start or stop, just as in the fallback branches of
        // startLocationServices.
        VMMTimeSegment timesegment = dbHandler.timeSegmentInTracking();
        if(timesegment == null) {
            startTimeTracking(location, LocationServiceErrorType.LocationServiceNoError);
        } else {
            stopTimeTracking(location, LocationServiceErrorType.LocationServiceNoError);
        }

    }

    /**
     * With a real fix, the segment is saved only after MapClient returns a place string. With an
     * error type, it is saved at once with 0,0 and the error text as the start place.
     */
    public void startTimeTracking(Location location, LocationServiceErrorType errorType) {

        if(errorType == LocationServiceErrorType.LocationServiceNoError) {
            // We are good to go
            // Start Tracking
            MapClient.getInstance().getAddressFromLatitudeAndLongitude(location.getLatitude(), location.getLongitude(), new CompletionHandler.CompletionCallback() {
                @Override
                public void callbackSuccessHandler(String responseString) {
                    Log.d("TimeTrackActivity", "Address Retrieved : " + responseString);

                    VMMTimeSegment tempTimeSegment = new VMMTimeSegment();

                    // Project, task and description are read from Global when the callback runs,
                    // not when the button was pressed.
                    tempTimeSegment.project_id = Global.getInstance().currentTask.project_id.longValue();
                    tempTimeSegment.project_task_id = Global.getInstance().currentTask.id.longValue();
                    tempTimeSegment.started_datetime = Utilities.getCurrentDateTime();
                    tempTimeSegment.started_latitude = location.getLatitude();
                    tempTimeSegment.started_longitude = location.getLongitude();
                    tempTimeSegment.started_location = responseString;
                    tempTimeSegment.task_desc = Global.getInstance().currentTask.description;

                    tempTimeSegment.is_status_updated = 0;
                    tempTimeSegment.is_contents_submitted = 0;


                    dbHandler.insertRecordWithTimeSegmentObj(tempTimeSegment);
                    Log.d(TAG,"Time Tracking Started");

                    changeCurrentTaskStatusAsStarted(tempTimeSegment.project_id,tempTimeSegment.project_task_id);

                }

                @Override
                public void callbackFailureHandler(String errorString) {
                    return;
                }
            });
        } else {
            // The error text takes the place of the geocoded address in started_location.
            String strErrorMessage = "";
            if(errorType == LocationServiceErrorType.LocationserviceCannotBeDeterminedError) {
                strErrorMessage = "location cannot be determined";
            } else {
                strErrorMessage = "location services disabled";
            }



            VMMTimeSegment tempTimeSegment = new VMMTimeSegment();

            tempTimeSegment.project_id = Global.getInstance().currentTask.project_id.longValue();
            tempTimeSegment.project_task_id = Global.getInstance().currentTask.id.longValue();

            tempTimeSegment.started_datetime = Utilities.getCurrentDateTime();
            tempTimeSegment.started_latitude = 0.0;
            tempTimeSegment.started_longitude = 0.0;
            tempTimeSegment.started_location = strErrorMessage;

            tempTimeSegment.task_desc = Global.getInstance().currentTask.description;

            tempTimeSegment.is_status_updated = 0;
            tempTimeSegment.is_contents_submitted = 0;


            dbHandler.insertRecordWithTimeSegmentObj(tempTimeSegment);

            changeCurrentTaskStatusAsStarted(tempTimeSegment.project_id,tempTimeSegment.project_task_id);
        }

    }

    /**
     * Marks the task as Started both in the taskMap list and on Global's currentTask, which may be
     * different objects, then starts the timer and re-enables the start button. It requires
     * taskMap to hold a list for the project, because the loop uses it without a null check.
     */
    public void changeCurrentTaskStatusAsStarted(Long project_id, Long project_task_id) {

        ArrayList<VMMTask> taskList = Global.getInstance().taskMap.get(project_id.intValue());
        for(int taskIndex = 0; taskIndex < taskList.size(); taskIndex++) {
            VMMTask task = taskList.get(taskIndex);
            if(project_task_id.longValue() == task.id.longValue()) {
                // Change status of the task
                task.status = "Started";
                taskList.set(taskIndex,task); // This may not be needed.
                break;
            }
        }
        // The same list is put back under the same int key.
        Global.getInstance().taskMap.put(project_id.intValue(), taskList);

        // Change status of the global current task now.
        Global.getInstance().currentTask.status = "Started";
        // Posting here begins the on-screen timer for the segment just inserted.
        timerHandler.postDelayed(timerRunnable, 0);
        btnStartTracking.setEnabled(true);
    }

    /**
     * Completes the open segment read from the database at the moment of saving, fills its
     * completed_ fields, and writes it back through the same insertRecordWithTimeSegmentObj call
     * used at start. It then rebuilds the screen and resets the timer.
     */
    public void stopTimeTracking(Location location, LocationServiceErrorType errorType) {

        if(errorType == LocationServiceErrorType.LocationServiceNoError) {
            // We are good to go
            // Stop Tracking
            MapClient.getInstance().getAddressFromLatitudeAndLongitude(location.getLatitude(), location.getLongitude(), new CompletionHandler.CompletionCallback() {
                @Override
                public void callbackSuccessHandler(String responseString) {
                    Log.d("TimeTrackActivity", "Address Retrieved : " + responseString);

                    try {
                        VMMTimeSegment tempTimeSegment = dbHandler.timeSegmentInTracking();
                        DateTime now = DateTime.now();
                        // The Z in the pattern is a quoted literal, not a zone offset, so the
                        // string carries the device's local time followed by a Z.
                        String dateString = now.toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
                        tempTimeSegment.completed_datetime = dateString;
                        tempTimeSegment.completed_latitude = location.getLatitude();
                        tempTimeSegment.completed_longitude = location.getLongitude();
                        tempTimeSegment.completed_location = responseString;

                        dbHandler.insertRecordWithTimeSegmentObj(tempTimeSegment);

                        // The rebuild comes before removeCallbacks, so any tick that
                        // initializeFieldValues posts is cancelled as well, and the label ends at
                        // 00:00:00.
                        initializeFieldValues();
                        timerHandler.removeCallbacks(timerRunnable);
                        TextView lblTimer = (TextView) findViewById(R.id.lblTimer);
                        lblTimer.setText("00:00:00");
                        btnStopTracking.setEnabled(true);
                    } catch (Exception e) {
                        Crashlytics.log(Log.ERROR, TAG, "Error while stopping time track");
                        Crashlytics.log(Log.ERROR,TAG, e.toString());
                    }

                }

                @Override
                public void callbackFailureHandler(String errorString) {
                    return;
                }
            });
        } else {
            String strErrorMessage = "";
            if(errorType == LocationServiceErrorType.LocationserviceCannotBeDeterminedError) {
                strErrorMessage = "location cannot be determined";
            } else {
                strErrorMessage = "location services disabled";
            }

            VMMTimeSegment tempTimeSegment = dbHandler.timeSegmentInTracking();
            DateTime now = DateTime.now();
            String dateString = now.toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
            tempTimeSegment.completed_datetime = dateString;
            // In this branch the location is the 0,0 fallback built in startLocationServices.
            tempTimeSegment.completed_latitude = location.getLatitude();
            tempTimeSegment.completed_longitude = location.getLongitude();
            tempTimeSegment.completed_location = strErrorMessage;

            dbHandler.insertRecordWithTimeSegmentObj(tempTimeSegment);

            initializeFieldValues();
            timerHandler.removeCallbacks(timerRunnable);
            TextView lblTimer = (TextView) findViewById(R.id.lblTimer);
            lblTimer.setText("00:00:00");
            btnStopTracking.setEnabled(true);
        }

    }

    /**
     * These provider callbacks only log; they do not start, stop or cancel a pending request.
     */
    @Override
    public void onProviderDisabled(String provider) {
        Log.d(TAG,"Provider Disabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG,"Provider Enabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG,"Provider Status Changed");
    }

    // - Location Listener callbacks

    // Action Listeners
    DialogInterface.OnClickListener dialogClickListener =
            new DialogInterface.OnClickListener() {
                // Shared by both conflict dialogs: Okay only closes the dialog, and Open Task
                // switches to the task that owns the open segment.
                @Override
                public void onClick(DialogInterface alertDialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:

                            break;

                        // Scans every project's task list for the open segment's task. The inner
                        // break leaves only the task loop, so flag_found stops the project loop
                        // too.
                        case DialogInterface.BUTTON_NEGATIVE:
                            Boolean flag_found = false;

                            // Open the task that was started... Else remove the time segment in tracking

                            VMMTimeSegment timesegment = dbHandler.timeSegmentInTracking();

                            for (VMMProject project : Global.getInstance().projectList) {
                                // Here taskMap is looked up by project.id, and every project in
                                // projectList needs a list, since it is iterated without a null
                                // check.
                                ArrayList<VMMTask> taskList = Global.getInstance().taskMap.get(project.id);
                                for (VMMTask task : taskList) {
                                    if (timesegment.project_task_id.longValue() == task.id.longValue()) {
                                        flag_found = true;
                                        Global.getInstance().currentProject = project;
                                        Global.getInstance().currentTask = task;
                                        // The screen rebuilds for the found task, while
                                        // originalTask and originalProject keep the values for
                                        // onClickBack.
                                        initializeFieldValues();
                                        break;
                                    }

                                }
                                if(flag_found) {
                                    break;
                                }
                            }

                            // When no project owns the segment's task, the open segment is
                            // deleted, the timer stops, and starting is allowed again.
                            if(!flag_found) {
                                dbHandler.removeRecordWithTimeSegmentMobileID(timesegment.mobile_id);

                                timerHandler.removeCallbacks(timerRunnable);
                                TextView lblTimer = (TextView) findViewById(R.id.lblTimer);
                                lblTimer.setText("00:00:00");

                                btnStartTracking.setEnabled(true);
                            }

                            break;
                    }
                }
            };

    // Sorting functionality
    /* Comparator class for sorting, which sorts the time segments by creation date in descending order */
    public class VMMTimeSegmentComparatorByCreatedDateInDescOrder implements Comparator<VMMTimeSegment> {
        @Override
        public int compare(VMMTimeSegment o1, VMMTimeSegment o2) {

            // This method for Desc order
            return o2.created_at.compareTo(o1.created_at);
        }
    }
}
