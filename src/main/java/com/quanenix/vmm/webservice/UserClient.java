/*
 * Wraps the user account endpoints of the REST backend. It exchanges an email and password for a
 * token, fetches the profile, settings and current email for a token, and requests a password
 * reset email. Each method builds a Gson-backed RestAdapter, gets a UserClientService proxy and
 * makes an asynchronous call. The decoded JSON reply or the error goes to the caller's Callback.
 * Only the tokens.json and password reset calls work without a token.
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

public class UserClient implements ServiceUrls {
	private static final UserClient _theInstance = new UserClient();

	public static UserClient getInstance() {
		return _theInstance;
	}

	//Rest API Service
	public interface UserClientService {
		/**
		 * The credentials go as multipart body parts rather than in the URL, and this call needs
		 * no token.
		 */
		@Multipart
		@POST("/api/v1/tokens.json")
		void getUserToken(@Part("email") TypedString strEmail, @Part("password") TypedString strPassword, Callback<Object> callback);

		@GET("/api/v1/token/{token}/users/info.json")
		void getUserProfileByToken(@Path("token") String strToken, Callback<Object> callback);

		/**
		 * The table=settings query is fixed in the annotation, so this call always asks the sync
		 * endpoint for the settings table.
		 */
		@GET("/api/v1/token/{token}/sync.json?table=settings")
		void getUserSettingsByToken(@Path("token") String strToken, Callback<Object> callback);

		/**
		 * This path sits outside /api/v1, and the email goes under the user[email] field name
		 * instead of a plain email part.
		 */
		@Multipart
		@POST("/users/password.json")
		void sendForgotPasswordEmail(@Part("user[email]") TypedString strEmail, Callback<Object> callback);

		/**
		 * Unlike the other calls here, this one goes to the v2 API.
		 */
		@GET("/api/v2/token/{token}/current_user.json")
		void getCurrentUserEmailByToken(@Path("token") String strToken, Callback<Object> callback);
	}

	//Rest API Caller
	public void getUserToken(String strEmail, String strPassword, Callback<Object> callback) {
		//Converter
		Gson gson = new GsonBuilder().create();
		//Api Rest Adapter
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(WEBSITE_URL)
				.setConverter(new GsonConverter(gson))
				.build();
		UserClientService userClientService = restAdapter.create(UserClientService.class);
		// Both values are wrapped as UTF-8 text parts to match the multipart form declared for
		// tokens.json.
		TypedString email = new TypedString(strEmail);
		TypedString password = new TypedString(strPassword);
		userClientService.getUserToken(email, password, callback);
	}

	public void getUserProfileByToken(String strUserToken, Callback<Object> callback) {
		//Converter
		Gson gson = new GsonBuilder().create();
		//Api Rest Adapter
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(WEBSITE_URL)
				.setConverter(new GsonConverter(gson))
				.build();
		UserClientService userClientService = restAdapter.create(UserClientService.class);
		userClientService.getUserProfileByToken(strUserToken, callback);
	}

	public void getCurrentUserEmailByToken(String strUserToken, Callback<Object> callback) {
		//Converter
		Gson gson = new GsonBuilder().create();
		//Api Rest Adapter
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(WEBSITE_URL)
				.setConverter(new GsonConverter(gson))
				.build();
		UserClientService userClientService = restAdapter.create(UserClientService.class);
		userClientService.getCurrentUserEmailByToken(strUserToken, callback);
	}

	public void getUserSettingsByToken(String strUserToken, Callback<Object> callback) {
		//Converter
		Gson gson = new GsonBuilder().create();
		//Api Rest Adapter
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(WEBSITE_URL)
				.setConverter(new GsonConverter(gson))
				.build();
		UserClientService userClientService = restAdapter.create(UserClientService.class);
		userClientService.getUserSettingsByToken(strUserToken, callback);
	}

	public void sendForgotPasswordEmail(String strEmail, Callback<Object> callback) {
		//Converter
		Gson gson = new GsonBuilder().create();
		//Api Rest Adapter
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(WEBSITE_URL)
				.setConverter(new GsonConverter(gson))
				.build();
		UserClientService userClientService = restAdapter.create(UserClientService.class);
		TypedString email = new TypedString(strEmail);
		userClientService.sendForgotPasswordEmail(email, callback);
	}
}
