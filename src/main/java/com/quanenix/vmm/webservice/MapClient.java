/*
 * Calls the geocoding endpoint under GOOGLEAPI_BASEURL in both directions, coordinates to address
 * and address to coordinates, building a fresh RestAdapter for each call. The reverse lookup
 * parses the reply itself and reports every outcome, failures included, through
 * callbackSuccessHandler. When no address is found it reports the text "location cannot be
 * determined". The forward lookup hands the raw reply to the caller's callback.
 */
package com.quanenix.vmm.webservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quanenix.vmm.data.CompletionHandler;

import java.util.ArrayList;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;
import retrofit.http.Query;

public class MapClient implements ServiceUrls {
	private static final MapClient _theInstance = new MapClient();
	
	public static MapClient getInstance() {
		return _theInstance;
	}
	
	public interface MapClientService {
		// google geocode
		@GET(GOOGLEAPI_GETLOCATION)
	    void getAddressFromLatitudeAndLongitude(@Query("sensor") String strSensor, @Query("latlng") String strLatLng, Callback<Object> callback);

	    @GET(GOOGLEAPI_GETLOCATION)
	    void getLatLongFromAddress(@Query("sensor") String strSensor, @Query("address") String strAddress, Callback<Object> callback);
	}
	
	// google geocode
	public void getAddressFromLatitudeAndLongitude(double latitude, double longitude, final CompletionHandler.CompletionCallback completionCallback) {
		Gson gson = new GsonBuilder().create();
		
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(GOOGLEAPI_BASEURL).setConverter(new GsonConverter(gson)).build();
		MapClientService mapClientService = restAdapter.create(MapClientService.class);
		// The two values are joined with a comma and no space, so 51.5 and -0.12 give
		// "51.5,-0.12".
		final String strLatLng = latitude + "," + longitude;

		mapClientService.getAddressFromLatitudeAndLongitude("false", strLatLng, new retrofit.Callback<Object>() {
			@Override
			public void success(Object o, Response response) {
				String address;
				Map<String, Object> responseInfo = (Map<String, Object>) o;
				// Any status other than OK, in any letter case, falls back to the default text;
				// "ZERO_RESULTS" is one example.
				if (!"OK".equalsIgnoreCase(responseInfo.get("status").toString())) {
					address = "location cannot be determined";
				} else {
					ArrayList<Map<String, Object>> resultArray = (ArrayList<Map<String, Object>>) responseInfo.get("results");
					if (resultArray == null || resultArray.size() <= 0) {
						address = "location cannot be determined";
					} else {
						// Only the first result's formatted address is used.
						Map<String, Object> result = resultArray.get(0);
						address = result.get("formatted_address").toString();
					}
				}

				completionCallback.callbackSuccessHandler(address);
			}

			@Override
			public void failure(RetrofitError error) {
				// A failed request is also reported through the success handler, so callers always
				// receive an address string.
				completionCallback.callbackSuccessHandler("location cannot be determined");
			}
		});
	}
	
	// google geocode
	public void getLatLongFromAddress(String strAddress, Callback<Object> callback) {
		Gson gson = new GsonBuilder().create();
		
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(GOOGLEAPI_BASEURL).setConverter(new GsonConverter(gson)).build();
		MapClientService mapClientService = restAdapter.create(MapClientService.class);
		
        // The "sensor" query is sent as the string "false", and parsing the reply is left to the
        // caller.
        mapClientService.getLatLongFromAddress("false", strAddress, callback);
	}
}
