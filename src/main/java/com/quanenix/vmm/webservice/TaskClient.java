/*
 * Sends task requests to the REST backend at WEBSITE_URL: listing a project's tasks, fetching one
 * task, posting a new status and posting vendor comments. Each public method builds a fresh
 * Gson-backed RestAdapter, asks it for a TaskClientService proxy and makes the call. The user
 * token and IDs go into the URL path. The decoded JSON reply, or the error, comes back later
 * through the caller's Callback.
 */
package com.quanenix.vmm.webservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedString;

/**
 * Shared through getInstance, but it holds no fields, so one instance serves every caller and each
 * request stands alone.
 */
public class TaskClient implements ServiceUrls {
	private static final TaskClient _theInstance = new TaskClient();

	public static TaskClient getInstance() {
		return _theInstance;
	}

	//Rest API Service
	public interface TaskClientService {
		/**
		 * The token and project ID fill the path placeholders, so token abc and project 7 request
		 * /api/v1/token/abc/projects/7/tasks.json.
		 */
		@GET("/api/v1/token/{token}/projects/{project_id}/tasks.json")
		void loadTasksByProjectID(@Path("token") String strToken, @Path("project_id") String strProjectID, Callback<Object> callback);

		@GET("/api/v1/token/{token}/projects/{project_id}/tasks/{task_id}.json")
		void loadTaskByTaskID(@Path("token") String strToken, @Path("project_id") String strProjectID, @Path("task_id") String strTaskID, Callback<Object> callback);

		/**
		 * Unlike the other task calls, this one sends the task ID as a multipart body part next to
		 * the new status, not in the path.
		 */
		@Multipart
		@POST("/api/v1/token/{token}/projects/{project_id}/tasks/update_status.json")
		void updateTaskStatus(@Path("token") String strToken, @Path("project_id") String strProjectID, @Part("id") TypedString strTaskID
				, @Part("status") TypedString strTaskStatus, Callback<Object> callback);
		/**
		 * Here the task ID is in the path and only the comment text goes in the body.
		 */
		@Multipart
		@POST("/api/v1/token/{token}/projects/{project_id}/tasks/{task_id}/add_vendor_comment.json")
		void updateTaskComments(@Path("token") String strToken, @Path("project_id") String strProjectID, @Path("task_id") String strTaskID
				, @Part("vendor_comments") TypedString strVendorComments, Callback<Object> callback);
	}

	//Rest API Caller
	public void loadTasksByProjectID(String strUserToken, String strProjectID, Callback<Object> callback) {
		//Converter
		Gson gson = new GsonBuilder().create();
		//Api Rest Adapter
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(WEBSITE_URL)
				.setConverter(new GsonConverter(gson))
				.build();
		// Retrofit turns the annotated interface into a proxy. Because the method returns void and
		// takes a Callback, the request runs asynchronously and this method returns before any
		// response arrives.
		TaskClientService taskClientService = restAdapter.create(TaskClientService.class);
		taskClientService.loadTasksByProjectID(strUserToken, strProjectID, callback);
	}

	public void loadTaskByTaskID(String strUserToken,String strProjectID, String strTaskID, Callback<Object> callback) {
		//Converter
		Gson gson = new GsonBuilder().create();
		//Api Rest Adapter
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(WEBSITE_URL)
				.setConverter(new GsonConverter(gson))
				.build();
		TaskClientService taskClientService = restAdapter.create(TaskClientService.class);
		taskClientService.loadTaskByTaskID(strUserToken, strProjectID, strTaskID, callback);
	}

	public void updateTaskStatus(String strUserToken,String strProjectID, String strTaskID, String strTaskStatus , Callback<Object> callback) {
		//Converter
		Gson gson = new GsonBuilder().create();
		//Api Rest Adapter
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(WEBSITE_URL)
				.setConverter(new GsonConverter(gson))
				.build();
		TaskClientService taskClientService = restAdapter.create(TaskClientService.class);
		// Multipart parts are given as TypedString, which sends each value as a UTF-8 plain-text
		// part.
		TypedString task_id = new TypedString(strTaskID);
		TypedString task_status = new TypedString(strTaskStatus);
		taskClientService.updateTaskStatus(strUserToken, strProjectID, task_id, task_status, callback);
	}

	public void updateTaskComments(String strUserToken,String strProjectID, String strTaskID, String strVendorComments, Callback<Object> callback) {
		//Converter
		Gson gson = new GsonBuilder().create();
		//Api Rest Adapter
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(WEBSITE_URL)
				.setConverter(new GsonConverter(gson))
				.build();
		TaskClientService taskClientService = restAdapter.create(TaskClientService.class);
		// The comment text is wrapped the same way as the id and status fields in
		// updateTaskStatus.
		TypedString vendor_comments = new TypedString(strVendorComments);
		taskClientService.updateTaskComments(strUserToken, strProjectID, strTaskID, vendor_comments, callback);
	}
}
