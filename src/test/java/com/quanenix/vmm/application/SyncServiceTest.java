/*
 * Runs SyncService passes against the stub API server and checks both sides: the server's view,
 * read back through the app's REST clients, and the local rows, read through a DatabaseHandler on
 * the same test database. The setup first points the service's static database handler at this
 * test's database, so every test must let it finish before starting a pass. segment and photo seed
 * local rows, startPass posts one pass on the sync thread and waits for its completion callback,
 * and pass also waits until no completed segment is left to submit. status, segments and media ask
 * the server for task 1001-style ids under project "101", the project every seeded row uses.
 */
package com.quanenix.vmm.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.data.UserPreferences;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.models.VMMMedia;
import com.quanenix.vmm.models.VMMTask;
import com.quanenix.vmm.models.VMMTimeSegment;
import com.quanenix.vmm.webservice.MediaClient;
import com.quanenix.vmm.webservice.TaskClient;
import com.quanenix.vmm.webservice.TimeSegmentClient;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;

import stubserver.ApiServer;

public class SyncServiceTest extends AppTestBase {
    /**
     * A second handler on the same database file, used by the tests to seed rows and to inspect
     * what a pass left behind.
     */
    private DatabaseHandler db;

    /**
     * SyncService keeps the database handler of the first application of the JVM, while each test
     * has a data directory of its own: point it at this test's database, on the sync thread after
     * the pass that GlobalState started, and let that pass's answers drain.
     */
    @Before
    public void pointSyncAtThisDatabase() throws Exception {
        // mHandler is created by the sync thread itself, so the field can still be null right
        // after the application starts.
        waitFor(() -> SyncService.mHandler != null);
        Field field = SyncService.class.getDeclaredField("dbHandler");
        // setAccessible is needed because the field is not public; the value is set on a static
        // field, hence the null target.
        field.setAccessible(true);
        CountDownLatch set = new CountDownLatch(1);
        // The swap runs as a message on the sync thread, so it lands between two messages of a
        // pass and never in the middle of a database call on that thread.
        SyncService.mHandler.post(() -> {
            try {
                field.set(null, new DatabaseHandler(GlobalState.getContext()));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            set.countDown();
        });
        // Fails the setup instead of hanging if the sync thread never runs the posted message
        // within ten seconds.
        assertTrue(set.await(10, TimeUnit.SECONDS));
        // About 200 ms of idling the main looper lets answers to the pass started at application
        // launch arrive and run now, before this test seeds its rows.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        db = new DatabaseHandler(GlobalState.getContext());
    }

    /**
     * Open segments leave both completed fields null; createdAt sets the order in which a pass
     * sends rows, so tests give each row a different time.
     */
    private static VMMTimeSegment segment(long taskId, String createdAt, boolean completed) {
        VMMTimeSegment s = new VMMTimeSegment();
        s.project_id = 101L;
        s.project_task_id = taskId;
        s.started_datetime = "2026-01-05T08:00:00Z";
        s.started_location = "1200 Maple Ave Apt 4B";
        if (completed) {
            s.completed_datetime = "2026-01-05T09:30:00Z";
            s.completed_location = "1200 Maple Ave Apt 4B";
        }
        s.created_at = createdAt;
        return s;
    }

    /**
     * Writes a three-byte file under the app's files directory and stores a media row pointing to
     * its path; the returned row id is the mobile id that resourceForMobileID looks up.
     */
    private long photo(long taskId, String name, String createdAt) throws Exception {
        File file = new File(GlobalState.getContext().getFilesDir(), name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        VMMMedia m = new VMMMedia();
        m.project_id = 101L;
        m.project_task_id = taskId;
        m.media_url = file.getPath();
        m.created_at = createdAt;
        return db.insertRecordWithResourceObj(m);
    }

    /** Starts one pass on the sync thread, as the service does, and waits until its media chain is done. */
    private static void startPass() {
        AtomicBoolean done = new AtomicBoolean();
        // startSync's callback runs when the media chain ends; done is an AtomicBoolean because it
        // is set on the sync thread and read on the test thread.
        SyncService.mHandler.post(() -> SyncService.getInstance().startSync(() -> done.set(true)));
        waitFor(done::get);
    }

    /** Runs one pass and waits until no completed segment is left to send. */
    private void pass() {
        startPass();
        // The media chain can end before the segment chain has sent its last row, so this second
        // wait keeps assertions from racing the remaining submissions.
        waitFor(() -> db.timeSegmentsToSubmitToServer() == null);
    }

    private static Object status(String taskId) {
        String token = UserPreferences.getInstance().getUser_token();
        // answer turns the callback-style client call into a returned value; the server's JSON
        // object comes back as a Map.
        return ((Map<?, ?>) answer(cb -> TaskClient.getInstance().loadTaskByTaskID(token, "101", taskId, cb))).get("status");
    }

    private static List<?> segments(String taskId) {
        String token = UserPreferences.getInstance().getUser_token();
        return (List<?>) answer(cb -> TimeSegmentClient.getInstance().loadTimeSegmentsByTaskID(token, "101", taskId, cb));
    }

    private static List<?> media(String taskId) {
        String token = UserPreferences.getInstance().getUser_token();
        return (List<?>) answer(cb -> MediaClient.getInstance().loadMediaForTask(token, "101", taskId, cb));
    }

    @Test
    public void passSendsStartedStatusSubmitsSegmentsAndUploadsMedia() throws Exception {
        logIn();
        // An open segment whose status flag is still unset, so the pass has to send "Started" for
        // task 1001.
        db.insertRecordWithTimeSegmentObj(segment(1001, "2026-01-05T08:00:00Z", false));
        VMMTimeSegment completed = segment(1002, "2026-01-05T07:00:00Z", true);
        // Marking the status as already sent means task 1002 is only submitted, not given a status
        // change.
        completed.is_status_updated = 1;
        db.insertRecordWithTimeSegmentObj(completed);
        photo(1001, "photo.jpg", "2026-01-05T08:10:00Z");

        pass();

        assertEquals("Started", status("1001"));
        // The pass records the task whose status it changed, here 1001 from the open segment.
        assertEquals(1001, (int) Global.getInstance().taskIDUpdatedByVendor);
        assertNull(db.timeSegmentsToUpdateStatusToServer());
        // The open segment is still being tracked locally after its status went out.
        assertNotNull(db.timeSegmentInTracking());
        // A submitted segment is removed from the local table, while the server now holds it with
        // its completion time.
        assertEquals(0, db.timeSegmentsForProjectTask(1002L).size());
        assertEquals("2026-01-05T09:30:00Z", ((Map<?, ?>) segments("1002").get(0)).get("completed_datetime"));
        // The next test shows one upload bringing task 1002 to one item, so task 1001 held one
        // before this upload and reaches two.
        assertEquals(2, media("1001").size());
        assertNull(db.resourceToSync());
        // After the upload the local copy of the photo file is gone.
        assertFalse(new File(GlobalState.getContext().getFilesDir(), "photo.jpg").exists());
    }

    @Test
    public void chainsSendEveryRowOneAtATimeAndDropUninvitedSegments() throws Exception {
        logIn();
        // The cached task list for project 101 holds only task 1009, given through Gson with
        // nothing but its id.
        Global.getInstance().taskMap.put(101, new ArrayList<>(Arrays.asList(new Gson().fromJson("{\"id\": 1009}", VMMTask.class))));
        db.insertRecordWithTimeSegmentObj(segment(1004, "2026-01-05T07:00:00Z", false));
        db.insertRecordWithTimeSegmentObj(segment(1001, "2026-01-05T08:00:00Z", true));
        db.insertRecordWithTimeSegmentObj(segment(1002, "2026-01-05T09:00:00Z", true));
        // Rows are created in hourly steps so each chain sends them in a fixed order; task 1009 is
        // the one the server treats as not invited.
        db.insertRecordWithTimeSegmentObj(segment(1009, "2026-01-05T10:00:00Z", true));
        long first = photo(1001, "a.jpg", "2026-01-05T08:10:00Z");
        long second = photo(1002, "b.jpg", "2026-01-05T08:20:00Z");

        pass();

        assertEquals("Started", status("1004"));
        // Task 1002's segment is completed but its status flag is unset, so the pass sends
        // "Started" before submitting it.
        assertEquals("Started", status("1002"));
        assertEquals(1, segments("1001").size());
        assertEquals(1, segments("1002").size());
        // the task is no longer this vendor's: its segment and its cached task are dropped
        assertEquals(0, db.timeSegmentsForProjectTask(1009L).size());
        assertEquals(0, Global.getInstance().taskMap.get(101).size());
        assertEquals(2, media("1001").size());
        assertEquals(1, media("1002").size());
        // uploaded rows are marked deleted and synched, and the next pass removes them
        assertEquals(1, (int) db.resourceForMobileID(second).is_synched);
        pass();
        assertNull(db.resourceForMobileID(first));
        assertNull(db.resourceForMobileID(second));
    }

    @Test
    public void passesRunInTheThreadsOneLoopAndNeverTwoAtOnce() throws Exception {
        logIn();
        db.insertRecordWithTimeSegmentObj(segment(1001, "2026-01-05T08:00:00Z", true));
        SyncService sync = SyncService.getInstance();
        // Two calls in a row check that the second one neither starts another loop nor sends the
        // same rows again.
        sync.startSynchronization();
        sync.startSynchronization();
        // Waits until the segment has been sent and the in-progress flag has been cleared.
        waitFor(() -> db.timeSegmentsToSubmitToServer() == null && !sync.syncInProgress);
        // Exactly one segment on the server shows the second call did not submit the same row
        // again.
        assertEquals(1, segments("1001").size());
        // sync is the sync thread; its stack must hold a single Looper.loop frame, so
        // startSynchronization never nests a second loop inside the first.
        assertEquals(1, Arrays.stream(sync.getStackTrace())
                .filter(f -> f.getClassName().equals("android.os.Looper") && f.getMethodName().equals("loop")).count());
    }

    @Test
    public void refusedUploadIsSentAgainOnTheNextPass() throws Exception {
        logIn();
        long row = photo(1001, "photo.jpg", "2026-01-05T08:10:00Z");
        VMMMedia media = db.resourceForMobileID(row);
        // neither image nor video: sent without its file, which the server refuses
        media.media_type = "document";
        // updateResource writes back the same object that resourceForMobileID returned, so only
        // media_type changes.
        db.updateResource(media);
        startPass();
        // A refused upload leaves is_synched at 0, so the row stays queued.
        assertEquals(0, (int) db.resourceForMobileID(row).is_synched);

        media.media_type = "image";
        db.updateResource(media);
        startPass();
        // The same row, now an image, is uploaded on the next pass and marked synched.
        assertEquals(1, (int) db.resourceForMobileID(row).is_synched);
    }

    @Test
    public void offlinePassKeepsEveryRowForTheNextPass() throws Exception {
        // No logIn here: the pass below runs with the server already stopped.
        db.insertRecordWithTimeSegmentObj(segment(1001, "2026-01-05T08:00:00Z", true));
        long row = photo(1001, "photo.jpg", "2026-01-05T08:10:00Z");
        server.stop();

        startPass();
        // Offline, the pending status change, the completed segment and the media row all stay
        // queued.
        assertNotNull(db.timeSegmentsToUpdateStatusToServer());
        assertNotNull(db.timeSegmentsToSubmitToServer());
        assertEquals(0, (int) db.resourceForMobileID(row).is_synched);

        // A new server on the same port from the vmm.port property, so the clients' base address
        // still reaches it; the test logs in again against this new instance.
        server = ApiServer.start(Integer.parseInt(System.getProperty("vmm.port")));
        logIn();
        pass();
        assertEquals("Started", status("1001"));
        assertEquals(1, segments("1001").size());
        assertEquals(1, (int) db.resourceForMobileID(row).is_synched);
    }
}
