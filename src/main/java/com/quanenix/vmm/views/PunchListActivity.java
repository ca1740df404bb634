/*
 * Shows the tasks of the project held in Global.currentProject as a pull-to-refresh list, and lets
 * the user confirm every Scheduled task or complete every Started one. The list is read from
 * Global.taskMap under the project id and shares its objects with that map, so updateTaskStatus
 * edits the status in place. A refresh reloads tasks through TaskClient, drops Pending ones,
 * stores them back in the map and rebuilds the screen with initializeFieldValues. The bulk actions
 * chain one server update per matching task with Bolts Tasks, so the requests run one after
 * another; afterwards, on the main thread, they restyle the buttons and close the progress dialog.
 * If a time segment of one of these tasks is being tracked, Complete All first gets a location,
 * closes that segment in the local database, and only then completes the tasks.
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
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quanenix.vmm.R;
import com.quanenix.vmm.application.DatabaseHandler;
import com.quanenix.vmm.data.CompletionHandler;
import com.quanenix.vmm.data.CreateToast;
import com.quanenix.vmm.data.PunchListAdapter;
import com.quanenix.vmm.data.UserPreferences;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.models.VMMProject;
import com.quanenix.vmm.models.VMMTask;
import com.quanenix.vmm.models.VMMTaskDeserializer;
import com.quanenix.vmm.models.VMMTimeSegment;
import com.quanenix.vmm.webservice.MapClient;
import com.quanenix.vmm.webservice.TaskClient;

import eu.erikw.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Also acts as the LocationListener for the fresh fix that startLocationServices requests;
 * onLocationChanged is the only listener callback with a body.
 */
public class PunchListActivity extends BaseActivity implements LocationListener {
    /**
     * Looked up in initializeFieldValues and shown or hidden by the layout listener, so it is
     * visible only while the description text is cut off.
     */
    private Button btnReadMore_ProjectDescription;
    /**
     * Kept in a field so the next initializeFieldValues call can remove it before adding its
     * replacement.
     */
    private View.OnLayoutChangeListener readMoreLayoutListener;
    PunchListAdapter punchListAdapter;
    /**
     * One progress dialog is shared by Confirm All and Complete All; touching outside it does not
     * dismiss it, so only the code that ends an action closes it.
     */
    private ProgressDialog dialog;
    PullToRefreshListView lvPunchList;
    /**
     * The current project's list as stored in Global.taskMap, not a copy, so any change to its
     * elements is also seen through the map; it is null when the map is null.
     */
    private ArrayList<VMMTask> taskList;

    /**
     * Tag used for both Log and Crashlytics messages.
     */
    private final String TAG = PunchListActivity.class.getName();

    /**
     * Wires the row clicks and pull-to-refresh here; the labels and rows are filled in onResume
     * through initializeFieldValues, so they are rebuilt each time the screen comes back.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_punchlist);

        dialog = new ProgressDialog(this);
        dialog.setCanceledOnTouchOutside(false);

        lvPunchList = (PullToRefreshListView) findViewById(R.id.lvPunchList);
        lvPunchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the tapped task globally, because TaskDetailsActivity takes its task from
                // Global rather than from the intent; the else branch handles a null entry at that
                // position.
                Global.getInstance().currentTask = taskList.get(position);
                if (Global.getInstance().currentTask != null) {
                    openTaskDetails();
                } else {
                    // There is an error here. Task does not exist.
                    AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
                    builder.setTitle("Error");
                    builder.setMessage("Task does not exist");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    Dialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                }

            }


        });

        // The last-updated label uses an abbreviated month, day and 12-hour time with AM/PM, in
        // the US locale so month names stay in English.
        lvPunchList.setShowLastUpdatedText(true);
        lvPunchList
                .setLastUpdatedDateFormat(new SimpleDateFormat("MMM.d h:mm a",
                        Locale.US));
        lvPunchList
                .setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
                {
                    @Override
                    public void onRefresh()
                    {
                        // Reloads from the server by the current project's id as a string; the
                        // result is applied in loadTasksForProjectID.
                        loadTasksForProjectID("" + Global.getInstance().currentProject.id);
                    }
                });



        // Needed by Complete All to find and close the time segment that is being tracked.
        dbHandler = new DatabaseHandler(this);

    }

    /**
     * Rebuilding here picks up status changes made on the details screen while this one was
     * hidden.
     */
    @Override protected void onResume() {
        super.onResume();
        this.initializeFieldValues();
    }

    @Override protected void onDestroy() {
        // A Complete All still waiting for a fix ends with the screen.
        if (locationManager != null) locationManager.removeUpdates(this);
        super.onDestroy();
    }

    /**
     * Closes the screen with a left-to-right slide to match the back direction.
     */
    public void onClickBack(View v) {
        finish();
        overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
    }

    public void onClickReadMore(View v) {

        // This local dialog hides the progress dialog field of the same name; it shows the full
        // project description that the label may have cut off.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_message_popup);

        dialog.setTitle("Task Description");

        TextView text = (TextView) dialog.findViewById(R.id.lblMessage_custompopup);
        text.setText(Global.getInstance().currentProject.description);

        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK_custompopup);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private int iStatusChangeRequestedCount = 0;
    private int iStatusChangedCount = 0;

    /**
     * Does nothing when there are no tasks; otherwise it shows the progress dialog and sends one
     * status update per Scheduled task, in list order.
     */
    public void onClickConfirmAll(View v) {
        // Confirm all scheduled tasks.

        if (taskList != null && taskList.size() != 0) {
            dialog.setMessage("Confirming...");
            dialog.show();

            // An already finished task seeds the chain, so each update below waits for the one
            // before; with no Scheduled tasks the final step runs at once.
            Task<Void> task = Task.forResult(null);
            for(final VMMTask taskObj : taskList) {
                if ("Scheduled".equalsIgnoreCase(taskObj.status)) {
                    // Change status
                    task = task.continueWithTask(new Continuation<Void, Task<Void>>() {
                        @Override
                        public Task<Void> then(Task<Void> task) throws Exception {
                            return updateTaskStatus("" + Global.getInstance().currentProject.id, "" + taskObj.id, "Confirmed");
                        }
                    });
                }
            }

            // Runs after the last queued update has finished, whatever its outcome.
            task.continueWithTask(new Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Void> task) throws Exception {

                    // UI Update on Main Thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (iStatusChangedCount == iStatusChangeRequestedCount) {
                                changeSourceTaskStatus();
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        }
                    });
                    return null;
                }
            });


        }
    }

    /**
     * Chooses between closing the tracked time segment first and completing the tasks directly; a
     * segment counts as tracked when timeSegmentInTracking returns non-null.
     */
    public void onClickCompleteAll(View v) {

        // Stop the current time segment
        VMMTimeSegment currentTimeSegment = dbHandler.timeSegmentInTracking();
        if (currentTimeSegment != null) {
            // First Find out whether the timeSegment In tracking has the task of current project or not

            Boolean isTrackingTaskInThisProject = false;

            // Compares ids as long values, so a segment belongs here only when its project_task_id
            // equals the id of a task in this list.
            for (VMMTask task: taskList) {
                if (currentTimeSegment.project_task_id.longValue() == task.id.longValue()) {
                    isTrackingTaskInThisProject = true;
                    break;
                }
            }

            // This path does not complete anything yet: startLocationServices leads to
            // stopTimeTracking, which records the segment's end and then calls completingAllTasks.
            if (isTrackingTaskInThisProject) {
                // Stop the current task

                // Stop time tracking
                startLocationServices();

            } else {
                // Just complete all the tasks.
                // Complete all started tasks.
                dialog.setMessage("Completing...");
                if (!dialog.isShowing()) {
                    dialog.show();
                }
                completingAllTasks();
            }

        } else {
            // Complete all started tasks.
            dialog.setMessage("Completing...");
            if (!dialog.isShowing()) {
                dialog.show();
            }
            completingAllTasks();

        }
    }

    /**
     * Same sequential chain as Confirm All, but for tasks whose status is Started, each set to
     * Completed.
     */
    void completingAllTasks() {

        Task<Void> task = Task.forResult(null);
        for(final VMMTask taskObj : taskList) {
            if ("Started".equalsIgnoreCase(taskObj.status)) {
                // Change status
                task = task.continueWithTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        return updateTaskStatus("" + Global.getInstance().currentProject.id, "" + taskObj.id, "Completed");
                    }
                });
            }
        }

        // Copies the updated statuses back, restyles the buttons and dismisses the dialog once
        // every update in the chain has run.
        task.continueWithTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Void> task) throws Exception {

                // UI Update on Main Thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (iStatusChangedCount == iStatusChangeRequestedCount) {
                            changeSourceTaskStatus();
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }
                });
                return null;
            }
        });
    }


    /**
     * Refills the project labels and the task list from Global; any exception, such as a missing
     * current project, is only printed, leaving the screen as it was.
     */
    public void initializeFieldValues() {

        try {

            // Show the labels
            TextView lblProjectName = (TextView) findViewById(R.id.lblProjectName);
            TextView lblProjectAddress = (TextView) findViewById(R.id.lblProjectAddress);
            TextView lblProjectDescription = (TextView) findViewById(R.id.lblProjectDescription);

            lblProjectName.setText(Global.getInstance().currentProject.name);
            lblProjectAddress.setText(Global.getInstance().currentProject.address);
            lblProjectDescription.setText(Global.getInstance().currentProject.description);
            btnReadMore_ProjectDescription = (Button) findViewById(R.id.btnReadMoreDescription);

            // Each call replaces the listener of the call before rather than adding another.
            lblProjectDescription.removeOnLayoutChangeListener(readMoreLayoutListener);
            // Runs after each layout pass of the description label, once its final line count and
            // ellipsis state are known.
            readMoreLayoutListener = new View.OnLayoutChangeListener() {

                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    try {
                        //Check if the text is being ellipsized, and if so, show the button
                        TextView lblProjectDescription = (TextView) findViewById(R.id.lblProjectDescription);
                        Layout layout = lblProjectDescription.getLayout();
                        Boolean flag = false;
                        if (layout != null) {
                            int lines = layout.getLineCount();
                            // Only the last shown line is checked: with a text clipped to two
                            // lines, getLineCount is 2 and getEllipsisCount(1) is above 0, so the
                            // button appears; text that fits gives 0 and the button is hidden.
                            if (lines > 0 && layout.getEllipsisCount(lines-1) > 0) {
                                flag = true;
                            }
                        }
                        if (flag){
                            // Its ellipsized
                            btnReadMore_ProjectDescription.setVisibility(View.VISIBLE);
                        } else {
                            btnReadMore_ProjectDescription.setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            lblProjectDescription.addOnLayoutChangeListener(readMoreLayoutListener);

            // Reset first so that a null taskMap leaves taskList null instead of holding the list
            // from an earlier call.
            taskList = null;
            if (Global.getInstance().taskMap != null) {
                // A missing or empty entry for the project closes the screen, so the later methods
                // can count on taskList holding at least one task.
                taskList = Global.getInstance().taskMap.get(Global.getInstance().currentProject.id);

                if (taskList != null && taskList.size() != 0) {
                    loadTaskList(taskList);
                    changeButtonStyle();
                } else {
                    // This is an error
                    finish();
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A new adapter is built on every call, over the same list object, so the rows redraw with the
     * current statuses.
     */
    public void loadTaskList(ArrayList<VMMTask> taskListParam) {
        if (taskListParam != null) {

            PullToRefreshListView lvPunchList = (PullToRefreshListView) findViewById(R.id.lvPunchList);
            punchListAdapter = new PunchListAdapter(this, taskListParam);
            lvPunchList.setAdapter(punchListAdapter);
        }

    }

    public void openTaskDetails() {

        // The details screen gets the current task from Global params.

        Intent taskDetailsIntent = new Intent(this, TaskDetailsActivity.class);
        startActivity(taskDetailsIntent);
    }

    /**
     * For each local task, finds the entry with the same id in the global list and puts the local
     * object at that index; tasks with no match are left out.
     */
    public void changeSourceTaskStatus() {

        ArrayList<VMMTask> globalTaskList = Global.getInstance().taskMap.get(Global.getInstance().currentProject.id);
        for (VMMTask task : taskList) {
            for (int i=0; i< globalTaskList.size(); i++) {
                VMMTask globalTask = globalTaskList.get(i);
                if (task.id.longValue() == globalTask.id.longValue()) {
                    Global.getInstance().taskMap.get(Global.getInstance().currentProject.id).set(i, task);
                    break;
                }
            }
        }

        changeButtonStyle();

        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Counts tasks per status and derives both button backgrounds and titles; statuses outside the
     * four named ones are counted nowhere.
     */
    public void changeButtonStyle() {
        int flagScheduled = 0;
        int flagConfirmed = 0;
        int flagStarted = 0;
        int flagCompleted = 0;

        int confirmBtnStyle = R.drawable.segment_btn_disabled;
        int completeBtnStyle = R.drawable.segment_btn_disabled;
        String confirmTitle = "Confirm All";
        String completeTitle = "Complete All";

        for (VMMTask task : taskList) {
            if ("Scheduled".equalsIgnoreCase(task.status)) {
                flagScheduled++;
            } else if ("Confirmed".equalsIgnoreCase(task.status)) {
                flagConfirmed++;
            } else if ("Started".equalsIgnoreCase(task.status)) {
                flagStarted++;
            } else if ("Completed".equalsIgnoreCase(task.status)) {
                flagCompleted++;
            }
        }

        // Worked case: 2 Scheduled and 1 Started make both buttons selected, and the Started task
        // changes the confirm title to Confirmed. With 3 tasks all Completed, both buttons stay
        // disabled and read Confirmed and Completed.
        if (flagScheduled > 0){
            confirmBtnStyle = R.drawable.segment_btn_selected;
        }

        if (flagScheduled == 0 && flagConfirmed > 0) {
            confirmTitle = "Confirmed";
        }

        if (flagStarted > 0) {
            completeBtnStyle = R.drawable.segment_btn_selected;
            confirmTitle = "Confirmed";
        }

        if (flagCompleted == taskList.size()) {
            confirmTitle = "Confirmed";
            completeTitle = "Completed";
        }

        Button btnConfirmAll = (Button) findViewById(R.id.btnConfirmAll);
        Button btnCompleteAll = (Button) findViewById(R.id.btnCompleteAll);

        btnConfirmAll.setBackgroundResource(confirmBtnStyle);
        btnConfirmAll.setText(confirmTitle);
        btnCompleteAll.setBackgroundResource(completeBtnStyle);
        btnCompleteAll.setText(completeTitle);

        // Rebuilds the adapter so the rows show the same statuses that were just counted.
        this.loadTaskList(taskList);

    }

    /**
     * Null until startLocationServices runs, which is why onDestroy checks it.
     */
    protected LocationManager locationManager;

    /**
     * Uses a last known fix when one exists; otherwise it asks the enabled providers for a new
     * one, or records an error location when none can be used.
     */
    public void startLocationServices() {

        // Acquire a reference to the system Location Manager
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        Location lastLocationWithNetworkProvider = null;
        try {
            // A SecurityException from either lookup is only printed and leaves that fix null, so
            // the code falls through to the provider checks.
            lastLocationWithNetworkProvider = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }

        Location lastLocationWithGPSProvider = null;
        try {
            lastLocationWithGPSProvider = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }

        // Both providers disabled means no fix can arrive, so the segment is closed at once with
        // zero coordinates and the disabled error.
        if (lastLocationWithNetworkProvider == null && lastLocationWithGPSProvider == null) {
            // Either location providers are disabled or No location cannot be determined
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                // Location services disabled error
                Location location = new Location("");
                location.setLatitude(0);
                location.setLongitude(0);
                stopTimeTracking(location, LocationServiceErrorType.LocationServiceDisabledError);
            } else {
                // Can't determine the location error
                try {

                    // Define a listener that responds to location updates
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);

                    // Updates are requested at most every 1000 ms with no minimum distance, from
                    // each enabled provider; the first fix to reach onLocationChanged is the one
                    // used.
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
                    }
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
                    }

                } catch (SecurityException ex) {
                    // Location can not be determined error
                    Location location = new Location("");
                    location.setLatitude(0);
                    location.setLongitude(0);
                    stopTimeTracking(location, LocationServiceErrorType.LocationserviceCannotBeDeterminedError);
                    Crashlytics.log(Log.ERROR, TAG, String.format("Exception in stoppiong TimeTracking : Request Location Update Failed %s", ex.toString()));

                    ex.printStackTrace();
                }

            }
        } else {
            // The network fix is preferred whenever it exists; the GPS fix is used only when the
            // network one is null.
            Location lastLocation = (lastLocationWithNetworkProvider != null) ? lastLocationWithNetworkProvider : lastLocationWithGPSProvider;
            Log.d(TAG, "Location : (" + lastLocation.getLatitude() + ", " + lastLocation.getLongitude() + ")");

            // A known location is looked up as an address, as TimeTrackActivity does.
            stopTimeTracking(lastLocation, LocationServiceErrorType.LocationServiceNoError);
        }

    }



    @Override
    public void onLocationChanged(Location location) {
        // We have got an accurate location. Stop the timer
        // Remove the listener you previously added
        try {
            // Removing this listener stops both providers, so later fixes do not close the segment
            // a second time.
            locationManager.removeUpdates(this);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        stopTimeTracking(location, LocationServiceErrorType.LocationServiceNoError);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }


    /**
     * Writes the completion time, coordinates and a location text into the tracked segment, stores
     * it, and then completes the Started tasks; with no error the text is an address looked up
     * from the coordinates.
     */
    public void stopTimeTracking(final Location location, LocationServiceErrorType errorType) {

        if (errorType == LocationServiceErrorType.LocationServiceNoError) {

            final MapClient mapClient = MapClient.getInstance();

            // The lookup is asynchronous; only its success callback stores the segment and
            // completes the tasks.
            mapClient.getAddressFromLatitudeAndLongitude(location.getLatitude(), location.getLongitude(), new CompletionHandler.CompletionCallback() {
                @Override
                public void callbackSuccessHandler(String strAddress) {
                    Log.d("TimeTrackActivity", "Address Retrieved : " + strAddress);

                    // Record the objects
                    VMMTimeSegment currentTimeSegment = dbHandler.timeSegmentInTracking();
                    // The current time is formatted with a literal Z suffix, and the coordinates
                    // come from the fix that was passed in.
                    currentTimeSegment.completed_datetime = DateTime.now().toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
                    currentTimeSegment.completed_latitude = location.getLatitude();
                    currentTimeSegment.completed_longitude = location.getLongitude();
                    currentTimeSegment.completed_location = strAddress;

                    dbHandler.insertRecordWithTimeSegmentObj(currentTimeSegment);

                    completingAllTasks();
                }

                @Override
                public void callbackFailureHandler(String error) {

                }
            });

        } else {
            // In the error cases the location text holds the error message instead of an address,
            // and the coordinates are the zeros set by the caller.
            String strErrorMessage = "location services disabled";
            if (errorType == LocationServiceErrorType.LocationserviceCannotBeDeterminedError) {
                strErrorMessage = "location cannot be determined";
            }
            // Completed_location
            VMMTimeSegment currentTimeSegment = dbHandler.timeSegmentInTracking();
            currentTimeSegment.completed_datetime = DateTime.now().toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
            currentTimeSegment.completed_latitude = location.getLatitude();
            currentTimeSegment.completed_longitude = location.getLongitude();
            currentTimeSegment.completed_location = strErrorMessage;

            dbHandler.insertRecordWithTimeSegmentObj(currentTimeSegment);

            completingAllTasks();

        }

    }

    /**
     * Created in onCreate and used only by the Complete All path.
     */
    DatabaseHandler dbHandler = null;

    /**
     * Wraps the callback-based TaskClient call in a Bolts Task, so the bulk actions can chain it
     * and wait for it to finish before the next update starts.
     */
    public Task<Void> updateTaskStatus(String strProjectID, String strTaskID, String strStatus) {
        final TaskCompletionSource<Void> tcs = new TaskCompletionSource<Void>();

        TaskClient taskClient = TaskClient.getInstance();
        taskClient.updateTaskStatus(UserPreferences.getInstance().getUser_token(), strProjectID, strTaskID, strStatus, new retrofit.Callback<Object>() {
            @Override
            public void success(Object objectResponse, Response response) {


                // Gson reads untyped JSON numbers as Double, so the success value is parsed
                // through double: 0.0 becomes 0, which this code treats as a successful update.
                Map<String, Object> objResponse = (Map) objectResponse;
                Integer iSuccess = (int) Double.parseDouble(objResponse.get("success").toString());

                if (iSuccess == 0) {
                    // Task update successfully
                    // The push the server sends for this change is skipped once.
                    Global.getInstance().taskIDUpdatedByVendor = Integer.valueOf(strTaskID);
                    // Update status in the tasklist
                    int index = -1;
                    VMMTask task = null;
                    // Finds the task by id; when it is found, its status is changed on the same
                    // object that Global.taskMap holds.
                    for (int i = 0; i < taskList.size(); i++) {
                        task = taskList.get(i);

                        if (Long.parseLong(strTaskID) == task.id) {
                            index = i;
                            break;
                        }
                    }

                    if (index > -1) {
                        task.status = strStatus;
                        taskList.set(index, task);
                    }

                    // Completing the Task lets the chain move on to the next update.
                    tcs.setResult(null);

                } else {
                    // The Task fails, and a toast asks the user to contact support; later steps in
                    // the chain still run.
                    tcs.setError(null);
                    new CreateToast(PunchListActivity.this, "Server Error\nContact customer support for more information.");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                new CreateToast(PunchListActivity.this, "You are currently offline.\nYou must be connected to wifi or your cellular network to perform actions.");
                tcs.setError(null);
                error.printStackTrace();
                Crashlytics.log(Log.ERROR, TAG, "Error in updating task status");

            }
        });

        return tcs.getTask();
    }

    /**
     * Replaces the project's entry in Global.taskMap with the tasks from the server, leaving out
     * Pending ones, or drops the project and closes the screen when no task is left.
     */
    public void loadTasksForProjectID(final String strProjectID) {

        TaskClient taskClient = TaskClient.getInstance();

        taskClient.loadTasksByProjectID(UserPreferences.getInstance().getUser_token(), strProjectID, new retrofit.Callback<Object>() {
            @Override
            public void success(Object objectResponse, Response response) {
                // The refresh spinner is stopped first, so it ends on every path, including the
                // early returns below.
                lvPunchList.onRefreshComplete();

                ArrayList<Map<String,String>> aryResults = (ArrayList<Map<String,String>>) objectResponse;

                // An empty reply is shown as a server error, and the stored list is left
                // unchanged.
                if (aryResults.size() == 0) {
                    new CreateToast(getBaseContext(), "Server Error\nContact customer support for more information.");
                    return;
                }

                VMMTask[] taskArray;

                try {
                    // The untyped reply is serialized back to JSON and read again with
                    // VMMTaskDeserializer, which turns the raw maps into VMMTask objects; any
                    // parse error is printed and the refresh is dropped.
                    JSONArray jsonArray = new JSONArray(new Gson().toJson(aryResults));
                    Gson gson = new GsonBuilder().registerTypeAdapter(VMMTask.class, new VMMTaskDeserializer()).create();
                    taskArray = gson.fromJson(jsonArray.toString(), VMMTask[].class);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }

                ArrayList<VMMTask> downloadedTaskList = new ArrayList<VMMTask>(Arrays.asList(taskArray));

                ArrayList<VMMTask> taskListToAdd = new ArrayList<VMMTask>();
                // Filter out pending status
                for(VMMTask task : downloadedTaskList) {

                    if (!"Pending".equalsIgnoreCase(task.status)) {
                        taskListToAdd.add(task);
                    }
                }

                // Change the task List.
                if (taskListToAdd.size() == 0) {
                    new CreateToast(PunchListActivity.this, "No tasks in this project", Toast.LENGTH_SHORT);
                    int index = -1;
                    // The project is removed from Global.projectList by id, so the project list no
                    // longer offers it once this screen closes.
                    for (int i=0; i< Global.getInstance().projectList.size(); i++) {
                        VMMProject project = Global.getInstance().projectList.get(i);
                        if (project.id == Long.parseLong(strProjectID)) {
                            index = i; break;
                        }
                    }
                    if (index > -1) {
                        Global.getInstance().projectList.remove(index);
                    }
                    finish();
                } else {
                    // Update in the global client
                    Global.getInstance().taskMap.put(Integer.parseInt(strProjectID), taskListToAdd);
                }

                // Re-reads Global.taskMap, so the new list and button styles appear on screen.
                initializeFieldValues();

            }

            @Override
            public void failure(RetrofitError error) {
                lvPunchList.onRefreshComplete();
                new CreateToast(PunchListActivity.this, "You are currently offline.\nYou must be connected to wifi or your cellular network to perform actions.");
                error.printStackTrace();
                Crashlytics.log(Log.ERROR, TAG, String.format("Error while loading tasks for project %s", strProjectID));

            }
        });
    }
}
