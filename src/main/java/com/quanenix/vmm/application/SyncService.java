/*
 * Runs a repeating background sync pass on its own Looper thread, sending locally stored changes
 * to the server. A single instance exists; startSynchronization either starts the thread or, once
 * its Handler exists, posts that instance again as a Runnable. Each pass first sends pending
 * task-status changes one by one, then starts the time-segment chain and the media-upload chain;
 * the end of the media chain clears syncInProgress and schedules the next pass 30 s later unless
 * stop is set. Network answers are posted back onto the Handler, so chain steps and their database
 * work run on the sync thread, and a failed item ends its chain until the next pass.
 */
package com.quanenix.vmm.application;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.quanenix.vmm.callback.CompletionHandler;
import com.quanenix.vmm.data.CompletionHandler.CompletionCallback;
import com.quanenix.vmm.data.UserPreferences;
import com.quanenix.vmm.data.Utilities;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.models.VMMMedia;
import com.quanenix.vmm.models.VMMTask;
import com.quanenix.vmm.models.VMMTimeSegment;
import com.quanenix.vmm.webservice.MediaClient;
import com.quanenix.vmm.webservice.TaskClient;
import com.quanenix.vmm.webservice.TimeSegmentClient;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SyncService extends Thread {
    private static final String TAG = SyncService.class.getName();
    /**
     * Read only when a pass completes: when set, no further pass is scheduled.
     */
    public static boolean stop;
    /**
     * Delay in milliseconds between the end of one pass and the start of the next.
     */
    public static final int interval = 30000;
    /**
     * Created on the sync thread inside run, so everything posted to it runs on that thread.
     */
    public static Handler mHandler;
    /**
     * True while one media upload is in flight; a media chain step that finds it set reports
     * success at once instead of uploading.
     */
    private boolean synMediaStatus = false;
    /**
     * Compared case-insensitively with a failed segment upload's error text; on a match the
     * segment and its task are dropped locally.
     */
    static public final String TASK_UNINVITED_ERROR_CODE = "TASK_UNINVITED_ERROR_CODE";
    /**
     * Opened on the first pass and kept for all later ones.
     */
    private static DatabaseHandler dbHandler;
    public boolean syncInProgress;
    public String syncStatus;
    /**
     * True once the thread's body runs its Looper; passes posted to it later run inside that loop.
     */
    private boolean looping = false;
    /**
     * Built when the class loads; getInstance returns this one object, which is also the Runnable
     * posted for every later pass.
     */
    private static final SyncService _theInstance = new SyncService();
    public static SyncService getInstance() { return _theInstance; }

    public SyncService() {
        super();
        stop = false;
        syncInProgress = false;
        syncStatus = "";
        dbHandler = null;
        synMediaStatus = false;
    }

    public void interrupt() {
        super.interrupt();
    }

    /**
     * Runs first as the thread body and later as a Runnable on this thread's Looper. The null
     * checks keep the Looper and Handler from being created twice, and only the thread body loops.
     */
    public void run() {
        // Captured before anything else: false on the thread's first entry and after an error
        // reset, true when run is a pass posted to the running loop.
        boolean threadBody = !looping;
        try {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            if (mHandler == null) {
                mHandler = new Handler();
            }
            if (!syncInProgress) {
                if (dbHandler == null){
                    // Needs GlobalState.getContext to be set, so the application's onCreate must
                    // have run before the first pass.
                    dbHandler = new DatabaseHandler(GlobalState.getContext());
                }
                // Set until the pass completes, so a pass started meanwhile is skipped.
                syncInProgress = true;
                startSync(new CompletionHandler() {
                    @Override
                    public void onCompletion() {
                        executeSyncCompletedOperations();
                        // Stop is read after the pass, so stopSynchronization lets a running pass
                        // finish but prevents the next one.
                        if (!stop) {
                            // Posts this same instance, so the next pass enters run 30000 ms later
                            // on this thread.
                            mHandler.postDelayed(_theInstance, interval);
                        }
                    }
                });
            }
            else {
                // A pass that arrives while one is still running is skipped; the running pass's
                // own completion schedules the next one.
                Crashlytics.log(Log.INFO, TAG, "Sync is already in Progress");
            }
            // Processes posted callbacks and later passes on this thread. A later pass runs inside
            // this loop and does not loop again.
            if (threadBody) {
                looping = true;
                Looper.loop();
            }
        }
        catch (Throwable t) {
            Crashlytics.log(Log.ERROR, TAG, String.format("halted due to an error %s", t.toString()));
            syncInProgress = false;
            if (threadBody) {
                // The error ended the thread's loop, or came before it: start a pass and loop again.
                looping = false;
                run();
            }
            else {
                // A posted pass failed inside the running loop, so a fresh pass is posted through
                // the existing Handler instead of looping again.
                startSynchronization();
            }
        }
        // Logged at the end of every run call, posted passes included, not only when the thread
        // ends.
        Crashlytics.log(Log.INFO, TAG, "Finishing Background thread");
    }

    /**
     * Clears stop first so the finished pass schedules the next one. Posting is used once the
     * Handler exists because a Java thread can be started only once; the first call starts the
     * thread.
     */
    public void startSynchronization() {
        stop = false;
        if(mHandler != null)
            mHandler.post(_theInstance);
        else
            start();
    }

    public void stopSynchronization() {
        stop = true;
        // Also cleared so that a later startSynchronization is not skipped as already in progress.
        syncInProgress = false;
    }

    /**
     * Called through the pass's completion handler, after which run decides whether to schedule
     * the next pass.
     */
    public void executeSyncCompletedOperations() {
        syncInProgress = false;
        Crashlytics.log(Log.INFO, TAG, "############################SyncService:  Sync finished############################");
    }

    public synchronized void start() {
        super.start();
    }

    /**
     * Chains the steps through callbacks: the status chain runs first, and only when it reports
     * success do the segment and media chains start. A status failure is handed on as success, so
     * the later chains still run.
     */
    void startSync(final CompletionHandler completionHandler) {
        Crashlytics.log(Log.INFO, TAG, "############################SyncService:  Sync Started############################");
        updateTaskStatusWithCompletionHandler(new CompletionCallback() {
            @Override
            public void callbackSuccessHandler(String responseString) {
                // The pass ends with the media chain, which clears syncInProgress.
                submitNewTimeSegmentsWithCompletionHandler(new CompletionCallback() {
                    @Override
                    public void callbackSuccessHandler(String responseString) {
                    }

                    @Override
                    public void callbackFailureHandler(String errorString) {
                    }
                });

                // Started right away, not after the segment chain, so both chains can have
                // requests in flight; their answers are still handled one at a time on the
                // Handler.
                uploadVMMResourcesWithCompletionHandler(new CompletionCallback() {
                    @Override
                    public void callbackSuccessHandler(String responseString) {
                        // Cleared here and again in executeSyncCompletedOperations, which
                        // onCompletion calls.
                        syncInProgress = false;
                        completionHandler.onCompletion();
                    }

                    @Override
                    public void callbackFailureHandler(String errorString) {
                        syncInProgress = false;
                        completionHandler.onCompletion();
                    }
                });
            }

            @Override
            public void callbackFailureHandler(String errorString) {
                syncInProgress = false;
                completionHandler.onCompletion();
            }
        });
    }

    void updateTaskStatusWithCompletionHandler(final CompletionCallback callback) {
        // Fetches one segment whose task status still has to be sent; null means none remains and
        // the chain ends at once as a success.
        final VMMTimeSegment timesegmentToUpdateTaskStatus = dbHandler.timeSegmentsToUpdateStatusToServer();
        if (timesegmentToUpdateTaskStatus == null) {
            callback.callbackSuccessHandler("");
        }
        else {
            // Sends the fixed status "Started" for the segment's project and task.
            updateTaskStatus(timesegmentToUpdateTaskStatus, "Started", new CompletionCallback() {
                @Override
                public void callbackSuccessHandler(String responseString) {
                    Crashlytics.log(Log.INFO, TAG, "Task Status Update Successful");
                    Crashlytics.log(Log.INFO, TAG, responseString);
                    // Flagged as sent and saved before the database is asked again for a pending
                    // segment.
                    timesegmentToUpdateTaskStatus.is_status_updated = 1;
                    dbHandler.updateTimeSegment(timesegmentToUpdateTaskStatus);
                    final VMMTimeSegment timesegment = dbHandler.timeSegmentsToUpdateStatusToServer();
                    if (timesegment == null) {
                        callback.callbackSuccessHandler("");
                    }
                    else {
                        // The lookup above only decides between finishing and recursing; the
                        // recursive call runs its own query.
                        updateTaskStatusWithCompletionHandler(callback);
                    }
                }

                @Override
                public void callbackFailureHandler(String errorString) {
                    Crashlytics.log(Log.ERROR, TAG, "Task Status Update Error");
                    Crashlytics.log(Log.ERROR, TAG, errorString);
                    // A failed update ends this chain as a success and leaves the segment
                    // unflagged, so it is tried again next pass while the other chains still run.
                    callback.callbackSuccessHandler("");
                }
            });
        }
    }

    void updateTaskStatus(final VMMTimeSegment timesegmentObj, String newStatus, final CompletionCallback callback) {
        // The stored user token goes with each request.
        String token = UserPreferences.getInstance().getUser_token();
        TaskClient.getInstance().updateTaskStatus(token, String.valueOf(timesegmentObj.project_id), String.valueOf(timesegmentObj.project_task_id), newStatus, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                // The push the server sends for this change is skipped once.
                Global.getInstance().taskIDUpdatedByVendor = timesegmentObj.project_task_id.intValue();
                // Moves the answer onto the sync thread's Looper, where the rest of the chain and
                // its database work run.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.callbackSuccessHandler("Success");
                    }
                });
            }

            @Override
            public void failure(final RetrofitError error) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.callbackFailureHandler(error.toString());
                    }
                });
            }
        });

    }

    void uploadVMMResourcesWithCompletionHandler(final CompletionCallback callback){
        // An upload is already in flight, so this call reports success immediately and leaves the
        // in-flight upload to finish.
        if (synMediaStatus) {
            callback.callbackSuccessHandler("");
        }
        else {
            final VMMMedia mediaToUploadToServer = dbHandler.resourceToSync();
            if (mediaToUploadToServer == null) {
                // Nothing is left to upload, so records marked deleted are purged; uploaded media
                // are flagged is_deleted further down for this purge.
                dbHandler.removeAllRecordsMarkedDeleted();
                synMediaStatus = false;
                callback.callbackSuccessHandler("");
            }
            else {
                // Set before the request so that a call made while it is in flight starts no
                // second upload.
                synMediaStatus = true;
                uploadVMMResource(mediaToUploadToServer, new CompletionCallback() {
                    @Override
                    public void callbackSuccessHandler(String responseString) {
                        Crashlytics.log(Log.INFO, TAG, "New Resource Uploaded Successfully");
                        Crashlytics.log(Log.INFO, TAG, responseString);
                        final VMMMedia media = dbHandler.resourceToSync();
                        if (media == null) {
                            callback.callbackSuccessHandler("");
                        }
                        else {
                            // Recurses rather than looping, so each upload starts only after the
                            // previous answer has been handled on this thread.
                            uploadVMMResourcesWithCompletionHandler(callback);
                        }
                    }

                    @Override
                    public void callbackFailureHandler(String errorString) {
                        Crashlytics.log(Log.ERROR, TAG, errorString);
                        // An upload failure ends the chain as a success, so the pass still
                        // completes and schedules the next one.
                        callback.callbackSuccessHandler("");
                    }
                });
            }
        }
    }

    void uploadVMMResource(final VMMMedia mediaResource, final CompletionCallback callback) {
        MediaClient.getInstance().uploadMediaForTask(
                UserPreferences.getInstance().getUser_token(),
                "" + mediaResource.project_id,
                "" + mediaResource.project_task_id,
                mediaResource.media_url,
                mediaResource.media_type,
                new Callback<Object>() {
                    @Override
                    public void success(final Object o, Response response) {
                        // Posted like the other chains' answers, so that the media chain's database
                        // work runs on the sync thread and never beside the segment chain's.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The response is read as a map whose success value may arrive as
                                // a number such as 0.0; parsing it as a double and casting gives
                                // 0, and only 0 counts as success.
                                int flag = (int) Double.parseDouble(((Map) o).get("success").toString());
                                if (flag == 0) {
                                    Log.d("Media Upload", "media upload successful");

                                    // A one-thread pool deletes the local file and saves the
                                    // record; shutdown followed by the spin on isTerminated holds
                                    // the sync thread until that work is done, so the next
                                    // resourceToSync query sees the saved record.
                                    ExecutorService poolExecutor =  Executors.newFixedThreadPool(1);
                                    poolExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utilities.deleteFileForFilePath(mediaResource.media_url);
                                            mediaResource.is_deleted = 1;
                                            mediaResource.is_synched = 1;
                                            dbHandler.updateResource(mediaResource);
                                        }
                                    });
                                    poolExecutor.shutdown();
                                    while (!poolExecutor.isTerminated()) {}
                                    // Cleared only after the record is saved, so the next chain
                                    // step may start another upload.
                                    synMediaStatus = false;
                                }
                                else {
                                    Log.e("Media Upload", "media upload failed due to server error");
                                    synMediaStatus = false;
                                    // Ends the chain; the media waits for the next pass.
                                    callback.callbackFailureHandler("media upload failed due to server error");
                                    return;
                                }
                                callback.callbackSuccessHandler("");
                            }
                        });
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("Media Upload", "media upload failed due to Internet Connection error");
                                synMediaStatus = false;
                                // Ends the chain; the media waits for the next pass.
                                callback.callbackFailureHandler("media upload failed due to Internet Connection error");
                            }
                        });
                    }
                }
        );
    }

    void submitNewTimeSegmentsWithCompletionHandler(final CompletionCallback callback){
        // Fetches one stored segment still to be submitted; null means none remains and the chain
        // ends at once.
        final VMMTimeSegment timesegmentToSubmitToServer = dbHandler.timeSegmentsToSubmitToServer();
        if (timesegmentToSubmitToServer == null) {
            callback.callbackSuccessHandler("");
        }
        else {
            submitNewTimeSegment(timesegmentToSubmitToServer, new CompletionCallback() {
                @Override
                public void callbackSuccessHandler(String responseString) {
                    Crashlytics.log(Log.INFO, TAG, "New TimeSegment Uploaded Successfully");
                    Crashlytics.log(Log.INFO, TAG, responseString);
                    final VMMTimeSegment timesegment = dbHandler.timeSegmentsToSubmitToServer();
                    if (timesegment == null) {
                        callback.callbackSuccessHandler("");
                    }
                    else {
                        submitNewTimeSegmentsWithCompletionHandler(callback);
                    }
                }

                @Override
                public void callbackFailureHandler(String errorString) {
                    Crashlytics.log(Log.ERROR, TAG, errorString);
                    // A failed submission ends this chain; the segment stays stored for the next
                    // pass unless the task error branch removed it.
                    callback.callbackSuccessHandler("");
                }
            });
        }
    }

    void submitNewTimeSegment(final VMMTimeSegment timesegmentObj, final CompletionCallback callback){
        TimeSegmentClient.getInstance().addTimeSegment(UserPreferences.getInstance().getUser_token(),
                String.valueOf(timesegmentObj.project_id),
                String.valueOf(timesegmentObj.project_task_id),
                timesegmentObj,
                new CompletionCallback() {
                    @Override
                    public void callbackSuccessHandler(final String responseString) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // When the submitted segment belongs to Global's current task, it
                                // is appended to the in-memory segment list kept there for that
                                // task.
                                if( Global.getInstance().currentTask != null && timesegmentObj.project_task_id.longValue() == Global.getInstance().currentTask.id.longValue()) {
                                    if (Global.getInstance().currentTimeSegmentList != null) { // safety check
                                        Global.getInstance().currentTimeSegmentList.add(timesegmentObj);
                                    }
                                }
                                // Submitted, so the local copy is removed by its mobile id before
                                // the chain asks the database for the next segment.
                                dbHandler.removeRecordWithTimeSegmentMobileID(timesegmentObj.mobile_id);
                                callback.callbackSuccessHandler(responseString);
                            }
                        });
                    }

                    @Override
                    public void callbackFailureHandler(final String errorString) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Crashlytics.log(Log.ERROR, TAG, errorString);
                                // For this error code the task is taken out of the in-memory task
                                // map and the segment deleted locally, so it is not sent again;
                                // any other error keeps the segment.
                                if (TASK_UNINVITED_ERROR_CODE.equalsIgnoreCase(errorString)) {
                                    removeProjectTaskFromTaskMap(timesegmentObj.project_id, timesegmentObj.project_task_id);
                                    dbHandler.removeRecordWithTimeSegmentMobileID(timesegmentObj.mobile_id);
                                }
                                callback.callbackFailureHandler(errorString);
                            }
                        });
                    }
                });
    }

    /**
     * Finds the first task with the given id in the list stored under the project id as an int
     * key; a missing list is treated as empty and nothing changes. Example: project 7 holding
     * tasks 3, 5 and 9, with task 5 removed, leaves 3 and 9 under key 7.
     */
    public void removeProjectTaskFromTaskMap(Long project_id, Long project_task_id) {
        ArrayList<VMMTask> taskList;
        int indexToDelete=-1;
        taskList = Global.getInstance().taskMap.get(project_id.intValue());
        if (taskList == null) {
            taskList = new ArrayList<VMMTask>();
        }
        for(int i=0; i < taskList.size(); i++){
            VMMTask task = taskList.get(i);
            if(task.id.longValue() == project_task_id.longValue()){
                indexToDelete=i;
                break;
            }
        }
        if(indexToDelete>=0){
            taskList.remove(indexToDelete);
            // The same list object, already shortened, is removed and put back under the project's
            // int key.
            Global.getInstance().taskMap.remove(Integer.valueOf(project_id.intValue()));
            Global.getInstance().taskMap.put(project_id.intValue(), taskList);
        }
    }
}
