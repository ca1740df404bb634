/*
 * Wraps the three task-media calls: listing, uploading and deleting resources. The token, project
 * id and task id fill the path placeholders. Every call builds its own Gson-backed RestAdapter on
 * WEBSITE_URL. Only upload swaps in an OkHttp client, whose read, connect and write timeouts come
 * from Global.requestTimeLimit in seconds. Upload sends the media type as a text part and the file
 * as a TypedFile whose MIME type is picked from that type. Delete goes out as a multipart POST
 * that carries a "_method" part.
 */
package com.quanenix.vmm.webservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.quanenix.vmm.global.Global;

import java.io.File;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class MediaClient implements ServiceUrls {
	private static final MediaClient _theInstance = new MediaClient();
	
	public static MediaClient getInstance() {
		return _theInstance;
	}
	
	public interface MediaClientService {
		// media
		@GET(WEBAPI_GETMEDIASFORATASK)
	    void loadMediaForTask(@Path("token") String strUserToken, @Path("project_id") String strProjectID, @Path("task_id") String strTaskID, Callback<Object> callback); 
		
		@Multipart
		@POST(WEBAPI_ADDMEDIA)
	    void uploadMediaForTask(@Path("token") String strUserToken, @Path("project_id") String strProjectID, @Path("task_id") String strTaskID, @Part("resource[type_field]") TypedString media_type, @Part("resource[vendor_file]") TypedFile file, Callback<Object> callback);

		/**
		 * This is declared as POST, and the DELETE verb travels only as the "_method" form part
		 * that deleteMediaForTask fills with "DELETE".
		 */
		@Multipart
	    @POST(WEBAPI_DELETEMEDIA)
	    void deleteMediaForTask(@Path("token") String strUserToken, @Path("project_id") String strProjectID, @Path("task_id") String strTaskID, @Path("resource_id") String strResourceID, @Part("_method") TypedString method, Callback<Object> callback);

	}	
	
	// media
	public void loadMediaForTask(String strUserToken, String strProjectID, String strTaskID, Callback<Object> callback) {
		Gson gson = new GsonBuilder().create();
		
		// No custom client is set here, so the list request uses the adapter's default timeouts.
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(WEBSITE_URL).setConverter(new GsonConverter(gson)).build();
		MediaClientService mediaClientService = restAdapter.create(MediaClientService.class);
		
		mediaClientService.loadMediaForTask(strUserToken, strProjectID, strTaskID, callback);
	}
	
	// media
	public void uploadMediaForTask(String strUserToken, String strProjectID, String strTaskID, String strMediaURL, String strMediaType, Callback<Object> callback) {
		Gson gson = new GsonBuilder().create();
		
		final OkHttpClient okHttpClient = new OkHttpClient();
		// Each timeout is in seconds, so a limit of 60 lets connecting, reading and writing each
		// wait up to a minute.
		okHttpClient.setReadTimeout(Global.requestTimeLimit, TimeUnit.SECONDS);
		okHttpClient.setConnectTimeout(Global.requestTimeLimit, TimeUnit.SECONDS);
		okHttpClient.setWriteTimeout(Global.requestTimeLimit, TimeUnit.SECONDS);
		
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(WEBSITE_URL).setConverter(new GsonConverter(gson)).setClient(new OkClient(okHttpClient)).build();
		MediaClientService mediaClientService = restAdapter.create(MediaClientService.class);
		TypedString media_type = new TypedString(strMediaType);
		// The file stays null when the path is empty or the type is neither "image" nor "video",
		// and it is passed on as null.
		TypedFile file = null;
		if (!strMediaURL.isEmpty()) {
			File originalFile = new File(strMediaURL);
			if ("image".equals(strMediaType)) {
				// The MIME type follows the type string, not the file's contents: "image" is
				// always labeled image/jpeg and "video" is always labeled video/quicktime.
				file = new TypedFile("image/jpeg", originalFile);
			} else if ("video".equals(strMediaType)) {
				file = new TypedFile("video/quicktime", originalFile);
			}
			
		}
		
		mediaClientService.uploadMediaForTask(strUserToken, strProjectID, strTaskID, media_type, file, callback);
	}	
	
	// media
	public void deleteMediaForTask(String strUserToken, String strProjectID, String strTaskID, String strResourceID, Callback<Object> callback) {
		Gson gson = new GsonBuilder().create();

		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(WEBSITE_URL).setConverter(new GsonConverter(gson)).build();
		MediaClientService mediaClientService = restAdapter.create(MediaClientService.class);
		TypedString method = new TypedString("DELETE");
		
		mediaClientService.deleteMediaForTask(strUserToken, strProjectID, strTaskID, strResourceID, method, callback);
	}		
	
}
