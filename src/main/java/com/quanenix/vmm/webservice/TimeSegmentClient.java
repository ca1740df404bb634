/*
 * Loads and posts work-time segments for a task through the REST backend. Loading passes the
 * caller's raw Callback straight through. addTimeSegment flattens a VMMTimeSegment into nine
 * multipart text parts, posts them and reads the JSON reply itself. It reports through a
 * CompletionHandler.CompletionCallback: a server error becomes TASK_UNINVITED_ERROR_CODE, and a
 * positive segment ID becomes a success string. A request failure is logged to Crashlytics before
 * a failure message is passed on.
 */
package com.quanenix.vmm.webservice;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quanenix.vmm.data.CompletionHandler;
import com.quanenix.vmm.data.Utilities;
import com.quanenix.vmm.models.VMMTimeSegment;

import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedString;

public class TimeSegmentClient implements ServiceUrls {
	private static final TimeSegmentClient _theInstance = new TimeSegmentClient();
	/**
	 * Passed to callbackFailureHandler in place of the server's own message whenever the add reply
	 * carries an error, so callers can compare against this constant.
	 */
	public static final String TASK_UNINVITED_ERROR_CODE = "TASK_UNINVITED_ERROR_CODE";

	public static TimeSegmentClient getInstance() {
		return _theInstance;
	}

	//Rest API Service
	public interface TimeSegmentClientService {
		@GET("/api/v1/token/{token}/projects/{project_id}/tasks/{task_id}/time_segments.json")
		void loadTimeSegmentsByTaskID(@Path("token") String strToken, @Path("project_id") String strProjectID
				, @Path("task_id") String strTaskID, Callback<Object> callback);

		/**
		 * Part names use the time_segment[...] bracket form, so the backend receives one grouped
		 * time_segment parameter. The path carries strTaskID, while project_task_id comes from the
		 * segment object itself.
		 */
		@Multipart
		@POST("/api/v1/token/{token}/projects/{project_id}/tasks/{task_id}/time_segments.json")
		void addTimeSegment(@Path("token") String strToken, @Path("project_id") String strProjectID
				, @Path("task_id") String strTaskID
				, @Part("time_segment[project_task_id]") TypedString project_task_id
				, @Part("time_segment[started_datetime]") TypedString started_datetime
				, @Part("time_segment[started_location]") TypedString started_location
				, @Part("time_segment[started_latitude]") TypedString started_latitude
				, @Part("time_segment[started_longitude]") TypedString started_longitude
				, @Part("time_segment[completed_datetime]") TypedString completed_datetime
				, @Part("time_segment[completed_location]") TypedString completed_location
				, @Part("time_segment[completed_latitude]") TypedString completed_latitude
				, @Part("time_segment[completed_longitude]") TypedString completed_longitude
				, Callback<Object> callback);
	}

	//Rest API Caller
	public void loadTimeSegmentsByTaskID(String strUserToken, String strProjectID, String strTaskID, Callback<Object> callback) {
		//Converter
		Gson gson = new GsonBuilder().create();
		//Api Rest Adapter
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(WEBSITE_URL)
				.setConverter(new GsonConverter(gson))
				.build();
		TimeSegmentClientService timesegmentClientService = restAdapter.create(TimeSegmentClientService.class);
		timesegmentClientService.loadTimeSegmentsByTaskID(strUserToken, strProjectID, strTaskID, callback);
	}

	public void addTimeSegment(String strUserToken, String strProjectID, String strTaskID, VMMTimeSegment timeSegment, final CompletionHandler.CompletionCallback completionCallback) {
		//Converter
		Gson gson = new GsonBuilder().create();
		//Api Rest Adapter
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(WEBSITE_URL)
				.setConverter(new GsonConverter(gson))
				.build();
		TimeSegmentClientService timesegmentClientService = restAdapter.create(TimeSegmentClientService.class);
		// %d writes the ID as plain decimal text, so 305 becomes "305".
		TypedString project_task_id = new TypedString(String.format("%d",timeSegment.project_task_id));
		TypedString started_datetime = new TypedString(timeSegment.started_datetime);
		TypedString started_location = new TypedString(timeSegment.started_location);
		// Coordinates are sent as their toString text, so a latitude of 40.7128 becomes "40.7128".
		TypedString started_latitude = new TypedString(timeSegment.started_latitude.toString());
		TypedString started_longitude = new TypedString(timeSegment.started_longitude.toString());
		TypedString completed_datetime = new TypedString(timeSegment.completed_datetime);
		TypedString completed_location = new TypedString(timeSegment.completed_location);
		TypedString completed_latitude = new TypedString(timeSegment.completed_latitude.toString());
		TypedString completed_longitude = new TypedString(timeSegment.completed_longitude.toString());
		timesegmentClientService.addTimeSegment(strUserToken, strProjectID
				,strTaskID, project_task_id, started_datetime, started_location, started_latitude, started_longitude, completed_datetime, completed_location, completed_latitude, completed_longitude, new Callback<Object>() {
					@Override
					public void success(Object o, Response response) {
						// Gson decodes a JSON object reply into a Map when the target type is
						// Object, so keys such as error and success can be read directly.
						Map<String, Object> mapObj= (Map)o;
						String strError = "";
						try
						{
							// When the reply has no error key, get returns null and toString
							// throws. The catch leaves strError empty, so control reaches the
							// success branch.
							strError = mapObj.get("error").toString();
						}catch(Exception e)
						{ e.printStackTrace(); }
						// Any non-empty error text, whatever it says, is reported to the caller as
						// TASK_UNINVITED_ERROR_CODE.
						if(!Utilities.isEmpty(strError)) completionCallback.callbackFailureHandler(TASK_UNINVITED_ERROR_CODE);
						else
						{
							// Gson reads JSON numbers as Double, so a success value of 42 arrives
							// as 42.0. Parsing it and casting to int gives back 42.
							Integer newSegmentID = (int)Double.parseDouble(mapObj.get("success").toString());
							// A zero or negative ID counts as a server-side failure. A positive ID
							// is handed back as text, so 42 becomes "42".
							if(newSegmentID > 0) completionCallback.callbackSuccessHandler(newSegmentID + "");
							else completionCallback.callbackFailureHandler("Failed to add time segment due to server error");
						}
					}

					@Override
					public void failure(RetrofitError error) {
						error.printStackTrace();
						// Retrofit reports both network and HTTP errors here. Each one is logged
						// to Crashlytics and passed on with the same connection-error message.
						Crashlytics.log(Log.ERROR, "TimeSegmentClient", "Failed to add time segment due to internet connection error");
						completionCallback.callbackFailureHandler("Failed to add time segment due to internet connection error");
					}
				});
	}
}
