/*
 * Screen for one task. onCreate empties Global's time segment and media lists, then chains two
 * requests behind one progress dialog: time segments first, and media only from the segment call's
 * success path. Either failure closes the dialog and shows the offline toast. onResume redraws the
 * fields from Global's current project and task on every visit, the first included, and the three
 * onClick handlers open screens that read the lists filled here.
 */
package com.quanenix.vmm.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quanenix.vmm.R;
import com.quanenix.vmm.data.CreateToast;
import com.quanenix.vmm.data.PunchListAdapter;
import com.quanenix.vmm.data.UserPreferences;
import com.quanenix.vmm.data.Utilities;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.models.VMMMedia;
import com.quanenix.vmm.models.VMMMediaDeserializer;
import com.quanenix.vmm.models.VMMTask;
import com.quanenix.vmm.models.VMMTimeSegment;
import com.quanenix.vmm.models.VMMTimeSegmentDeserializer;
import com.quanenix.vmm.webservice.MediaClient;
import com.quanenix.vmm.webservice.TimeSegmentClient;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows Global's current task and opens its time tracking, media and vendor comments. On opening
 * it loads the task's time segments and media from the server into Global, where those screens
 * read them.
 */
public class TaskDetailsActivity extends BaseActivity {

    private static final String TAG = TaskDetailsActivity.class.getName();

    /**
     * One dialog spans both requests: opened in loadTimeSegments, closed by loadMedia's callbacks
     * or by a segment failure.
     */
    private ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taskdetails);

        dialog = new ProgressDialog(this);
        // A touch outside does not close it, so it stays up until a request ends.
        dialog.setCanceledOnTouchOutside(false);

        // The lists of the task opened before must not show for this one, offline or while loading.
        Global.getInstance().currentTimeSegmentList = new ArrayList<VMMTimeSegment>();
        Global.getInstance().currentMediaList = new ArrayList<VMMMedia>();

        // The ids become strings by concatenation with an empty string, so an id of 42 is sent as
        // "42".
        loadTimeSegments("" + Global.getInstance().currentProject.id, "" + Global.getInstance().currentTask.id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The other task screens change the task in Global (status, comments), so it is shown
        // again on every return.
        initializeFieldValues();
    }

    public void onClickBack(View v) {
        finish();
        overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
    }

    public void onClickTimeTracking(View v) {
        // If tapped before loading ends, the next screen finds the empty list that onCreate put in
        // Global.
        startActivity(new Intent(this, TimeTrackActivity.class));
    }

    public void onClickMedia(View v) {
        startActivity(new Intent(this, ImageViewActivity.class));
    }

    public void onClickVendorComments(View v) {
        startActivity(new Intent(this, VendorCommentsActivity.class));
    }

    public void initializeFieldValues() {
        // currentTask and currentProject have to be set by the screen that opened this one;
        // neither is checked for null.
        VMMTask task = Global.getInstance().currentTask;

        TextView lblProjectName = (TextView) findViewById(R.id.lblProjectName);
        TextView lblProjectAddress = (TextView) findViewById(R.id.lblProjectAddress);
        TextView lblTaskStatus = (TextView) findViewById(R.id.lblTaskStatus);
        TextView lblVendorComments = (TextView) findViewById(R.id.lblVendorComments);

        lblProjectName.setText(Global.getInstance().currentProject.name);
        lblProjectAddress.setText(Global.getInstance().currentProject.address);
        lblTaskStatus.setText(task.status);
        lblVendorComments.setText(task.vendor_comments);

        // Description, dates and service window as the punch list shows the task.
        FrameLayout layoutTaskCell = (FrameLayout) findViewById(R.id.layout_TaskCell);
        // Cleared first because onResume calls this on every return; without it each return would
        // add another cell.
        layoutTaskCell.removeAllViews();
        // The adapter gets a one-element list and is asked for position 0 with no view to reuse,
        // so it builds the same cell the punch list draws for this task.
        layoutTaskCell.addView(new PunchListAdapter(this, new ArrayList<VMMTask>(Arrays.asList(task))).getView(0, null, layoutTaskCell));
    }

    /**
     * Loads the task's time segments, then its media. A failed request ends the loading with the
     * offline message.
     */
    public void loadTimeSegments(final String strProjectID, final String strTaskID) {
        dialog.setMessage("Loading task details...");
        // Closed only by the callbacks below.
        dialog.show();

        TimeSegmentClient.getInstance().loadTimeSegmentsByTaskID(UserPreferences.getInstance().getUser_token(), strProjectID, strTaskID, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                try {
                    // The reply, an array of segments, goes back to JSON for the segment
                    // deserializer.
                    Gson gson = new GsonBuilder().registerTypeAdapter(VMMTimeSegment.class, new VMMTimeSegmentDeserializer()).create();
                    // The body comes in as a generic Object, so it is written back to JSON and
                    // read again with the segment deserializer; a reply of [] gives an empty list.
                    VMMTimeSegment[] segmentArray = gson.fromJson(new Gson().toJson(o), VMMTimeSegment[].class);
                    Global.getInstance().currentTimeSegmentList = new ArrayList<VMMTimeSegment>(Arrays.asList(segmentArray));
                } catch (Exception e) {
                    e.printStackTrace();
                    new CreateToast(TaskDetailsActivity.this, Utilities.ERROR_MESSAGE_SERVERERROR);
                }
                // Called after a parse error too, so the media are still requested and the dialog
                // stays open for the second request.
                loadMedia(strProjectID, strTaskID);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the media request is never made and both lists stay empty.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                error.printStackTrace();
                // The task id goes into the log line, e.g. "Error while loading time segments for
                // task 42".
                Crashlytics.log(Log.ERROR, TAG, String.format("Error while loading time segments for task %s", strTaskID));
                new CreateToast(TaskDetailsActivity.this, Utilities.ERROR_MESSAGE_TASKDETAILSPAGE_INTERNETCONNECTIONFAILURE);
            }
        });
    }

    /**
     * strProjectID needs no final because only strTaskID is used inside the anonymous callback.
     */
    public void loadMedia(String strProjectID, final String strTaskID) {
        MediaClient.getInstance().loadMediaForTask(UserPreferences.getInstance().getUser_token(), strProjectID, strTaskID, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                // Closed before parsing, so a parse error toast shows with the dialog already
                // gone.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                try {
                    Gson gson = new GsonBuilder().registerTypeAdapter(VMMMedia.class, new VMMMediaDeserializer()).create();
                    VMMMedia[] mediaArray = gson.fromJson(new Gson().toJson(o), VMMMedia[].class);
                    // A new list object replaces the old one in Global, so any code still holding
                    // the old reference keeps seeing it empty.
                    Global.getInstance().currentMediaList = new ArrayList<VMMMedia>(Arrays.asList(mediaArray));
                } catch (Exception e) {
                    e.printStackTrace();
                    new CreateToast(TaskDetailsActivity.this, Utilities.ERROR_MESSAGE_SERVERERROR);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                error.printStackTrace();
                Crashlytics.log(Log.ERROR, TAG, String.format("Error while loading media for task %s", strTaskID));
                new CreateToast(TaskDetailsActivity.this, Utilities.ERROR_MESSAGE_TASKDETAILSPAGE_INTERNETCONNECTIONFAILURE);
            }
        });
    }
}
