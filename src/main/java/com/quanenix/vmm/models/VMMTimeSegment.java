/*
 * Holds one time segment as public fields: ids, start and completion times and locations,
 * coordinates, a task description and two integer flags. The no-argument constructor gives every
 * field a non-null default. The full constructor stores each argument as given, and toString
 * renders the object as JSON through Gson.
 */
package com.quanenix.vmm.models;

import com.google.gson.Gson;
import com.quanenix.vmm.data.Utilities;

/**
 * VMM TIME SEGMENT Model
 */

public class VMMTimeSegment {
    public Long         id, mobile_id, project_id, project_task_id;
    public String       started_datetime, completed_datetime, started_location, completed_location, created_at, updated_at, task_desc;
    public Double       started_latitude, started_longitude, completed_latitude, completed_longitude;
    /**
     * is_status_updated and is_contents_submitted are Integer flags that start at 0, and
     * VMMTimeSegmentDeserializer always sets both to 0.
     */
    public Integer      is_status_updated;
    public Integer      is_contents_submitted;

    public VMMTimeSegment() {
        id = 0L;
        mobile_id = 0L;
        project_id = 0L;
        project_task_id = 0L;

        started_datetime = "";
        completed_datetime = "";
        started_location = "";
        completed_location = "";
        // Both timestamps come from Utilities.getCurrentDateTime() at construction, unlike the
        // deserializer, which leaves missing timestamps empty.
        created_at = Utilities.getCurrentDateTime();
        updated_at = Utilities.getCurrentDateTime();
        task_desc = "";

        started_latitude = 0.0;
        started_longitude = 0.0;
        completed_latitude = 0.0;
        completed_longitude = 0.0;

        is_status_updated = 0;
        is_contents_submitted = 0;
    }

    /**
     * Arguments are stored without checks, so nulls pass straight into the fields.
     */
    public VMMTimeSegment(Long id, Long mobile_id, Long project_id, Long project_task_id,
                          String started_datetime, String completed_datetime,
                          String started_location, String completed_location,
                          String created_at, String updated_at, String task_desc,
                          Double started_latitude, Double started_longitude,
                          Double completed_latitude, Double completed_longitude,
                          Integer is_status_updated, Integer is_contents_submitted) {
        this.id = id;
        this.mobile_id = mobile_id;
        this.project_id = project_id;
        this.project_task_id = project_task_id;

        this.started_datetime = started_datetime;
        this.completed_datetime = completed_datetime;
        this.started_location = started_location;
        this.completed_location = completed_location;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.task_desc = task_desc;

        this.started_latitude = started_latitude;
        this.started_longitude = started_longitude;
        this.completed_latitude = completed_latitude;
        this.completed_longitude = completed_longitude;

        this.is_status_updated = is_status_updated;
        this.is_contents_submitted = is_contents_submitted;
    }

    @Override
    public String toString() {
        // Gson's default settings leave null fields out of the output, and a new Gson instance is
        // built on each call.
        Gson gson = new Gson();
        String obj_str = gson.toJson(this);
        return obj_str;
    }
}
