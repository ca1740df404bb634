/*
 * Builds a VMMTask from a JSON object field by field, so that a missing, null or wrongly typed
 * field falls back to a default instead of failing the whole parse. Each local starts with a
 * default, is overwritten inside its own try block, and any exception from that read is swallowed,
 * which leaves the default in place. String fields pass through Utilities.getActualString before
 * they are kept. The gathered values are then handed positionally to the VMMTask constructor.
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
 * Deserializer for VMMTask Model
 */
public class VMMTaskDeserializer implements JsonDeserializer<VMMTask> {
    @Override
    public VMMTask deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Only a JSON object is accepted: any other element makes this cast throw
        // ClassCastException, which is not caught and leaves the method.
        JsonObject jsonObject = (JsonObject) json;

        // These are the defaults kept when a field is absent or unreadable. Most are 0, 0.0, false
        // or empty, but status starts as "Pending", is_flat_rate as true, and quantity and
        // square_feet as 1.0.
        Integer id = 0, project_id = 0, category_id = 0, list_order = 0, vendor_id = 0;
        String description = "", comments = "", vendor_comments = "", turnover_comments = "";
        String start_date = "", end_date = "", status = "Pending", service_window_from = "", service_window_to = "";
        // Missing timestamps take the value of Utilities.getCurrentDateTime() at the moment of
        // parsing, so two parses of the same JSON can give different values here.
        String created_at = Utilities.getCurrentDateTime(), updated_at = Utilities.getCurrentDateTime();
        Boolean is_standardized = false, is_flat_rate = true, apply_cost_to_pet_fee = false;
        Double quantity = 1.0, labor_cost = 0.0, material_cost = 0.0, retail = 0.0, margin = 0.0, profit = 0.0;
        Double total_cost = 0.0, square_feet = 1.0, linear_feet = 0.0, total_retail = 0.0;
        Double tenant_percentage = 0.0, owner_percentage = 0.0, tenant_charge = 0.0, owner_charge = 0.0;

        // A read can fail in two ways, and both are caught. For an absent key, get returns null
        // and the call on it throws NullPointerException. getAsInt throws on a JSON null, an
        // object or a non-numeric string. A numeric string still parses, so {"id":"7"} gives 7.
        try {
            id = jsonObject.get("id").getAsInt();
        } catch (Exception e) {
            id = 0;
        }

        try {
            project_id = jsonObject.get("project_id").getAsInt();
        } catch (Exception e) {
        }

        try {
            category_id = jsonObject.get("category_id").getAsInt();
        } catch (Exception e) {
        }

        try {
            list_order = jsonObject.get("list_order").getAsInt();
        } catch (Exception e) {
        }

        try {
            vendor_id = jsonObject.get("vendor_id").getAsInt();
        } catch (Exception e) {
        }

        try {
            description = Utilities.getActualString(jsonObject.get("description").getAsString());
        } catch (Exception e) {
        }

        try {
            comments = Utilities.getActualString(jsonObject.get("comments").getAsString());
        } catch (Exception e) {
        }

        try {
            vendor_comments = Utilities.getActualString(jsonObject.get("vendor_comments").getAsString());
        } catch (Exception e) {
        }

        try {
            turnover_comments = Utilities.getActualString(jsonObject.get("turnover_comments").getAsString());
        } catch (Exception e) {
        }

        try {
            start_date = Utilities.getActualString(jsonObject.get("start_date").getAsString());
        } catch (Exception e) {
        }

        try {
            end_date = Utilities.getActualString(jsonObject.get("end_date").getAsString());
        } catch (Exception e) {
        }

        try {
            status = Utilities.getActualString(jsonObject.get("status").getAsString());
        } catch (Exception e) {
        }

        try {
            service_window_from = Utilities.getActualString(jsonObject.get("service_window_from").getAsString());
        } catch (Exception e) {
        }

        try {
            service_window_to = Utilities.getActualString(jsonObject.get("service_window_to").getAsString());
        } catch (Exception e) {
        }

        try {
            created_at = Utilities.getActualString(jsonObject.get("created_at").getAsString());
        } catch (Exception e) {
        }

        try {
            updated_at = Utilities.getActualString(jsonObject.get("updated_at").getAsString());
        } catch (Exception e) {
        }

        // Double reads accept numbers or numeric strings: {"quantity":"2.5"} yields 2.5, while
        // {"quantity":null} keeps the 1.0 default.
        try {
            quantity = jsonObject.get("quantity").getAsDouble();
        } catch (Exception e) {
        }

        try {
            labor_cost = jsonObject.get("labor_cost").getAsDouble();
        } catch (Exception e) {
        }

        try {
            material_cost = jsonObject.get("material_cost").getAsDouble();
        } catch (Exception e) {
        }

        try {
            retail = jsonObject.get("retail").getAsDouble();
        } catch (Exception e) {
        }

        try {
            margin = jsonObject.get("margin").getAsDouble();
        } catch (Exception e) {
        }

        try {
            profit = jsonObject.get("profit").getAsDouble();
        } catch (Exception e) {
        }

        try {
            total_cost = jsonObject.get("total_cost").getAsDouble();
        } catch (Exception e) {
        }

        try {
            square_feet = jsonObject.get("square_feet").getAsDouble();
        } catch (Exception e) {
        }

        try {
            linear_feet = jsonObject.get("linear_feet").getAsDouble();
        } catch (Exception e) {
        }

        try {
            total_retail = jsonObject.get("total_retail").getAsDouble();
        } catch (Exception e) {
        }

        try {
            tenant_percentage = jsonObject.get("tenant_percentage").getAsDouble();
        } catch (Exception e) {
        }

        try {
            owner_percentage = jsonObject.get("owner_percentage").getAsDouble();
        } catch (Exception e) {
        }

        try {
            tenant_charge = jsonObject.get("tenant_charge").getAsDouble();
        } catch (Exception e) {
        }

        try {
            owner_charge = jsonObject.get("owner_charge").getAsDouble();
        } catch (Exception e) {
        }

        // When a boolean field holds a non-boolean primitive, getAsBoolean parses its text. "true"
        // in any case gives true, while 1 or "yes" give false without an exception and overwrite
        // the default, so is_flat_rate can turn false. Only absent, null or non-primitive values
        // keep the default.
        try {
            is_standardized = jsonObject.get("is_standardized").getAsBoolean();
        } catch (Exception e) {
        }

        try {
            is_flat_rate = jsonObject.get("is_flat_rate").getAsBoolean();
        } catch (Exception e) {
        }

        try {
            apply_cost_to_pet_fee = jsonObject.get("apply_cost_to_pet_fee").getAsBoolean();
        } catch (Exception e) {
        }

        // Arguments are positional and must line up with the VMMTask constructor's parameter
        // order, which differs from the order of the reads above. The booleans come before the
        // doubles, and created_at and updated_at sit between vendor_comments and
        // turnover_comments.
        return new VMMTask(id, project_id, category_id, list_order, vendor_id, is_standardized,
                is_flat_rate, apply_cost_to_pet_fee, quantity, labor_cost, material_cost, retail,
                margin, profit, total_cost, square_feet, linear_feet, total_retail, tenant_percentage,
                owner_percentage, tenant_charge, owner_charge, description, comments, vendor_comments,
                created_at, updated_at, turnover_comments, start_date, end_date, service_window_from,
                service_window_to, status);
    }
}
