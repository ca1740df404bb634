/*
 * Issues the four project read requests as asynchronous GETs: the full list, one project by id, a
 * project summary, and the project's custom fields from the v2 path. Every method builds a new
 * Gson-backed RestAdapter on WEBSITE_URL, creates the service proxy and passes the caller's
 * callback straight through. Parsing and error handling are therefore left to the caller. The user
 * token fills {token} and the project id fills {project_id}.
 */
package com.quanenix.vmm.webservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;
import retrofit.http.Path;

public class ProjectClient implements ServiceUrls {
	/**
	 * An eager singleton; no state is shared between calls.
	 */
	private static final ProjectClient _theInstance = new ProjectClient();
	
	public static ProjectClient getInstance() {
		return _theInstance;
	}
	
	/**
	 * Retrofit implements these void methods with a trailing Callback as asynchronous requests,
	 * and it delivers each result to that callback.
	 */
	public interface ProjectClientService {
		// projects
		@GET(WEBAPI_GETALLPROJECTS)
	    void loadProjectList(@Path("token") String strUserToken, Callback<Object> callback);
		
		@GET(WEBAPI_GETPROJECT)
		void loadProjectByID(@Path("token") String strUserToken, @Path("project_id") String strProjectID, Callback<Object> callback);

		@GET(WEBAPI_GETPROJECTSUMMARY)
		void loadProjectSummary(@Path("token") String strUserToken, @Path("project_id") String strProjectID, Callback<Object> callback);
		
		// projects - custom fields - V2
		@GET(WEBAPI_GETCUSTOMFIELDS)
		void loadProjectCustomFieldsByTokenAndProjectID(@Path("token") String strUserToken, @Path("project_id") String strProjectID, Callback<Object> callback);
	}
	
	// projects
	public void loadProjectList(String strUserToken, Callback<Object> callback) {
		Gson gson = new GsonBuilder().create();
		
		// A fresh Gson, adapter and proxy are built for each call, so no configuration carries
		// over between requests.
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(WEBSITE_URL).setConverter(new GsonConverter(gson)).build();
		ProjectClientService projectClientService = restAdapter.create(ProjectClientService.class);
		
        projectClientService.loadProjectList(strUserToken, callback);
	}
	
	// projects
	public void loadProjectByID(String strUserToken, final String strProjectID, Callback<Object> callback) {
		Gson gson = new GsonBuilder().create();
		
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(WEBSITE_URL).setConverter(new GsonConverter(gson)).build();
		ProjectClientService projectClientService = restAdapter.create(ProjectClientService.class);
		
        // The id is sent exactly as given, inserted into the path as a string.
        projectClientService.loadProjectByID(strUserToken, strProjectID, callback);
	}	
	
	// projects
	public void loadProjectSummary(String strUserToken, final String strProjectID, Callback<Object> callback) {
		Gson gson = new GsonBuilder().create();
		
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(WEBSITE_URL).setConverter(new GsonConverter(gson)).build();
		ProjectClientService projectClientService = restAdapter.create(ProjectClientService.class);
		
        projectClientService.loadProjectSummary(strUserToken, strProjectID, callback);
	}	
	
	// projects - custom fields - V2
	public void loadProjectCustomFieldsByTokenAndProjectID(String strUserToken, final String strProjectID, Callback<Object> callback) {
		Gson gson = new GsonBuilder().create();
		
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(WEBSITE_URL).setConverter(new GsonConverter(gson)).build();
		ProjectClientService projectClientService = restAdapter.create(ProjectClientService.class);
		
        // This takes the same token and id as the other calls, but its path targets the v2 vendor
        // access route.
        projectClientService.loadProjectCustomFieldsByTokenAndProjectID(strUserToken, strProjectID, callback);
	}	
	
}
