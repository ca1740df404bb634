/*
 * Keeps a local SQLite store of time segments and media resources so they can be recorded on the
 * device and pushed to a server later. Each table keeps the object's id in its first column and an
 * autoincrement mobile_id primary key, and every lookup, update and delete keys on mobile_id.
 * Inserts first look the row up by mobile_id and turn into a full-row update when it exists. The
 * pending-work queries hand back one row at a time, oldest created_at first, and keep returning it
 * until its flag is changed through the update methods or markAllRecordsSynched. Each query and
 * write method opens its own database handle and closes it before returning.
 */
package com.quanenix.vmm.application;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.quanenix.vmm.models.VMMMedia;
import com.quanenix.vmm.models.VMMTimeSegment;

import java.util.ArrayList;

/**
 * Android calls onCreate the first time the database file is opened and onUpgrade when
 * DATABASE_VERSION is raised above the version stored in that file.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "PWMP_VENDORS";

	// Table Name
	private static final String TABLE_TIMESEGMENT = "tbl_timesegment";
	private static final String TABLE_RESOURCE = "tbl_resource";
	
	/**
	 * Tag for the Crashlytics log lines; resourcesForProjectTask, resourceToSync and
	 * updateResource log through Log.v with their own tags instead.
	 */
	private static final String TAG = DatabaseHandler.class.getName();

	public DatabaseHandler(Context context) {
		// A null cursor factory selects the default cursors; the database file is only created or
		// opened on the first getReadableDatabase or getWritableDatabase call, not here.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Column order is load-bearing: SELECT * returns columns in declared order and every
		// reader fetches by position (0 timesegment_id, 1 mobile_id, 4 started_datetime, 8
		// completed_datetime, 12 project_task_description, 16 created_at), so adding or reordering
		// a column shifts every getX index. mobile_id is an INTEGER PRIMARY KEY and so aliases the
		// rowid, which is why inserts leave it out and use the value insert returns.
		String CREATE_TIMESEGMENT_TABLE = "CREATE TABLE " + TABLE_TIMESEGMENT + " ("
				+ "timesegment_id INTEGER NOT NULL DEFAULT 0, "
				+ "mobile_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "project_id INTEGER DEFAULT 0, "
				+ "project_task_id INTEGER DEFAULT 0, "
				+ "started_datetime VARCHAR DEFAULT '', "
				+ "started_location VARCHAR DEFAULT '', "
				+ "started_latitude DOUBLE DEFAULT 0.0, "
				+ "started_longitude DOUBLE DEFAULT 0.0, "
				+ "completed_datetime VARCHAR '', "
				+ "completed_location VARCHAR '', "
				+ "completed_latitude DOUBLE DEFAULT 0.0, "
				+ "completed_longitude DOUBLE DEFAULT 0.0, "
				+ "project_task_description VARCHAR DEFAULT '', "
				+ "is_status_updated INTEGER DEFAULT 0, "
				+ "is_contents_submitted INTEGER DEFAULT 0, "
				+ "updated_at VARCHAR DEFAULT '', "
				+ "created_at VARCHAR DEFAULT '')";
		// The tracking and completion queries test the datetimes with = '' and <> ''; a NULL
		// stored there, for instance from a null String put through ContentValues, satisfies
		// neither test, so such a row is neither in tracking nor completed.
		db.execSQL(CREATE_TIMESEGMENT_TABLE);
		
		// Same positional rule for resources: 0 resource_id, 1 mobile_id, 4 media_url, 6
		// media_type, 8 is_deleted, 9 is_synched, 10 updated_at, 11 created_at.
		String CREATE_RESOURCE_TABLE = "CREATE TABLE " + TABLE_RESOURCE + " ("
				+ "resource_id INTEGER NOT NULL DEFAULT 0, "
				+ "mobile_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "project_id INTEGER DEFAULT 0, "
				+ "project_task_id INTEGER DEFAULT 0, "
				+ "media_url VARCHAR DEFAULT '', "
				+ "thumb_url VARCHAR DEFAULT '', "
				+ "media_type VARCHAR DEFAULT 'image', "
				+ "source_type VARCHAR DEFAULT 'local', "
				+ "is_deleted INTEGER DEFAULT 0, "
				+ "is_synched INTEGER DEFAULT 0, "
				+ "updated_at VARCHAR DEFAULT '', "
				+ "created_at VARCHAR DEFAULT '')";
		db.execSQL(CREATE_RESOURCE_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Any version change drops both tables, so every stored segment and resource, pending
		// upload or not, is lost; onCreate then rebuilds the current schema empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIMESEGMENT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RESOURCE);

		// Create tables again
		onCreate(db);
	}
	
	/**
	 * All CRUD(Create, Read, Update, Delete) Operations
	 */

	public VMMTimeSegment timesegmentForMobileID(long mobile_id) {
		
		// The long is concatenated into the SQL, giving for example WHERE mobile_id = 42; at most
		// one row can match because mobile_id is the primary key.
		String selectQuery = "SELECT * FROM " + TABLE_TIMESEGMENT + " WHERE mobile_id = " + mobile_id;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		VMMTimeSegment timesegmentObj = null;
		// moveToFirst is false on an empty result, which leaves null as the not-found signal that
		// insertRecordWithTimeSegmentObj relies on.
		if (cursor.moveToFirst()) {
			
			timesegmentObj = new VMMTimeSegment();
			timesegmentObj.id = cursor.getLong(0);
			timesegmentObj.mobile_id = cursor.getLong(1);
			timesegmentObj.project_id = cursor.getLong(2);
			timesegmentObj.project_task_id = cursor.getLong(3);
			timesegmentObj.started_datetime = cursor.getString(4);
			timesegmentObj.started_location = cursor.getString(5);
			timesegmentObj.started_latitude = cursor.getDouble(6);
			timesegmentObj.started_longitude = cursor.getDouble(7);
			timesegmentObj.completed_datetime = cursor.getString(8);
			timesegmentObj.completed_location = cursor.getString(9);
			timesegmentObj.completed_latitude = cursor.getDouble(10);
			timesegmentObj.completed_longitude = cursor.getDouble(11);
			timesegmentObj.task_desc = cursor.getString(12);
			timesegmentObj.is_status_updated = cursor.getInt(13);
			timesegmentObj.is_contents_submitted = cursor.getInt(14);
			timesegmentObj.updated_at = cursor.getString(15);
			timesegmentObj.created_at = cursor.getString(16);

			Crashlytics.log(Log.INFO, TAG, "TimeSegment Retrieved [ID: " + timesegmentObj.id + "], [Mobile ID: " + timesegmentObj.mobile_id + "]");
		}
		
		// Cursor and database are closed on both the found and not-found paths.
		cursor.close();
		db.close();
		
		return timesegmentObj;
	}

	/**
	 * Upsert keyed on mobile_id. Example: if a row with mobile_id 7 exists, the object overwrites
	 * it and 7 is returned; if not, a row is inserted with mobile_id left out, SQLite assigns the
	 * next rowid (say 8) and 8 is returned, or -1 if insert fails. The passed object's mobile_id
	 * is not changed here, so the new key is only available from the return value.
	 */
	public long insertRecordWithTimeSegmentObj(VMMTimeSegment timesegmentObj) {
		
		long insert;
		// This lookup opens and closes its own handle before the writable handle below is opened.
		VMMTimeSegment timesegmentExisting = timesegmentForMobileID(timesegmentObj.mobile_id);
		if(timesegmentExisting == null)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			// mobile_id is not put, so SQLite assigns it; the object's mobile_id only serves the
			// existence check above.
			values.put("timesegment_id", timesegmentObj.id);
			values.put("project_id", timesegmentObj.project_id);
			values.put("project_task_id", timesegmentObj.project_task_id);
			values.put("started_datetime", timesegmentObj.started_datetime);
			values.put("started_location", timesegmentObj.started_location);
			values.put("started_latitude", timesegmentObj.started_latitude);
			values.put("started_longitude", timesegmentObj.started_longitude);

			values.put("completed_datetime", timesegmentObj.completed_datetime);
			values.put("completed_location", timesegmentObj.completed_location);
			values.put("completed_latitude", timesegmentObj.completed_latitude);
			values.put("completed_longitude", timesegmentObj.completed_longitude);
			values.put("project_task_description", timesegmentObj.task_desc);
			values.put("is_status_updated", timesegmentObj.is_status_updated);
			values.put("is_contents_submitted", timesegmentObj.is_contents_submitted);
			
			values.put("updated_at", timesegmentObj.updated_at);
			values.put("created_at", timesegmentObj.created_at);

			// Inserting Row
			insert = db.insert(TABLE_TIMESEGMENT, null, values);
			db.close(); // Closing database connection
			
			Crashlytics.log(Log.INFO, TAG, "TimeSegment Inserted [ID: " + timesegmentObj.id + "], [Mobile ID: " + timesegmentObj.mobile_id + "]");
		}
		else
		{
			// On the update path the caller's mobile_id is returned; it is the same key a fresh
			// insert would return, since mobile_id aliases the rowid.
			insert = timesegmentObj.mobile_id;
			this.updateTimeSegment(timesegmentObj);
		}
		return insert;
	}

	/**
	 * Overwrites every column of the row whose mobile_id matches, rewriting mobile_id with the
	 * same value so the key stays put; a null String in the object becomes NULL in the table. If
	 * no row matches, nothing is written and no error is raised, while the log line is still
	 * written.
	 */
	public void updateTimeSegment(VMMTimeSegment timesegmentObj) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("timesegment_id", timesegmentObj.id);
		values.put("mobile_id", timesegmentObj.mobile_id);
		values.put("project_id", timesegmentObj.project_id);
		values.put("project_task_id", timesegmentObj.project_task_id);
		values.put("started_datetime", timesegmentObj.started_datetime);
		values.put("started_location", timesegmentObj.started_location);
		values.put("started_latitude", timesegmentObj.started_latitude);
		values.put("started_longitude", timesegmentObj.started_longitude);

		values.put("completed_datetime", timesegmentObj.completed_datetime);
		values.put("completed_location", timesegmentObj.completed_location);
    	values.put("completed_latitude", timesegmentObj.completed_latitude);
    	values.put("completed_longitude", timesegmentObj.completed_longitude);
		values.put("project_task_description", timesegmentObj.task_desc);
		values.put("is_status_updated", timesegmentObj.is_status_updated);
		values.put("is_contents_submitted", timesegmentObj.is_contents_submitted);
		
		values.put("updated_at", timesegmentObj.updated_at);
		values.put("created_at", timesegmentObj.created_at);

		// Updating Row
		db.update(TABLE_TIMESEGMENT, values, "mobile_id = ?", new String[] { String.valueOf(timesegmentObj.mobile_id) });
		
		db.close(); // Closing database connection
		
		Crashlytics.log(Log.INFO, TAG, "TimeSegment Updated [ID: " + timesegmentObj.id + "], [Mobile ID: " + timesegmentObj.mobile_id + "]");
	}
	
	// Getting All timesegment
	public ArrayList<VMMTimeSegment> timeSegmentsForProjectTask(Long project_task_id) {
		
		ArrayList<VMMTimeSegment> timesegmentList = new ArrayList<VMMTimeSegment>();
		
		// Only completed segments of the task (both datetimes non-empty), newest first. created_at
		// is text, so ordering is lexical and only chronological when every timestamp uses the
		// same sortable layout. A null project_task_id is concatenated as the word null, and
		// project_task_id = null matches no row, giving an empty list.
		String selectQuery = "SELECT  * FROM " + TABLE_TIMESEGMENT + " WHERE project_task_id = "+project_task_id+" AND started_datetime <> '' AND completed_datetime <> '' ORDER BY created_at DESC";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		// The do/while after moveToFirst maps every row exactly once and skips the loop on an
		// empty cursor.
		if (cursor.moveToFirst()) {
			do {
				VMMTimeSegment timesegmentObj = new VMMTimeSegment();
				timesegmentObj.id = cursor.getLong(0);
				timesegmentObj.mobile_id = cursor.getLong(1);
				timesegmentObj.project_id = cursor.getLong(2);
				timesegmentObj.project_task_id = cursor.getLong(3);
				timesegmentObj.started_datetime = cursor.getString(4);
				timesegmentObj.started_location = cursor.getString(5);
				timesegmentObj.started_latitude = cursor.getDouble(6);
				timesegmentObj.started_longitude = cursor.getDouble(7);
				timesegmentObj.completed_datetime = cursor.getString(8);
				timesegmentObj.completed_location = cursor.getString(9);
				timesegmentObj.completed_latitude = cursor.getDouble(10);
				timesegmentObj.completed_longitude = cursor.getDouble(11);
				timesegmentObj.task_desc = cursor.getString(12);
				timesegmentObj.is_status_updated = cursor.getInt(13);
				timesegmentObj.is_contents_submitted = cursor.getInt(14);
				timesegmentObj.updated_at = cursor.getString(15);
				timesegmentObj.created_at = cursor.getString(16);

				Crashlytics.log(Log.INFO, TAG, "TimeSegment Retrieved : " + cursor.getLong(0));
				timesegmentList.add(timesegmentObj);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();

		return timesegmentList;
	}

	public VMMTimeSegment timeSegmentsToUpdateStatusToServer() {
		
		// Selects every segment whose status is not yet reported, started or not, but maps only
		// the oldest by created_at; repeated calls return the same row until its is_status_updated
		// is changed to a non-zero value, and null comes back once none are left.
		String selectQuery = "SELECT * FROM " + TABLE_TIMESEGMENT + " WHERE is_status_updated = 0 ORDER BY created_at ASC";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		VMMTimeSegment timesegmentObj = null;
		if (cursor.moveToFirst()) {
			
			timesegmentObj = new VMMTimeSegment();
			timesegmentObj.id = cursor.getLong(0);
			timesegmentObj.mobile_id = cursor.getLong(1);
			timesegmentObj.project_id = cursor.getLong(2);
			timesegmentObj.project_task_id = cursor.getLong(3);
			timesegmentObj.started_datetime = cursor.getString(4);
			timesegmentObj.started_location = cursor.getString(5);
			timesegmentObj.started_latitude = cursor.getDouble(6);
			timesegmentObj.started_longitude = cursor.getDouble(7);
			timesegmentObj.completed_datetime = cursor.getString(8);
			timesegmentObj.completed_location = cursor.getString(9);
			timesegmentObj.completed_latitude = cursor.getDouble(10);
			timesegmentObj.completed_longitude = cursor.getDouble(11);
			timesegmentObj.task_desc = cursor.getString(12);
			timesegmentObj.is_status_updated = cursor.getInt(13);
			timesegmentObj.is_contents_submitted = cursor.getInt(14);
			timesegmentObj.updated_at = cursor.getString(15);
			timesegmentObj.created_at = cursor.getString(16);

			Crashlytics.log(Log.INFO, TAG, "TimeSegment Retrieved [ID: " + timesegmentObj.id + "], [Mobile ID: " + timesegmentObj.mobile_id + "]");
		}
		
		cursor.close();
		db.close();
		
		return timesegmentObj;
	}
	
	public VMMTimeSegment timeSegmentInTracking() {
		
		// A segment that has started but not completed. With no ORDER BY, when several rows match,
		// which one is returned is up to SQLite; null means nothing is being tracked.
		String selectQuery = "SELECT * FROM " + TABLE_TIMESEGMENT + " WHERE started_datetime <> '' AND completed_datetime = ''";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		VMMTimeSegment timesegmentObj = null;
		if (cursor.moveToFirst()) {
			
			timesegmentObj = new VMMTimeSegment();
			timesegmentObj.id = cursor.getLong(0);
			timesegmentObj.mobile_id = cursor.getLong(1);
			timesegmentObj.project_id = cursor.getLong(2);
			timesegmentObj.project_task_id = cursor.getLong(3);
			timesegmentObj.started_datetime = cursor.getString(4);
			timesegmentObj.started_location = cursor.getString(5);
			timesegmentObj.started_latitude = cursor.getDouble(6);
			timesegmentObj.started_longitude = cursor.getDouble(7);
			timesegmentObj.completed_datetime = cursor.getString(8);
			timesegmentObj.completed_location = cursor.getString(9);
			timesegmentObj.completed_latitude = cursor.getDouble(10);
			timesegmentObj.completed_longitude = cursor.getDouble(11);
			
			timesegmentObj.task_desc = cursor.getString(12);
			timesegmentObj.is_status_updated = cursor.getInt(13);
			timesegmentObj.is_contents_submitted = cursor.getInt(14);
			timesegmentObj.updated_at = cursor.getString(15);
			timesegmentObj.created_at = cursor.getString(16);

			Crashlytics.log(Log.INFO, TAG, "TimeSegment Retrieved [ID: " + timesegmentObj.id + "], [Mobile ID: " + timesegmentObj.mobile_id + "]");
		}
		
		cursor.close();
		db.close();
		
		return timesegmentObj;
	}

	public VMMTimeSegment timeSegmentsToSubmitToServer() {
		
		// Oldest completed segment whose contents are not yet submitted; a segment still in
		// tracking is left out because its completed_datetime is empty. The same row keeps coming
		// back until its is_contents_submitted is changed, and null means the queue is empty.
		String selectQuery = "SELECT * FROM " + TABLE_TIMESEGMENT + " WHERE is_contents_submitted = 0 AND started_datetime <> '' AND completed_datetime <> '' ORDER BY created_at ASC";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		VMMTimeSegment timesegmentObj = null;
		if (cursor.moveToFirst()) {
			
			timesegmentObj = new VMMTimeSegment();
			timesegmentObj.id = cursor.getLong(0);
			timesegmentObj.mobile_id = cursor.getLong(1);
			timesegmentObj.project_id = cursor.getLong(2);
			timesegmentObj.project_task_id = cursor.getLong(3);
			timesegmentObj.started_datetime = cursor.getString(4);
			timesegmentObj.started_location = cursor.getString(5);
			timesegmentObj.started_latitude = cursor.getDouble(6);
			timesegmentObj.started_longitude = cursor.getDouble(7);
			timesegmentObj.completed_datetime = cursor.getString(8);
			timesegmentObj.completed_location = cursor.getString(9);
			timesegmentObj.completed_latitude = cursor.getDouble(10);
			timesegmentObj.completed_longitude = cursor.getDouble(11);
			timesegmentObj.task_desc = cursor.getString(12);
			timesegmentObj.is_status_updated = cursor.getInt(13);
			timesegmentObj.is_contents_submitted = cursor.getInt(14);
			timesegmentObj.updated_at = cursor.getString(15);
			timesegmentObj.created_at = cursor.getString(16);

			Crashlytics.log(Log.INFO, TAG, "TimeSegment Retrieved [ID: " + timesegmentObj.id + "], [Mobile ID: " + timesegmentObj.mobile_id + "]");
		}
		
		cursor.close();
		db.close();
		
		return timesegmentObj;
	}

	public void removeRecordWithTimeSegmentMobileID(Long mobile_id) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		// Deleting a mobile_id that is absent removes nothing and reports nothing; a null Long
		// becomes the text null and matches no row.
		db.delete(TABLE_TIMESEGMENT, "mobile_id = ?", new String[] { String.valueOf(mobile_id) });
		
		db.close();
	}

	// Getting All resources
	public ArrayList<VMMMedia> resourcesForProjectTask(Long project_task_id) {
		
		ArrayList<VMMMedia> resourceList = new ArrayList<VMMMedia>();
		
		// Resources of one task still waiting to upload, newest first; rows flagged deleted or
		// already synched are left out, the same filter noSynchedResourcesCountForProjectTask
		// counts.
		String selectQuery = "SELECT * FROM " + TABLE_RESOURCE + " WHERE is_deleted = 0 AND is_synched = 0 AND project_task_id = "+project_task_id+" ORDER BY created_at DESC";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor.moveToFirst()) {
		
			do {
				VMMMedia resourceObj = new VMMMedia();
				resourceObj.id = cursor.getLong(0);
				resourceObj.mobile_id = cursor.getLong(1);
				resourceObj.project_id = cursor.getLong(2);
				resourceObj.project_task_id = cursor.getLong(3);
				resourceObj.media_url = cursor.getString(4);
				resourceObj.thumb_url = cursor.getString(5);
				
				resourceObj.media_type = cursor.getString(6);
				resourceObj.source_type = cursor.getString(7);
				resourceObj.is_deleted = cursor.getInt(8);
				resourceObj.is_synched = cursor.getInt(9);
				
				// Positions 11 and 10 follow the table's declared order, where updated_at comes
				// before created_at.
				resourceObj.created_at = cursor.getString(11);
				resourceObj.updated_at = cursor.getString(10);

				Log.v("Resource Retrieved : ", cursor.getLong(0) + "");
				resourceList.add(resourceObj);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();

		return resourceList;
	}

	/**
	 * Counts by loading every matching row and taking the cursor's row count. Example: a task with
	 * three pending resources, one synched and one flagged deleted gives 3.
	 */
	public Integer noSynchedResourcesCountForProjectTask(Long project_task_id) {
		
		String selectQuery = "SELECT * FROM " + TABLE_RESOURCE + " WHERE is_deleted = 0 AND is_synched = 0 AND project_task_id = "+project_task_id;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		Integer count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		
		db.close();
		
		return count;
	}

	public VMMMedia resourceToSync() {
		
		// Next resource to upload: oldest created_at among rows neither synched nor deleted, or
		// null when none remain; the same row returns until one of those flags changes.
		String selectQuery = "SELECT * FROM " + TABLE_RESOURCE + " WHERE is_synched = 0 AND is_deleted = 0 ORDER BY created_at ASC";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		VMMMedia resourceObj = null;
		if (cursor.moveToFirst()) {
			
			resourceObj = new VMMMedia();
			resourceObj.id = cursor.getLong(0);
			resourceObj.mobile_id = cursor.getLong(1);
			resourceObj.project_id = cursor.getLong(2);
			resourceObj.project_task_id = cursor.getLong(3);
			resourceObj.media_url = cursor.getString(4);
			resourceObj.thumb_url = cursor.getString(5);
			
			resourceObj.media_type = cursor.getString(6);
			resourceObj.source_type = cursor.getString(7);
			resourceObj.is_deleted = cursor.getInt(8);
			resourceObj.is_synched = cursor.getInt(9);
			
			resourceObj.created_at = cursor.getString(11);
			resourceObj.updated_at = cursor.getString(10);

			Log.v("Resource Retrieved : ", cursor.getLong(0) + "");
		}
		
		cursor.close();
		db.close();

		return resourceObj;
	}
	
	public VMMMedia resourceForMobileID(long mobile_id) {
		
		// Same lookup by local key as timesegmentForMobileID; a null result drives the
		// insert-or-update choice in insertRecordWithResourceObj.
		String selectQuery = "SELECT * FROM " + TABLE_RESOURCE + " WHERE mobile_id = " + mobile_id;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		VMMMedia resourceObj = null;
		if (cursor.moveToFirst()) {
			
			resourceObj = new VMMMedia();
			resourceObj.id = cursor.getLong(0);
			resourceObj.mobile_id = cursor.getLong(1);
			resourceObj.project_id = cursor.getLong(2);
			resourceObj.project_task_id = cursor.getLong(3);
			resourceObj.media_url = cursor.getString(4);
			resourceObj.thumb_url = cursor.getString(5);
			
			resourceObj.media_type = cursor.getString(6);
			resourceObj.source_type = cursor.getString(7);
			resourceObj.is_deleted = cursor.getInt(8);
			resourceObj.is_synched = cursor.getInt(9);
			
			resourceObj.created_at = cursor.getString(11);
			resourceObj.updated_at = cursor.getString(10);

			Crashlytics.log(Log.INFO, TAG, "Resource Retrieved [ID: " + resourceObj.id + "], [Mobile ID: " + resourceObj.mobile_id + "]");
		}
		
		cursor.close();
		db.close();
		
		return resourceObj;
	}

	/**
	 * Same upsert rule as insertRecordWithTimeSegmentObj: returns the caller's mobile_id when the
	 * row exists, otherwise the rowid SQLite assigns (the new mobile_id) or -1 if insert fails.
	 */
	public long insertRecordWithResourceObj(VMMMedia resourceObj) {
		
		long insert;
		VMMMedia resourceExisting = resourceForMobileID(resourceObj.mobile_id);
		if(resourceExisting == null)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			// mobile_id is not put, so SQLite assigns it on insert.
			values.put("resource_id", resourceObj.id);
			values.put("project_id", resourceObj.project_id);
			values.put("project_task_id", resourceObj.project_task_id);
			values.put("media_url", resourceObj.media_url);
			values.put("thumb_url", resourceObj.thumb_url);
			values.put("media_type", resourceObj.media_type);
			values.put("source_type", resourceObj.source_type);
			values.put("is_deleted", resourceObj.is_deleted);
			values.put("is_synched", resourceObj.is_synched);
			values.put("updated_at", resourceObj.updated_at);
			values.put("created_at", resourceObj.created_at);

			// Inserting Row
			insert = db.insert(TABLE_RESOURCE, null, values);
			db.close(); // Closing database connection
			
			Crashlytics.log(Log.INFO, TAG, "VMMResource Inserted [ID: " + resourceObj.id + "], [Mobile ID: " + resourceObj.mobile_id + "]");
		}
		else
		{
			insert = resourceObj.mobile_id;
			this.updateResource(resourceObj);		// Update the existing one with new data
		}
		
		return insert;
	}

	public void updateResource(VMMMedia resourceObj) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Every column is overwritten from the object, so null strings become NULL in the row; a
		// mobile_id with no row leads to no write and no error.
		ContentValues values = new ContentValues();
		values.put("resource_id", resourceObj.id);
		values.put("mobile_id", resourceObj.mobile_id);
		values.put("project_id", resourceObj.project_id);
		values.put("project_task_id", resourceObj.project_task_id);
		values.put("media_url", resourceObj.media_url);
		values.put("thumb_url", resourceObj.thumb_url);
		values.put("media_type", resourceObj.media_type);
		values.put("source_type", resourceObj.source_type);
		values.put("is_deleted", resourceObj.is_deleted);
		values.put("is_synched", resourceObj.is_synched);
		values.put("updated_at", resourceObj.updated_at);
		values.put("created_at", resourceObj.created_at);

		// Updating Row
		db.update(TABLE_RESOURCE, values, "mobile_id = ?", new String[] { String.valueOf(resourceObj.mobile_id) });
		
		db.close(); // Closing database connection
		
		String selectQuery = "SELECT * FROM " + TABLE_RESOURCE + " WHERE is_synched = 0 AND is_deleted = 0 ORDER BY created_at ASC";
		db = this.getReadableDatabase();
		db.rawQuery(selectQuery, null).close();
		
		db.close();
		
		Log.v("Resource Updated [ID: ", resourceObj.id + "], [Mobile ID: " + resourceObj.mobile_id + "]");
	}

	public void removeRecordWithResourceMobileID(Long mobile_id) {
		
		// Removes the row outright, unlike setting is_deleted, which only hides the row from the
		// pending queries until removeAllRecordsMarkedDeleted runs.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_RESOURCE, "mobile_id = ?", new String[] { String.valueOf(mobile_id) });
		
		db.close();
	}

	public void removeAllRecordsMarkedDeleted() {
		
		SQLiteDatabase db = this.getWritableDatabase();
		// Only rows whose is_deleted is exactly 1 are removed; any other non-zero value is also
		// hidden by the is_deleted = 0 filters but stays in the table.
		db.delete(TABLE_RESOURCE, "is_deleted = ?", new String[] { String.valueOf(1) });
		
		db.close();
	}

	public void markAllRecordsSynched() {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		// The text 1 is stored as the integer 1 through the column's INTEGER affinity, so the
		// is_synched = 0 filters exclude these rows afterwards.
		values.put("is_synched", "1");

		// Updating Row
		db.update(TABLE_RESOURCE, values, null, null);
		
		db.close(); // Closing database connection
	}
}
