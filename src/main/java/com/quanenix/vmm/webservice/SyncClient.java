/*
 * Sends one synchronization request to the v2 sync path. The JSON body holds a start timestamp, a
 * flag asking for server activities and a data array of records to upload. The request uses an
 * OkHttp client with read, connect and write timeouts of Global.requestTimeLimit seconds. The body
 * map is serialized to a string, logged to Crashlytics and parsed back into a JsonObject for the
 * @Body parameter. The reply goes unparsed to the caller's callback.
 */
package com.quanenix.vmm.webservice;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;
import com.quanenix.vmm.data.Utilities;
import com.quanenix.vmm.global.Global;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;

public class SyncClient implements ServiceUrls {
	private static final SyncClient _theInstance = new SyncClient();
	
	public static SyncClient getInstance() {
		return _theInstance;
	}
	
	public interface SyncClientService {
		// synchronize - V2
		@POST(WEBAPI_SYNCSUBMISSION)
	    void syncWithToken(@Path("token") String strUserToken, @Body JsonObject obj, Callback<Object> callback);
	}
	
	// synchronize - V2
	public void syncWithToken(String strUserToken, ArrayList<Object> aryDictToUpload, String strLastSyncTimestamp, Callback<Object> callback) {
		Gson gson = new GsonBuilder().create();

		final OkHttpClient okHttpClient = new OkHttpClient();
		okHttpClient.setReadTimeout(Global.requestTimeLimit, TimeUnit.SECONDS);
		okHttpClient.setConnectTimeout(Global.requestTimeLimit, TimeUnit.SECONDS);
		okHttpClient.setWriteTimeout(Global.requestTimeLimit, TimeUnit.SECONDS);
		
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(WEBSITE_URL).setConverter(new GsonConverter(gson)).setClient(new OkClient(okHttpClient)).build();
		SyncClientService syncClientService = restAdapter.create(SyncClientService.class);

		// Insertion order is kept, so the JSON keys come out as start_at_timestamp,
		// include_server_activities, data.
		LinkedHashMap<String, Object> paramDict = new LinkedHashMap<String, Object>();
        
		String start_at_timestamp;
		// When Utilities.isEmpty reports no stored timestamp, the current time in the server
		// format becomes the start point.
		if (Utilities.isEmpty(strLastSyncTimestamp)) {
			start_at_timestamp = Utilities.getCurrentDateTimeInServerTimestampFormat();
		} else {
			start_at_timestamp = strLastSyncTimestamp;
		}

		paramDict.put("start_at_timestamp", start_at_timestamp);
        paramDict.put("include_server_activities", "1");
        
        // An empty upload list still sends one entry holding only the timestamp, so data is
        // [{"timestamp": start}] rather than [].
        if (aryDictToUpload.size() == 0) {
        	LinkedHashMap<String, Object> emptyDict = new LinkedHashMap<String, Object> ();
        	emptyDict.put("timestamp", start_at_timestamp);

        	ArrayList<Object> emptyArrayDictToUpload = new ArrayList<Object> ();
        	emptyArrayDictToUpload.add(emptyDict);

        	paramDict.put("data", emptyArrayDictToUpload);
        } else {
        	paramDict.put("data", aryDictToUpload);
        }
        
        String jsonStr = new Gson().toJson(paramDict);

        // This round-trips through a string to get the JsonObject type that the service method's
        // @Body declares.
        JsonElement element = gson.fromJson(jsonStr, JsonElement.class);
        JsonObject jsonObj = element.getAsJsonObject();

        Crashlytics.log(Log.INFO, "Data To Upload : ", jsonStr);

		syncClientService.syncWithToken(strUserToken, jsonObj, callback);
	}
}
