/*
 * Keeps Google sign-in data and two calendar-sync switches in the private "auth" SharedPreferences
 * file, mirrored in fields. A shared instance is made when the class loads. The constructor reads
 * all four values once, with "" and false as defaults, and the getters return those cached fields.
 * Each setter updates its field and then queues the disk write.
 */
package com.quanenix.vmm.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanenix.vmm.application.GlobalState;

public class AuthPreferences {
	
	private static final String PREFERENCE_NAME = "auth";
	
	private static final String KEY_GOOGLEAUTHTOKEN = "google_auth_token";
	private static final String KEY_GOOGLEACCOUNT = "google_account";
	private static final String KEY_DROIDCALENDARSYNC_CHECKED = "droid_calendar_sync_checked";
	private static final String KEY_GOOGLECALENDARSYNC_CHECKED = "google_calendar_sync_checked";
	private String google_auth_token;
	private String google_account;
	private Boolean droid_calendar_sync_checked;
	private Boolean google_calendar_sync_checked;
	private SharedPreferences preferences;
	
	/**
	 * Built once when the class is first loaded, using whatever GlobalState.getContext() returns
	 * at that moment; getInstance hands out this same object.
	 */
	private static final AuthPreferences _theInstance = new AuthPreferences(GlobalState.getContext());
    
    public static AuthPreferences getInstance()
    {
        return _theInstance;
    }
    
    /**
     * The constructor is public, so a second instance would hold its own cached fields and would
     * not see this one's later setter calls.
     */
    public AuthPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        google_account = preferences.getString(KEY_GOOGLEACCOUNT, "");
        google_auth_token = preferences.getString(KEY_GOOGLEAUTHTOKEN, "");
        droid_calendar_sync_checked = preferences.getBoolean(KEY_DROIDCALENDARSYNC_CHECKED, false);
        google_calendar_sync_checked = preferences.getBoolean(KEY_GOOGLECALENDARSYNC_CHECKED, false);
	}
	
	public String getGoogle_auth_token() {
		return google_auth_token;
	}
	public void setGoogle_auth_token(String _google_auth_token) {
		this.google_auth_token = _google_auth_token;
		
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// each setter returns without waiting for the write.
		SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_GOOGLEAUTHTOKEN, google_auth_token);
        editor.apply();
	}

    public String getGoogle_account() {
        return google_account;
    }
    public void setGoogle_account(String _google_account) {
        this.google_account = _google_account;
    
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_GOOGLEACCOUNT, google_account);
        editor.apply();
    }
    
    public Boolean getDroid_calendar_sync_checked() {
        return droid_calendar_sync_checked;
    }
    /**
     * putBoolean unboxes the value, so the argument must be non-null or the call throws after the
     * field has already been changed; the same holds for the Google sync setter.
     */
    public void setDroid_calendar_sync_checked(Boolean _droid_calendar_sync_checked) {
        this.droid_calendar_sync_checked = _droid_calendar_sync_checked;
    
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_DROIDCALENDARSYNC_CHECKED, droid_calendar_sync_checked);
        editor.apply();
    }

    public Boolean getGoogle_calendar_sync_checked() {
        return google_calendar_sync_checked;
    }
    public void setGoogle_calendar_sync_checked(Boolean _google_calendar_sync_checked) {
        this.google_calendar_sync_checked = _google_calendar_sync_checked;
    
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_GOOGLECALENDARSYNC_CHECKED, google_calendar_sync_checked);
        editor.apply();
    }
}
