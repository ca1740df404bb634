/*
 * Turns a JSON object into a VMMTimeSegment, reading each known field in its own try block so an
 * absent, null or wrongly typed value keeps its default rather than aborting the parse. Ids
 * default to 0, strings to empty and coordinates to 0.0, and string values go through
 * Utilities.getActualString. mobile_id is never read from the JSON and both integer flags are
 * forced to 0, so those parts of any input are ignored.
 */
package com.quanenix.vmm.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.quanenix.vmm.data.Utilities;

import java.lang.reflect.Type;

/**
 * Deserializer for VMMTimeSegment Model
 */
public class VMMTimeSegmentDeserializer implements JsonDeserializer<VMMTimeSegment> {
    @Override
    public VMMTimeSegment deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A non-object element makes this cast throw ClassCastException, which escapes the method.
        JsonObject jsonObject = (JsonObject) json;

        Long id = 0L, mobile_id = 0L, project_id = 0L, project_task_id = 0L;
        String started_datetime = "", completed_datetime = "", started_location = "", completed_location = "", created_at = "", updated_at = "", task_desc = "";
        Double started_latitude = 0.0, started_longitude = 0.0, completed_latitude = 0.0, completed_longitude = 0.0;
        // These two are left unassigned here and are given 0 just before construction, whatever
        // the JSON holds.
        Integer is_status_updated, is_contents_submitted;


        try {
            // getAsLong accepts numbers and numeric strings, so {"id":"42"} gives 42L. A null
            // value or a missing key throws instead and leaves 0L.
            id = jsonObject.get("id").getAsLong();
        } catch (Exception e) {
        }

        try {
            project_id = jsonObject.get("project_id").getAsLong();
        } catch (Exception e) {
        }

        try {
            project_task_id = jsonObject.get("project_task_id").getAsLong();
        } catch (Exception e) {
        }

        try {
            started_datetime = Utilities.getActualString(jsonObject.get("started_datetime").getAsString());
        } catch (Exception e) {
        }

        try {
            completed_datetime = Utilities.getActualString(jsonObject.get("completed_datetime").getAsString());
        } catch (Exception e) {
        }

        try {
            started_location = Utilities.getActualString(jsonObject.get("started_location").getAsString());
        } catch (Exception e) {
        }

        try {
            completed_location = Utilities.getActualString(jsonObject.get("completed_location").getAsString());
        } catch (Exception e) {
        }

        try {
            task_desc = Utilities.getActualString(jsonObject.get("task_desc").getAsString());
        } catch (Exception e) {
        }

        // Missing timestamps stay empty here, whereas the no-argument VMMTimeSegment constructor
        // would fill them with the current date and time.
        try {
            created_at = Utilities.getActualString(jsonObject.get("created_at").getAsString());
        } catch (Exception e) {
        }

        try {
            updated_at = Utilities.getActualString(jsonObject.get("updated_at").getAsString());
        } catch (Exception e) {
        }

        try {
            started_latitude = jsonObject.get("started_latitude").getAsDouble();
        } catch (Exception e) {
        }

        try {
            started_longitude = jsonObject.get("started_longitude").getAsDouble();
        } catch (Exception e) {
        }

        try {
            completed_latitude = jsonObject.get("completed_latitude").getAsDouble();
        } catch (Exception e) {
        }

        try {
            completed_longitude = jsonObject.get("completed_longitude").getAsDouble();
        } catch (Exception e) {
        }

        is_status_updated = 0;
        is_contents_submitted = 0;

        // Because mobile_id and the flags are fixed here, a segment serialized with toString and
        // parsed back comes out with mobile_id 0 and both flags 0.
        return new VMMTimeSegment(id, mobile_id, project_id, project_task_id, started_datetime, completed_datetime, started_location, completed_location, created_at, updated_at, task_desc, started_latitude, started_longitude, completed_latitude, completed_longitude, is_status_updated, is_contents_submitted);
    }
}
