/*
 * Shows the photos and videos attached to the current project task in a grid, and uploads the ones
 * captured on the device. onCreate merges the shared in-memory media list with the unsynced
 * database rows for the task. Every later change edits mediaList and then calls reloadData, which
 * rebuilds the grid adapter. New images come from the camera or from a multi-image picker
 * processed on an AsyncTask, and both paths end in addMediaToArrayWithMediaURL, which writes the
 * file, inserts a database row and puts the item first in the list. Deletion and preview branch on
 * source_type "local" versus "server", and uploadMedia sends the local items one after another
 * through a Bolts task chain before closing the activity.
 */
package com.quanenix.vmm.views;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.quanenix.vmm.R;
import com.quanenix.vmm.application.DatabaseHandler;
import com.quanenix.vmm.application.GlobalState;
import com.quanenix.vmm.data.CreateToast;
import com.quanenix.vmm.data.MediaGridAdapter;
import com.quanenix.vmm.data.UserPreferences;
import com.quanenix.vmm.data.Utilities;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.models.VMMMedia;
import com.quanenix.vmm.webservice.MediaClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import me.nereo.multi_image_selector.MultiImageSelector;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ImageViewActivity extends AppCompatActivity{

    private GridView gvMedia;
    private RelativeLayout layout_ImagePreviewPanel;
    private ImageView img_AysncImagePreview;

    /**
     * Working copy shown in the grid. New items go in at index 0, and the positions passed to
     * deleteMedia and playMedia index this list.
     */
    private ArrayList<VMMMedia> mediaList;
    /**
     * Spinner dialog shared by server deletion and album processing. It is made non-cancelable in
     * onCreate, so Back does not dismiss it while the work runs.
     */
    private ProgressDialog dialog;
    private ProgressDialog uploadProgressBar;
    /**
     * Request codes that onActivityResult matches to tell the camera result from the picker
     * result.
     */
    final int ACTION_CODE_TAKEPHOTO = 111;
    final int ACTION_CODE_TAKEVIDEO = 112;
    final int ACTION_CODE_CHOOSEPHOTO = 113;

    /**
     * Request code that onRequestPermissionsResult matches to find the reply to the combined
     * camera and storage request.
     */
    private static final int PERMISSION_REQUEST_STORAGE = 123;

    /**
     * uploadSubmittedMediaNumber is counted before the upload chain starts, and
     * uploadedMediaNumber grows on each successful response. Their ratio drives the progress bar.
     */
    private int uploadedMediaNumber = 0;
    private int uploadSubmittedMediaNumber = 0;

    DatabaseHandler dbHandler = null;

    /**
     * Absolute path of the file the camera app is asked to write. It is set before the camera is
     * launched and read back when ACTION_CODE_TAKEPHOTO returns.
     */
    String mCurrentPhotoPath;

    private static final String TAG = ImageViewActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imageview);
        layout_ImagePreviewPanel = (RelativeLayout)findViewById(R.id.layout_ImagePreviewPanel);
        img_AysncImagePreview = (ImageView)findViewById(R.id.img_AysncImagePreview);
        if (Global.getInstance().currentMediaList != null) {
            // The copy means items added or removed here do not change the list held by Global.
            mediaList = new ArrayList<>(Global.getInstance().currentMediaList);
        } else {
            // When no shared list exists yet, an empty one is stored in Global, so the grid starts
            // with only the unsynced rows.
            Global.getInstance().currentMediaList = new ArrayList<VMMMedia>();
            mediaList = new ArrayList<>(Global.getInstance().currentMediaList);
        }

        /* Getting media that has not been synchronized yet */
        dbHandler = new DatabaseHandler(this);
        // Requires Global's currentTask to be set. Rows saved earlier for this task and not yet
        // synced are appended after the shared items.
        ArrayList<VMMMedia> noSynchedMediaList = new ArrayList<VMMMedia>(dbHandler.resourcesForProjectTask(Global.getInstance().currentTask.id.longValue()));
        mediaList.addAll(noSynchedMediaList);
        // Setup grid view
        gvMedia = (GridView)this.findViewById(R.id.gvMedia);
        reloadData();
        // A tap only redraws the visible cells. It does not open, preview or delete the item.
        gvMedia.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                GridView gr = (GridView) parent;
                gr.invalidateViews();
            }
        });
        // Horizontal bar from 0 to 100 used by uploadMedia. It is non-cancelable, so Back cannot
        // hide it during the chain.
        uploadProgressBar = new ProgressDialog(this);
        uploadProgressBar.setCancelable(false);
        uploadProgressBar.setMessage("Uploading Files ...");
        uploadProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);

        // Permissions are checked on every creation, before any capture or pick is attempted.
        requestForCameraAndExternalStoreageReadWritePermission();
        overridePendingTransition(R.anim.inrighttoleft, R.anim.outrighttoleft);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the grid whenever the activity returns to the foreground, for example after the
        // camera or picker screen closes.
        reloadData();
    }

    //request for permission if not given

    /*************************************************************************
     * Function Name     :   requestForCameraAndExternalStoreageReadWritePermission
     * Purpose           :   This function is used to request Permission for a given services
     *************************************************************************/
    private void requestForCameraAndExternalStoreageReadWritePermission()
    {
        // If we don't have permission yet, request it
        if (    (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                ||  (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                ||  (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            Crashlytics.log(Log.INFO, TAG, "Requesting for Permissions");
            // Permission was denied by the user before
            if (    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    ||  ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    ||  ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // Show a dialog informing user how the permission will be used
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The explanation dialog is shown at the same moment as the system request below,
                // not before it. It has no buttons and nothing waits for it.
                builder
                        .setMessage("We need to read/write pictures on disk for you to continue your evaluation.")
                        .setTitle("Why we need these permissions?");
                builder.create().show();
            }
            // All three permissions are requested together whenever any one is missing. The reply
            // arrives in onRequestPermissionsResult under PERMISSION_REQUEST_STORAGE.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA}, PERMISSION_REQUEST_STORAGE);
        }
    }

    /*************************************************************************
     * Function Name     :   onRequestPermissionsResult
     * Purpose           :   overriding base class function so that app closes
     *                       if user denies permission for storage
     *************************************************************************/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the reply to the storage and camera request is handled. Any other request code does
        // nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_STORAGE: {
                // A denial of any of the three permissions closes the activity. An empty result
                // array makes the loop do nothing, so the activity stays open.
                for (int i=0; i<permissions.length; i++) {
                    if (   (grantResults[i]==PackageManager.PERMISSION_DENIED) &&
                            (    (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) ||
                                    (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE))  ||
                                    (permissions[i].equals(Manifest.permission.CAMERA)))
                            )
                    {
                        new CreateToast(this, "Please allow external storage read/write permissions to continue adding pictures to your evaluations");
                        // Finishing here ends the screen before any denied feature can be used.
                        // The return stops the loop after the first denial.
                        this.finish();
                        return;
                    }
                }
                return;
            }
        }
    }

    public void onClickTakePhoto(View v)
    {
        dispatchTakePictureIntent();
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // Utilities creates the target file. Its path is kept in the field because the
                // camera result does not report where a photo written to EXTRA_OUTPUT went. If
                // creation fails, the stack trace is printed and the camera is not launched.
                photoFile = Utilities.createImageFile();
                mCurrentPhotoPath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match a FileProvider declared in the manifest, or
                // getUriForFile throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.example.android.fileprovider",
                        photoFile);

                // Every activity that can handle the capture intent gets read and write access to
                // the content URI, so whichever camera app runs can write the photo into it.
                List<ResolveInfo> resInfoList = GlobalState.getContext().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    GlobalState.getContext().grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The result comes back to onActivityResult with ACTION_CODE_TAKEPHOTO, and the
                // photo is already at mCurrentPhotoPath.
                startActivityForResult(takePictureIntent, ACTION_CODE_TAKEPHOTO);
            }
        }
    }

    public void onClickChoosePhoto(View v)
    {
        // Opens the picker in multi-select mode for up to 100 images with no camera tile. The
        // chosen file paths come back in onActivityResult under the "select_result" extra.
        MultiImageSelector.create(this)
                .showCamera(false)
                .count(100)
                .multi()
                .start(this, ACTION_CODE_CHOOSEPHOTO);
    }

    public void onClickDone(View v)
    {
        // Closes without uploading anything. Unsynced items stay in the database.
        finish();
    }

    public void onClickImagePreviewPanel(View v)
    {
        // Hides the full-size preview that playMedia shows for images.
        layout_ImagePreviewPanel.setVisibility(View.GONE);
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is read only when the result is OK. Picked album images are decoded and written off
        // the UI thread by AddingNewAttachmentsFromAlbum.
        if (requestCode == ACTION_CODE_CHOOSEPHOTO && resultCode == RESULT_OK) {
            // Get the result list of select image paths
            ArrayList<String> aryImagesPaths = data.getStringArrayListExtra("select_result");
            // An empty selection starts no task and shows no dialog.
            if (aryImagesPaths.size() > 0)
            {
                AddingNewAttachmentsFromAlbum asyncAddingNewAttachments = new AddingNewAttachmentsFromAlbum(aryImagesPaths);
                asyncAddingNewAttachments.execute();
            }
        }
        else if (requestCode == ACTION_CODE_TAKEPHOTO && resultCode == RESULT_OK)
        {
            // The camera photo is decoded on the UI thread from the path saved before launch. If
            // the bitmap is null, a toast is shown and nothing is added.
            Bitmap bitmap = Utilities.decodeFile(mCurrentPhotoPath);
            if (bitmap != null) addMediaToArrayWithMediaURL(bitmap);
            else new CreateToast(this, "Error in getting taken picture from camera. Please try again.");
        }
    }

    /*************************************************************************
     * Function Name     :   onUserInteraction
     * Purpose           :   This function is used to reset passcode timer
     *************************************************************************/
    @Override
    public void onUserInteraction(){
        super.onUserInteraction();
        GlobalState.getInstance().touch();
        Log.d("Passcode", "User interaction to " + toString());
    }

    public void reloadData() {
        if (mediaList != null) {
            // Each call creates a new adapter instead of notifying the existing one. Before
            // mediaList is set, it does nothing.
            gvMedia.setAdapter(new MediaGridAdapter(this, mediaList));
        }
    }

    /**
     * Saves the bitmap as a new local file, and also to the device gallery when that preference is
     * on. It then records the item as unsynced. The bitmap is recycled here, so callers must not
     * use it afterwards. This may be called from the album AsyncTask's worker thread, so the list
     * change and the grid refresh are posted to the UI thread.
     */
    public void addMediaToArrayWithMediaURL(Bitmap bitmap) {
        // The file name is "Photo", then the timestamp, then the current list size. With 5 items
        // the name ends in "5.jpg", so two images saved in the same second still get different
        // names because the list grows between them.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "Photo" + timeStamp + mediaList.size() + ".jpg";
        // writeData returns the path of the stored file, which becomes media_url and later the
        // upload source.
        String strLocalPath = Utilities.writeData(bitmap, imageFileName, Global.DEFAULT_PHOTO_COMPRESSION_RATE);
        if (UserPreferences.getInstance().getSave_photo_to_device())
            MediaStore.Images.Media.insertImage(GlobalState.getContext().getContentResolver(), bitmap, "" , "");
        bitmap.recycle();

        final VMMMedia media = new VMMMedia();
        // Id 0 together with source_type "local" marks an item that is not on the server yet.
        // deleteMedia, playMedia and uploadMedia all branch on source_type.
        media.id = 0L;
        media.project_id = Global.getInstance().currentProject.id.longValue();
        media.project_task_id = Global.getInstance().currentTask.id.longValue();
        media.media_url = strLocalPath;
        media.media_type = "image";
        media.thumb_url = "";
        media.source_type = "local";
        media.created_at = "";
        media.updated_at = "";
        media.is_deleted = 0;
        media.is_synched = 0;

        // The key returned by the database insert is kept as mobile_id. The same object is written
        // back later when it is deleted or uploaded.
        media.mobile_id = dbHandler.insertRecordWithResourceObj(media);

        // The grid's adapter reads mediaList on the UI thread, so the item is added there. The
        // album task waits for it, so the next file name counts this item.
        final CountDownLatch added = new CountDownLatch(1);
        runOnUiThread(new Runnable() {
            public void run() {
                mediaList.add(0, media);
                reloadData();
                added.countDown();
            }
        });
        try {
            // When this runs on the UI thread, as on the camera path, runOnUiThread runs the
            // Runnable at once. The latch is then already at zero and await returns straight away.
            added.await();
        } catch (InterruptedException ex) {
            // The interrupt flag is restored so the calling thread can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public void deleteMedia(final int position)
    {
        // A local item is removed from the list and written back with is_deleted set to 1, without
        // any network call.
        if ("local".equalsIgnoreCase(mediaList.get(position).source_type))
        {
            VMMMedia media = mediaList.get(position);
            mediaList.remove(position);
            media.is_deleted = 1;
            // The flagged object is stored with the same method that first saved it.
            dbHandler.insertRecordWithResourceObj(media);
            reloadData();
        }
        else if ("server".equalsIgnoreCase(mediaList.get(position).source_type))
        {
            // For a server item, the list changes only after the server confirms. The removal uses
            // the position captured when the request was sent.
            dialog.setMessage("Deleting ...");
            if (!dialog.isShowing()) dialog.show();
            MediaClient.getInstance().deleteMediaForTask(UserPreferences.getInstance().getUser_token(),
                    "" + Global.getInstance().currentProject.id,
                    "" + Global.getInstance().currentTask.id,
                    "" + mediaList.get(position).id,
                    new retrofit.Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {
                            if (dialog.isShowing()) dialog.dismiss();
                            // The response is read as a map, and its "success" value is parsed as
                            // a double and truncated. For example, "0.0" gives 0, which this code
                            // treats as success.
                            Integer flag =(int)Double.parseDouble(((Map)o).get("success").toString());
                            if (flag == 0)
                            {
                                // The confirmed deletion is also stored locally as a row flagged
                                // deleted.
                                VMMMedia media = mediaList.get(position);
                                mediaList.remove(position);
                                media.is_deleted = 1;
                                dbHandler.insertRecordWithResourceObj(media);
                                reloadData();
                            }
                            else new CreateToast(ImageViewActivity.this, "Server Error\nContact customer support for more information.");
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Every Retrofit failure, network or HTTP, is reported to the user as
                            // being offline.
                            if (dialog.isShowing()) dialog.dismiss();
                            new CreateToast(ImageViewActivity.this, "You are currently offline.\nYou must be connected to wifi or your cellular network to perform actions.");
                        }
                    });
        }
    }

    public void playMedia(int position)
    {
        String mediaUrl = mediaList.get(position).media_url;
        // For images the preview panel is shown first. Types other than image and video do
        // nothing.
        if ("image".equalsIgnoreCase(mediaList.get(position).media_type)) {
            layout_ImagePreviewPanel.setVisibility(View.VISIBLE);
            if ("local".equalsIgnoreCase(mediaList.get(position).source_type)) {
                File mediaFile = new File(mediaUrl);
                // Local and server images are both resized to 500x500 and center-cropped into the
                // preview.
                Picasso.with(this).load(mediaFile).resize(500, 500).centerCrop().into(img_AysncImagePreview);
            } else if ("server".equalsIgnoreCase(mediaList.get(position).source_type)) {
                try {
                    // Server URLs are first turned into a loadable image URL by Utilities. Any
                    // exception is printed and nothing is loaded, but the panel stays visible.
                    Picasso.with(this).load(Utilities.getImageUrlFromAWSURL(mediaUrl)).resize(500, 500).centerCrop().into(img_AysncImagePreview);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if ("video".equalsIgnoreCase(mediaList.get(position).media_type))
        {
            // Videos open in VideoPlayerActivity, with the path and source type passed as extras.
            Intent videoPlayerIntent = new Intent(this, VideoPlayerActivity.class);
            videoPlayerIntent.putExtra("strFilePath", mediaUrl);
            videoPlayerIntent.putExtra("strSourceType", mediaList.get(position).source_type);
            startActivity(videoPlayerIntent);
        }
    }

    public void uploadMedia()
    {
        // The counters are reset on each call, so the progress of a previous run does not carry
        // over.
        uploadedMediaNumber = 0;
        uploadSubmittedMediaNumber = 0;
        for (VMMMedia media : mediaList)
        {
            if ("local".equalsIgnoreCase(media.source_type))
            {
                uploadSubmittedMediaNumber++;
            }
        }
        // With no local items there is nothing to upload, and the activity closes at once with the
        // reverse animation.
        if (uploadSubmittedMediaNumber == 0)
        {
            finish();
            overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
        }
        else {
            uploadProgressBar.setProgress(0);
            uploadProgressBar.setMax(100);
            uploadProgressBar.show();
            // The chain starts from a completed task, and each local item adds one continuation.
            // Uploads therefore run one at a time in list order, and the next starts only when the
            // previous TaskCompletionSource completes.
            Task<Void> task = Task.forResult(null);
            for (final VMMMedia media : mediaList) {
                if ("local".equalsIgnoreCase(media.source_type)) {
                    // continueWithTask runs whether the previous task succeeded or failed, so a
                    // network error on one item does not stop the rest.
                    task = task.continueWithTask(new Continuation<Void, Task<Void>>() {
                        public Task<Void> then(Task<Void> ignored) throws Exception {
                            final TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
                            MediaClient.getInstance().uploadMediaForTask(UserPreferences.getInstance().getUser_token(),
                                    "" + Global.getInstance().currentProject.id,
                                    "" + Global.getInstance().currentTask.id,
                                    media.media_url,
                                    media.media_type,
                                    new retrofit.Callback<Object>() {
                                        @Override
                                        public void success(Object o, Response response) {
                                            uploadedMediaNumber++;
                                            // Integer percentage of the responses received so far.
                                            // With 3 submitted, the second response gives 2*100/3
                                            // = 66. A server-error response also counts toward
                                            // this.
                                            uploadProgressBar.setProgress(uploadedMediaNumber * 100 / uploadSubmittedMediaNumber);
                                            int flag = (int) Double.parseDouble(((Map) o).get("success").toString());
                                            // Only a confirmed upload deletes the local file and
                                            // marks its row synced. On a server error both are
                                            // kept, but the chain still moves on.
                                            if (flag == 0) {
                                                Log.d("Media Upload", "media upload successful");
                                                Utilities.deleteFileForFilePath(media.media_url);
                                                media.is_deleted = 1;
                                                media.is_synched = 1;
                                                dbHandler.updateResource(media);
                                            } else {
                                                Log.e("Media Upload", "media upload failed due to server error");
                                            }
                                            // Completing the task lets the next continuation start
                                            // its upload.
                                            tcs.setResult(null);
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            // The error is recorded on this item's task, and the
                                            // next continuation still runs.
                                            tcs.setError(error);
                                            Log.e("Media Upload", "media upload failed due to Internet Connection error");
                                        }
                                    }
                            );
                            return tcs.getTask();
                        }
                    });
                }
            }
            // Runs after the last upload, whatever the outcome. The work is posted to the UI
            // thread so the dialog and the activity are touched there.
            task.continueWithTask(new Continuation<Void, Task<Void>>() {
                public Task<Void> then(Task<Void> ignored) throws Exception {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (uploadProgressBar.isShowing()) uploadProgressBar.dismiss();
                            finish();
                            overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
                        }
                    });
                    return null;
                }
            });
        }
    }

    /**
     * Decodes the picked album images on a worker thread and saves each one through
     * addMediaToArrayWithMediaURL. The shared spinner dialog stays up for the whole run.
     */
    private class AddingNewAttachmentsFromAlbum extends AsyncTask<Integer, Void, Boolean> {

        private ArrayList<String> aryImagePaths;

        public AddingNewAttachmentsFromAlbum(ArrayList<String> imagesPaths) {
            super();
            // The paths are copied so later changes to the caller's list do not affect the run.
            aryImagePaths = new ArrayList<>(imagesPaths);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is visible before the
            // first image is decoded.
            dialog.setMessage("Processing ...");
            if (!dialog.isShowing()) dialog.show();
        }

        @Override
        protected Boolean doInBackground(Integer... arg0)
        {
            for (int i = 0; i < aryImagePaths.size(); i++) {
                String strPath = aryImagePaths.get(i);
                // Each image is saved before the next is decoded, and each bitmap is recycled
                // inside addMediaToArrayWithMediaURL. This keeps only one decoded image in memory
                // at a time.
                Bitmap bitmap = Utilities.decodeFile(strPath);
                // Skip images that could not be decoded
                if (bitmap != null) addMediaToArrayWithMediaURL(bitmap);
            }

            try {
                // A 100 ms pause follows the loop. An interrupt during the pause is cleared by
                // Thread.interrupted(), and the task still returns true.
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Thread.interrupted();
            }
            // The result is always true, and onPostExecute does not read it.
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed only if it is still showing.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (dialog.isShowing()) dialog.dismiss();
                }
            });
        }
    }
}
