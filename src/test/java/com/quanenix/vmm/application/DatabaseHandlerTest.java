/*
 * Exercises the local DatabaseHandler directly on the Robolectric application. The two helpers
 * insert time segment and media rows with chosen task ids, times and flags. Each test then walks
 * the queries in the order the app uses them: stopping a tracked segment, picking rows to submit
 * or sync, then removing or marking them, with a check after each step of which row comes back.
 */
package com.quanenix.vmm.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.models.VMMMedia;
import com.quanenix.vmm.models.VMMTimeSegment;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DatabaseHandlerTest extends AppTestBase {
    /**
     * JUnit creates one test instance per method, so each test gets a new handler.
     */
    private final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());

    private long segment(long taskId, String createdAt, boolean completed, int statusSent) {
        VMMTimeSegment s = new VMMTimeSegment();
        s.project_id = 101L;
        s.project_task_id = taskId;
        s.started_datetime = createdAt;
        // An empty completed time marks the segment as still tracking, which is how
        // timeSegmentInTracking finds the one made with completed false.
        s.completed_datetime = completed ? "2026-01-05T17:00:00Z" : "";
        s.created_at = createdAt;
        s.is_status_updated = statusSent;
        // Returns the row's mobile id, which the assertions compare with the mobile_id the queries
        // give back.
        return db.insertRecordWithTimeSegmentObj(s);
    }

    private long media(long taskId, String createdAt, int deleted, int synched) {
        VMMMedia m = new VMMMedia();
        m.project_task_id = taskId;
        m.media_url = "/files/" + createdAt + ".jpg";
        m.created_at = createdAt;
        m.updated_at = "updated " + createdAt;
        m.is_deleted = deleted;
        m.is_synched = synched;
        return db.insertRecordWithResourceObj(m);
    }

    @Test
    public void timeSegmentQueriesPickTheRowsEachStepNeeds() {
        // The created times run against insert order, so the assertions show the queries sort by
        // time rather than by row id: the 10:00 segment is inserted first and listed first, and
        // 08:00 is the oldest.
        long tracking = segment(1001, "2026-01-05T10:00:00Z", false, 0);
        long later = segment(1001, "2026-01-05T09:00:00Z", true, 1);
        long oldest = segment(1001, "2026-01-05T08:00:00Z", true, 1);
        // A segment of another task, which the task query leaves out (three rows, not four).
        segment(1002, "2026-01-05T07:00:00Z", true, 1);

        // an insert with a known mobile id updates that row instead of adding one
        VMMTimeSegment stop = db.timeSegmentInTracking();
        assertEquals(tracking, (long) stop.mobile_id);
        stop.completed_datetime = "2026-01-05T11:00:00Z";
        // Saving a segment whose mobile_id is set updates that row and returns the same id; with a
        // completed time it no longer counts as tracking.
        assertEquals(tracking, db.insertRecordWithTimeSegmentObj(stop));
        assertNull(db.timeSegmentInTracking());

        // Only the tracking segment was inserted with is_status_updated 0, so it is the one whose
        // status still has to be sent.
        assertEquals(tracking, (long) db.timeSegmentsToUpdateStatusToServer().mobile_id);
        ArrayList<VMMTimeSegment> task = db.timeSegmentsForProjectTask(1001L);
        assertEquals(3, task.size());
        assertEquals(tracking, (long) task.get(0).mobile_id);
        assertEquals(oldest, (long) task.get(2).mobile_id);
        assertEquals("2026-01-05T11:00:00Z", task.get(0).completed_datetime);

        // Whatever is offered first is removed; the 08:00 segment comes next, and once it is
        // marked submitted the 09:00 one does, so submission goes oldest first and skips submitted
        // rows.
        db.removeRecordWithTimeSegmentMobileID(db.timeSegmentsToSubmitToServer().mobile_id);
        assertEquals(oldest, (long) db.timeSegmentsToSubmitToServer().mobile_id);
        VMMTimeSegment submitted = db.timesegmentForMobileID(oldest);
        submitted.is_contents_submitted = 1;
        db.updateTimeSegment(submitted);
        assertEquals(later, (long) db.timeSegmentsToSubmitToServer().mobile_id);
    }

    @Test
    public void resourceQueriesListOnlyUnsyncedUndeletedRows() {
        long newer = media(1001, "2026-01-05T09:00:00Z", 0, 0);
        long older = media(1001, "2026-01-05T08:00:00Z", 0, 0);
        // This row is marked deleted and the 11:00 one synched, so neither is listed; the list
        // holds the two others, newest first.
        long deleted = media(1001, "2026-01-05T10:00:00Z", 1, 0);
        media(1001, "2026-01-05T11:00:00Z", 0, 1);
        // Another task's unsynced row: it stays out of the task's list, yet resourceToSync offers
        // it first as the oldest.
        media(1002, "2026-01-05T07:00:00Z", 0, 0);

        ArrayList<VMMMedia> list = db.resourcesForProjectTask(1001L);
        assertEquals(2, list.size());
        assertEquals(newer, (long) list.get(0).mobile_id);
        assertEquals("2026-01-05T09:00:00Z", list.get(0).created_at);
        assertEquals("updated 2026-01-05T09:00:00Z", list.get(0).updated_at);
        assertEquals(2, (int) db.noSynchedResourcesCountForProjectTask(1001L));
        assertEquals(1002L, (long) db.resourceToSync().project_task_id);

        db.removeRecordWithResourceMobileID(db.resourceToSync().mobile_id);
        assertEquals(older, (long) db.resourceToSync().mobile_id);
        // Deleting the marked rows removes the 10:00 row outright, so a lookup by its mobile id
        // gives null.
        db.removeAllRecordsMarkedDeleted();
        assertNull(db.resourceForMobileID(deleted));
        // Once all rows are synched nothing is left to sync, and the task list, which shows only
        // unsynced rows, is empty.
        db.markAllRecordsSynched();
        assertNull(db.resourceToSync());
        assertEquals(0, db.resourcesForProjectTask(1001L).size());
    }
}
