/*
 * Drives the media screen under Robolectric against the test server: the grid of server and
 * locally saved media, image preview, video playback, deletion, camera and album capture, upload
 * and a refused permission. openTask fills Global with a project and task, and openMedia then goes
 * through TaskDetailsActivity so the media list is loaded before ImageViewActivity starts. cell
 * and gridCount read the grid through its adapter. localPhoto writes a file and a database row for
 * task 1003 and must run before openMedia, because the grid is built when the screen opens.
 * DeviceImages answers MediaStore queries with paths a test sets, so the image picker lists chosen
 * files.
 */
package com.quanenix.vmm.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.R;
import com.quanenix.vmm.application.DatabaseHandler;
import com.quanenix.vmm.data.UserPreferences;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.models.VMMMedia;
import com.quanenix.vmm.models.VMMProject;
import com.quanenix.vmm.models.VMMProjectDeserializer;
import com.quanenix.vmm.models.VMMTask;
import com.quanenix.vmm.models.VMMTaskDeserializer;
import com.quanenix.vmm.webservice.MediaClient;
import com.quanenix.vmm.webservice.ProjectClient;
import com.quanenix.vmm.webservice.TaskClient;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class ImageViewActivityTest extends AppTestBase {
    /**
     * Image bytes written to disk wherever a test needs a real image file for the screen to load.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mPQiDpBEmIY1TCqYfhqAADQmEoQ5RcxtAAAAABJRU5ErkJggg==");

    /** Puts the project and task into Global as the project list and punch list do, parsed from the server. */
    static void openTask(long projectId, long taskId) {
        // The token is read from preferences, so logIn must already have run; every caller here
        // logs in first.
        String token = UserPreferences.getInstance().getUser_token();
        // answer yields untyped objects, so each is serialised with a plain Gson and parsed back
        // through the registered deserializers to get real VMMProject and VMMTask instances.
        Gson gson = new GsonBuilder().registerTypeAdapter(VMMProject.class, new VMMProjectDeserializer())
                .registerTypeAdapter(VMMTask.class, new VMMTaskDeserializer()).create();
        // The clients take ids as strings, so "" + projectId turns 101 into "101".
        Object project = answer(cb -> ProjectClient.getInstance().loadProjectByID(token, "" + projectId, cb));
        Object task = answer(cb -> TaskClient.getInstance().loadTaskByTaskID(token, "" + projectId, "" + taskId, cb));
        Global.getInstance().currentProject = gson.fromJson(new Gson().toJson(project), VMMProject.class);
        Global.getInstance().currentTask = gson.fromJson(new Gson().toJson(task), VMMTask.class);
    }

    /** Opens the media screen from task details, which loads the task's media into Global first. */
    private ImageViewActivity openMedia(long projectId, long taskId) {
        logIn();
        openTask(projectId, taskId);
        TaskDetailsActivity details = Robolectric.setupActivity(TaskDetailsActivity.class);
        // The media screen reads currentMediaList as it opens, so this waits for
        // TaskDetailsActivity's load to fill it. The helper therefore only suits tasks that have
        // media on the server.
        waitFor(() -> !Global.getInstance().currentMediaList.isEmpty());
        details.findViewById(R.id.btnMedia).performClick();
        // The button's intent is captured rather than run, and ImageViewActivity is built from it
        // so it gets the same extras the real start would carry.
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
    }

    private static View cell(ImageViewActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.gvMedia);
        // Passing null as the convertView inflates a fresh cell on each call. Its buttons reach
        // the adapter's listeners, but it is not the view attached to the grid.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static int gridCount(ImageViewActivity activity) {
        return ((GridView) activity.findViewById(R.id.gvMedia)).getAdapter().getCount();
    }

    /** A photo of task 1003 saved on the device and not yet synced. */
    private static File localPhoto() throws Exception {
        // The app's files directory, so the path stored in the row resolves to a real file.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "local.png");
        Files.write(file.toPath(), PNG);
        VMMMedia local = new VMMMedia();
        local.project_task_id = 1003L;
        local.media_url = file.getPath();
        // The database row is what makes the photo an unsynced item that the screen adds to the
        // grid after the server media.
        new DatabaseHandler(RuntimeEnvironment.getApplication()).insertRecordWithResourceObj(local);
        return file;
    }

    @Test
    public void gridShowsServerAndLocalMediaPreviewsPlaysDeletes() throws Exception {
        // Saved before the screen opens so the grid picks it up.
        localPhoto();
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());

        ImageViewActivity activity = openMedia(101, 1003);
        // server image 502, server video 503, then the unsynced local photo
        assertEquals(3, gridCount(activity));
        // the video's cell, reused for the local photo, drops the play overlay
        GridView grid = activity.findViewById(R.id.gvMedia);
        View reused = cell(activity, 1);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.img_VideoPlayOverlay).getVisibility());
        // The video's cell is passed back as convertView for the local photo. The adapter must
        // reset the overlay for non-video items, or the recycled cell would keep the play icon.
        grid.getAdapter().getView(2, reused, grid);
        assertEquals(View.GONE, reused.findViewById(R.id.img_VideoPlayOverlay).getVisibility());
        // No permissions were granted in this test, so opening the screen requests all three, in
        // exactly this order.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));

        View preview = activity.findViewById(R.id.layout_ImagePreviewPanel);
        // Play on an image opens the in-screen preview panel instead of another activity; a tap on
        // the panel hides it again.
        cell(activity, 0).findViewById(R.id.btn_Play).performClick();
        assertEquals(View.VISIBLE, preview.getVisibility());
        preview.performClick();
        assertEquals(View.GONE, preview.getVisibility());

        // Play on a video starts VideoPlayerActivity. The test builds that activity from the
        // intent to check that the player's URI points at the server's path for media 503.
        cell(activity, 1).findViewById(R.id.btn_Play).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
        String videoUrl = shadowOf((VideoView) player.findViewById(R.id.videoPlayer)).getVideoURIString();
        assertTrue(videoUrl, videoUrl.startsWith(server.url() + "/media/503/"));

        // Deleting the local photo only touches the grid and the database, so both checks can run
        // at once without waiting.
        cell(activity, 2).findViewById(R.id.btn_Delete).performClick();
        assertEquals(2, gridCount(activity));
        assertEquals(0, db.resourcesForProjectTask(1003L).size());

        // Deleting a server item goes through the server, so the grid shrinks only after the
        // reply; the server is then queried to confirm that one item, the video, is left.
        cell(activity, 0).findViewById(R.id.btn_Delete).performClick();
        waitFor(() -> gridCount(activity) == 1);
        String token = UserPreferences.getInstance().getUser_token();
        List<?> left = (List<?>) answer(cb -> MediaClient.getInstance().loadMediaForTask(token, "101", "1003", cb));
        assertEquals(1, left.size());

        // Done simply finishes the screen.
        activity.findViewById(R.id.btnDone).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraAndPickerPhotosJoinTheGridAndTheDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting all three up front means the screen requests nothing on open, which the null
        // request below confirms.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Gives Environment a public pictures directory so the screen can create the camera's
        // output file.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Registers an activity for ACTION_IMAGE_CAPTURE so the capture intent resolves under
        // Robolectric's package manager.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        ImageViewActivity activity = openMedia(101, 1001);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, gridCount(activity));

        activity.findViewById(R.id.btnTakePhoto).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The output is a FileProvider URI whose path is "/pictures/" plus the name of the file at
        // mCurrentPhotoPath.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.example.android.fileprovider", output.getAuthority());
        File shot = new File(activity.mCurrentPhotoPath);
        assertEquals("/pictures/" + shot.getName(), output.getPath());
        // The image is written where the camera would have saved it. The result then carries null
        // data, so the screen must rely on mCurrentPhotoPath alone.
        Files.write(shot.toPath(), PNG);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // 1 server item plus the camera photo gives 2.
        assertEquals(2, gridCount(activity));

        activity.findViewById(R.id.btnChoosePhoto).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        File picked = new File(app.getFilesDir(), "picked.png");
        Files.write(picked.toPath(), PNG);
        // the picker lists the device's images from MediaStore; one is ticked and Done returns it
        Robolectric.setupContentProvider(DeviceImages.class, MediaStore.AUTHORITY);
        DeviceImages.paths = Arrays.asList(picked.getPath());
        Activity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick.intent).setup().get();
        // The picker's root view is read by child index: child 1 is the image list and child 0 the
        // Done button. Any change to that layout breaks these lookups.
        ViewGroup pickerView = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) pickerView.getChildAt(1)).performItemClick(null, 0, 0);
        pickerView.getChildAt(0).performClick();
        // The picker's own result code and intent are handed to the media screen, as the system
        // would deliver them.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // the album task saves the photo in the background and closes its progress dialog when done
        Dialog processing = ShadowDialog.getLatestDialog();
        // The dialog is fetched before waiting, so the wait tracks that same dialog closing.
        waitFor(() -> !processing.isShowing());
        assertEquals(3, gridCount(activity));

        DatabaseHandler db = new DatabaseHandler(app);
        // Both the camera photo and the album photo got rows, and each row's file exists on disk.
        assertEquals(2, db.resourcesForProjectTask(1001L).size());
        for (VMMMedia media : db.resourcesForProjectTask(1001L)) assertTrue(new File(media.media_url).isFile());
        // the camera photo, now second, is deleted again before it was ever synced
        cell(activity, 1).findViewById(R.id.btn_Delete).performClick();
        // The unsynced delete is synchronous, leaving 2 cells and 1 row.
        assertEquals(2, gridCount(activity));
        assertEquals(1, db.resourcesForProjectTask(1001L).size());
    }

    @Test
    public void uploadedLocalPhotoIsMarkedSynced() throws Exception {
        File file = localPhoto();
        ImageViewActivity activity = openMedia(101, 1003);
        // uploadMedia sends the local photo and then finishes the screen. The file and its row are
        // both removed once synced, so the task has no rows left.
        activity.uploadMedia();
        waitFor(activity::isFinishing);
        assertFalse(file.exists());
        assertEquals(0, new DatabaseHandler(RuntimeEnvironment.getApplication()).resourcesForProjectTask(1003L).size());
    }

    @Test
    public void albumPhotosJoinTheGridOnTheMainThread() throws Exception {
        ImageViewActivity activity = openMedia(101, 1001);
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.png");
        Files.write(picked.toPath(), PNG);
        activity.findViewById(R.id.btnChoosePhoto).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The same path is chosen twice, so the album task must save two copies.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result",
                new ArrayList<>(Arrays.asList(picked.getPath(), picked.getPath()))));
        Dialog processing = ShadowDialog.getLatestDialog();
        // the album task saves the first photo in the background; the grid's list changes only when the main thread runs
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // Polls the database with plain sleeps and a 10-second wall-clock deadline, without
        // running the main looper. The grid therefore shows only what the background thread did on
        // its own.
        long end = System.currentTimeMillis() + 10000;
        while (db.resourcesForProjectTask(1001L).isEmpty()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // A row is already saved, yet the grid still has only the server item, because the
        // adapter's list is updated on the main thread.
        assertEquals(1, gridCount(activity));
        waitFor(() -> !processing.isShowing());
        // After the dialog closes, both album copies are in: 1 + 2 = 3.
        assertEquals(3, gridCount(activity));
        List<VMMMedia> saved = db.resourcesForProjectTask(1001L);
        // Two copies of one source file still get distinct saved paths.
        assertNotEquals(saved.get(0).media_url, saved.get(1).media_url);
    }

    @Test
    public void refusedPermissionClosesTheScreen() {
        ImageViewActivity activity = openMedia(101, 1003);
        // A denied result is fed straight in, so the screen finishes and explains why in a toast.
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertTrue(toastText(), toastText().startsWith("Please allow external storage"));
    }

    /** The device's images as MediaStore lists them (the DATA column). */
    public static class DeviceImages extends ContentProvider {
        /**
         * Static and shared across tests; a test must set it before any query, since a null list
         * would throw in the loop.
         */
        static List<String> paths;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * insert, delete and update change nothing; the picker only reads.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
