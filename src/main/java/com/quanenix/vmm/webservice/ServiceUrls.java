/*
 * Collects the server base URLs and the relative endpoint paths shared by the client classes,
 * which implement this interface so they can use the names unqualified. Both base URLs are read
 * once from system properties when the interface is initialized, and each falls back to a built-in
 * default. The paths contain {token}, {project_id}, {task_id} and {resource_id} placeholders,
 * which Retrofit fills from @Path arguments of the same name.
 */
package com.quanenix.vmm.webservice;

public interface ServiceUrls {
	/**
	 * Settings: the system properties vmm.website_url and vmm.googleapi_baseurl point the app at
	 * another server, such as the stand-in on loopback.
	 */
	public static final String 		WEBSITE_URL = System.getProperty("vmm.website_url", "https://app.service-host.example");
	
	// google geocode
	public static final String 		GOOGLEAPI_BASEURL = System.getProperty("vmm.googleapi_baseurl", "http://maps.google.com");
	/**
	 * One path serves both geocode directions; only the query parameters differ.
	 */
	public static final String 		GOOGLEAPI_GETLOCATION = "/maps/api/geocode/json";	// "?address=%@&sensor=true" or "?latlng=40.714224,-73.961452&sensor=false"
	
	// authentication
	public static final String 		WEBAPILOGIN_URL = "/api/v1/tokens.json";
	/**
	 * Unlike most paths here, this one has no {token} placeholder.
	 */
	public static final String 		WEBAPIFORGOTPASSWORD_URL = "/users/password.json";
	public static final String 		WEBAPIGETCURRENTUSER_URL = "/api/v2/token/{token}/current_user.json";
	public static final String 		WEBAPI_GETUSERPROFILE = "/api/v1/token/{token}/users/info.json";
	/**
	 * This path carries a fixed query parameter inside the path itself.
	 */
	public static final String 		WEBAPI_GETUSERSETTINGS = "/api/v1/token/{token}/sync.json?table=settings";

	// projects
	public static final String 		WEBAPI_GETALLPROJECTS = "/api/v1/token/{token}/projects.json";
	public static final String 		WEBAPI_GETPROJECT = "/api/v1/token/{token}/projects/{project_id}.json";
	public static final String 		WEBAPI_GETPROJECTSUMMARY = "/api/v1/token/{token}/projects/{project_id}/summary.json";
	
	// projects - tasks
	public static final String 		WEBAPI_GETTASK = "/api/v1/token/{token}/projects/{project_id}/tasks/{task_id}.json";
	public static final String 		WEBAPI_GETTASKSFORAPROJECT = "/api/v1/token/{token}/projects/{project_id}/tasks.json";
	/**
	 * This path has no {task_id} placeholder, unlike the other single-task paths.
	 */
	public static final String 		WEBAPI_UPDATETASKSTATUS = "/api/v1/token/{token}/projects/{project_id}/tasks/update_status.json";
	
	// projects - tasks - media
	public static final String 		WEBAPI_GETMEDIASFORATASK = "/api/v1/token/{token}/projects/{project_id}/tasks/{task_id}/resources.json";
	/**
	 * This is the same path as the media list above; MediaClient reads it with GET and adds to it
	 * with POST.
	 */
	public static final String 		WEBAPI_ADDMEDIA = "/api/v1/token/{token}/projects/{project_id}/tasks/{task_id}/resources.json";
	public static final String 		WEBAPI_DELETEMEDIA = "/api/v1/token/{token}/projects/{project_id}/tasks/{task_id}/resources/{resource_id}.json";	//_method=DELETE
	
	// projects - tasks - comments
	public static final String 		WEBAPI_UPDATETASKCOMMENTS = "/api/v1/token/{token}/projects/{project_id}/tasks/{task_id}/add_vendor_comment.json";

	// projects - tasks - time segments
	public static final String 		WEBAPI_ADDTIMESEGMENT = "/api/v1/token/{token}/projects/{project_id}/tasks/{task_id}/time_segments.json";
	/**
	 * This is identical to the add path above, so only the HTTP method of the calling request
	 * tells the two apart.
	 */
	public static final String 		WEBAPI_GETTIMESEGMENTS = "/api/v1/token/{token}/projects/{project_id}/tasks/{task_id}/time_segments.json";
	
	// projects - custom fields - V2
	public static final String 		WEBAPI_GETCUSTOMFIELDS = "/api/v2/token/{token}/access/vendors/projects/{project_id}/custom_fields.json";
	
	// synchronize - V2
	public static final String 		WEBAPI_SYNCSUBMISSION = "/api/v2/token/{token}/sync.json";
	
	// notifications/settings
	public static final String 		WEBAPI_SETNOTIFICATIONSETTING = "/api/v1/token/{token}/users/on_off_push_notification.json";
}
