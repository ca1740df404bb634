/*
 * Plain data record for one media item tied to a project and task, with a no-argument form that
 * fills local defaults and a toString that renders the object as JSON through Gson.
 */
package com.quanenix.vmm.models;

import com.google.gson.Gson;
import com.quanenix.vmm.data.Utilities;

public class VMMMedia {
	
	public Long      id;
	public Long      mobile_id;
	public Long      project_id;
	public Long      project_task_id;
	public String    media_url;
	public String 	 thumb_url;
	public String    media_type;
    public String    source_type; // 'local' or 'server'
	public Integer   is_deleted;
	public Integer   is_synched;
	
	public String    created_at;
	public String    updated_at;

	/**
	 * The parameter named type is stored in media_type; every argument is kept as given, with no
	 * null checks.
	 */
	public VMMMedia(Long id, Long mobile_id, Long project_id, Long project_task_id,
					String media_url, String thumb_url, String type, String source_type,
					Integer is_deleted, Integer is_synched,
					String created_at, String updated_at ) {
		
		super();
		
		this.id = id;
		this.mobile_id = mobile_id;
		this.project_id = project_id;
		this.project_task_id = project_task_id;
		this.media_url = media_url;
		this.thumb_url = thumb_url;
		this.media_type = type;
		this.source_type = source_type;
		this.is_deleted = is_deleted;
		this.is_synched = is_synched;
		this.created_at = created_at;
		this.updated_at = updated_at;
	}
	
	/**
	 * Defaults describe a new, locally created, unsynced image: ids 0, empty URLs, source_type
	 * "local", is_deleted and is_synched 0, and both timestamps from Utilities.getCurrentDateTime.
	 */
	public VMMMedia() {
		
		this.id = 0L;
		this.mobile_id = 0L;
		this.project_id = 0L;
		this.project_task_id = 0L;
		this.media_url = "";
		this.thumb_url = "";
		this.media_type = "image";
		this.source_type = "local";
		this.is_deleted = 0;
		this.is_synched = 0;
		this.created_at = Utilities.getCurrentDateTime();
		this.updated_at = Utilities.getCurrentDateTime();
	}
	
	@Override
	public String toString() {
		
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return json;
	}
}
