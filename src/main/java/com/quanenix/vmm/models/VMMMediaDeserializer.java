/*
 * Gson adapter that turns one JSON object into a VMMMedia, reading each key in its own try block
 * so that a missing key, a JSON null or a wrongly typed value falls back to a default instead of
 * failing the whole parse. The result is always marked as coming from the server and already
 * synced, unlike the local defaults of the VMMMedia no-argument constructor.
 */
package com.quanenix.vmm.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.quanenix.vmm.data.Utilities;

import java.lang.reflect.Type;

public class VMMMediaDeserializer implements JsonDeserializer<VMMMedia> {

	@Override
	public VMMMedia deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		
		VMMMedia media 			 = null;

		// The cast is unchecked: a JSON array or primitive throws ClassCastException out of this
		// method rather than reaching a fallback.
		JsonObject jo 			 = (JsonObject) json;

		Long id 				 = 0L;
		// mobile_id is never read from JSON and always stays 0.
		Long mobile_id           = 0L;
		Long project_id          = 0L;
		Long project_task_id     = 0L;

		String source_type       = "server"; 
		String media_url         = ""; 
		String thumb_url 		 = ""; 
		String media_type        = "image"; 
		Integer is_deleted       = 0;
		Integer is_synched       = 1;
		
		String created_at        = ""; 
		String updated_at        = ""; 

		try {
			id = jo.get("id").getAsLong();
		} catch (Exception ex) {
			id = 0L;
		}

		try {
			project_id = jo.get("project_id").getAsLong();
		} catch (Exception ex) {
			project_id = 0L;
		}
		
		try {
			project_task_id = jo.get("project_task_id").getAsLong();
		} catch (Exception ex) {
			project_task_id = 0L;
		}
		
		try {
			// The URL comes from the key file_url, not media_url; on any failure it stays the
			// empty string.
			media_url = Utilities.getActualString(jo.get("file_url").getAsString());
		} catch (Exception ex) {
		}
		
		try {
			thumb_url = Utilities.getActualString(jo.get("thumb_url").getAsString());
		} catch (Exception ex) {
		}
		
		try {
			media_type = Utilities.getActualString(jo.get("type").getAsString());
		} catch (Exception ex) {
		}

		try {
			created_at = Utilities.getActualString(jo.get("created_at").getAsString());
		} catch (Exception ex) {
			created_at = Utilities.getCurrentDateTime();
		}
		
		try {
			updated_at = Utilities.getActualString(jo.get("updated_at").getAsString());
		} catch (Exception ex) {
			updated_at = Utilities.getCurrentDateTime();
		}
		
		
		media = new VMMMedia(id, mobile_id, project_id, project_task_id, 
								media_url, thumb_url, media_type, source_type,
								is_deleted, is_synched, created_at, updated_at);
		
		return media;
	}
	
	
}
