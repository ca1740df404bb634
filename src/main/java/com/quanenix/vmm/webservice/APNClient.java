/*
 * Sends the user's push-notification on/off flag to the server as a multipart POST, with the user
 * token filling the {token} segment of the path. Each call builds its own Gson-backed RestAdapter
 * on WEBSITE_URL, and the reply goes unparsed to the caller's callback.
 */
package com.quanenix.vmm.webservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedString;

public class APNClient implements ServiceUrls {
	/**
	 * A single eagerly created instance; the class keeps no other state.
	 */
	private static final APNClient _theInstance = new APNClient();
	
	public static APNClient getInstance() {
		return _theInstance;
	}
	
	public interface APNClientService {
		// ui/notification settings
		@Multipart
	    @POST(WEBAPI_SETNOTIFICATIONSETTING)
	    void setNotificationSetting(@Path("token") String strUserToken, @Part("notification") TypedString notification_flag, Callback<Object> callback);

	}	
	
	// ui/notification settings
	public void setNotificationSetting(String strUserToken, String strNotificationFlag, Callback<Object> callback) {
		Gson gson = new GsonBuilder().create();
		
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(WEBSITE_URL).setConverter(new GsonConverter(gson)).build();
		APNClientService apnClientService = restAdapter.create(APNClientService.class);
		// Wrapping the flag as a TypedString sends it as the text part named "notification".
		TypedString notification_flag = new TypedString(strNotificationFlag);
		
		apnClientService.setNotificationSetting(strUserToken, notification_flag, callback);
	}	
}
