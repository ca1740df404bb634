/*
 * Keeps the app's settings in one private SharedPreferences file and caches each value in a field,
 * with one shared instance built when the class loads from GlobalState's context. Token and email
 * are stored under fixed keys; every other setting is stored under the current token followed by a
 * key suffix, so each token gets its own set of values. The constructor and setUser_token fill the
 * cached fields through readUserValues, and getters return those cached copies. Setters update the
 * field first, then write with apply(); while the token is empty, the per-user setters change only
 * the in-memory value.
 */
package com.quanenix.vmm.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanenix.vmm.application.GlobalState;

public class UserPreferences {

    private final static String PREFERENCE_NAME = "VMMPREFSNAME";

    private final static String KEY_PREFUSERTOKEN = "VMMPREFUSERTOKEN";
    private final static String KEY_USEREMAIL = "USEREMAIL";
    private final static String KEY_PASSCODEDURATION = "PASSCODEDURATION";
    private final static String KEY_LASTSYNCTIMESTAMP = "LASTSYNCTIMESTAMP";
    private final static String KEY_SORTBY = "SORTBY";
    private final static String KEY_ORDERBY = "ORDERBY";

    private final static String KEY_RECEIVEALERTS = "RECEIVEALERTS";
    private final static String KEY_SAVEPHOTOTODEVICE = "SAVEPHOTOTODEVICE";

    private final static String KEY_PROJECTLISTMODE = "PROJECTLISTMODE";

    /**
     * Built during class initialisation, so GlobalState.getContext() must already return a usable
     * Context the first time anything touches this class; the constructor calls
     * getSharedPreferences on it.
     */
    private static final UserPreferences _theInstance = new UserPreferences(GlobalState.getContext());
    private SharedPreferences preferences;

    private String user_token;
    private String user_email;
    private String passcode;
    private Integer passcode_duration;
    private String last_sync_timestamp;
    private Integer sort_by;
    private Integer order_by;
    private Integer receive_alerts;
    private Boolean save_photo_to_device;
    private Integer project_list_mode;

    public static UserPreferences getInstance() {
        return _theInstance;
    }

    /**
     * Being public, it can build further instances over the same file, but each one caches its own
     * fields, so a write through one instance is not seen by another's getters.
     */
    public UserPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        user_token = preferences.getString(KEY_PREFUSERTOKEN, "");
        user_email = preferences.getString(KEY_USEREMAIL, "");
        readUserValues();
    }

    /**
     * Reads the per-user values stored under the current token, with the defaults above.
     */
    private void readUserValues() {
        // get all parameters from user token parameters
        String prefs_passcode = user_token;
        // The passcode is stored under the bare token itself, with no suffix, which is why
        // setPasscode writes to the key user_token.
        passcode = preferences.getString(prefs_passcode, "");

        String prefs_passcodeDurationParam = user_token + KEY_PASSCODEDURATION;
        // Numeric settings are stored as decimal text and parsed back, so a stored value that is
        // not an integer text makes parseInt throw NumberFormatException here; with token "abc"
        // the key read is "abcPASSCODEDURATION".
        passcode_duration = Integer.parseInt(preferences.getString(prefs_passcodeDurationParam, "10"));

        String prefs_lastsynctimestamp = user_token + KEY_LASTSYNCTIMESTAMP;
        last_sync_timestamp = preferences.getString(prefs_lastsynctimestamp, "");

        String prefs_sortby = user_token + KEY_SORTBY;
        sort_by = Integer.parseInt(preferences.getString(prefs_sortby, "0"));

        String prefs_orderby = user_token + KEY_ORDERBY;
        order_by = Integer.parseInt(preferences.getString(prefs_orderby, "1"));

        String prefs_receivealerts = user_token + KEY_RECEIVEALERTS;
        // This is the only per-user value kept as a real int rather than text, matching the putInt
        // in setReceive_alerts.
        receive_alerts = preferences.getInt(prefs_receivealerts, 0);

        String prefs_savephototodevice = user_token + KEY_SAVEPHOTOTODEVICE;
        // parseBoolean yields true only for "true" in any letter case; a missing entry defaults to
        // true, and any other stored text reads as false.
        save_photo_to_device = Boolean.parseBoolean(preferences.getString(prefs_savephototodevice, "true"));

        String prefs_projectlistmode = user_token + KEY_PROJECTLISTMODE;
        project_list_mode = Integer.parseInt(preferences.getString(prefs_projectlistmode, "0"));
    }

    public Integer getPasscode_duration() {
        return passcode_duration;
    }

    public void setPasscode_duration(Integer passcode_duration) {
        this.passcode_duration = passcode_duration;
        // With no token there is no per-user key to write under, so the value lives only until the
        // next readUserValues.
        if (!user_token.isEmpty()) {
            String prefs_passcodeDurationParam = user_token + KEY_PASSCODEDURATION;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(prefs_passcodeDurationParam, String.format("%d", passcode_duration));
            editor.apply();
        }
    }

    public String getLast_sync_timestamp() {
        return last_sync_timestamp;
    }

    public void setLast_sync_timestamp(String last_sync_timestamp) {
        this.last_sync_timestamp = last_sync_timestamp;
        if (!user_token.isEmpty()) {
            String prefs_lastsynctimestamp = user_token + KEY_LASTSYNCTIMESTAMP;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(prefs_lastsynctimestamp, last_sync_timestamp);
            editor.apply();
        }
    }

    public Integer getSort_by() {
        return sort_by;
    }

    public void setSort_by(Integer sort_by) {
        this.sort_by = sort_by;
        if (!user_token.isEmpty()) {
            String prefs_sortby = user_token + KEY_SORTBY;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(prefs_sortby, String.format("%d", sort_by));
            editor.apply();
        }
    }

    public Integer getOrder_by() {
        return order_by;
    }

    public void setOrder_by(Integer order_by) {
        this.order_by = order_by;
        if (!user_token.isEmpty()) {
            String prefs_orderby = user_token + KEY_ORDERBY;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(prefs_orderby, String.format("%d", order_by));
            editor.apply();
        }
    }

    public Boolean getSave_photo_to_device() {
        return save_photo_to_device;
    }

    public void setSave_photo_to_device(Boolean save_photo_to_device) {
        this.save_photo_to_device = save_photo_to_device;
        if (!user_token.isEmpty()) {
            String prefs_savephototodevice = user_token + KEY_SAVEPHOTOTODEVICE;
            SharedPreferences.Editor editor = preferences.edit();
            // %b writes "true" or "false", and a null argument is written as "false", which the
            // read path accepts.
            editor.putString(prefs_savephototodevice, String.format("%b", save_photo_to_device));
            editor.apply();
        }
    }

    public String getUser_token() {
        return user_token;
    }

    /**
     * Only the token entry is written. The per-user fields are reread under the new token, with
     * the constructor's defaults.
     */
    public void setUser_token(String user_token) {
        this.user_token = user_token;

        SharedPreferences.Editor editor = preferences.edit();
        // apply() updates the in-memory preferences at once and saves to disk later, so the
        // readUserValues call below already sees this token.
        editor.putString(KEY_PREFUSERTOKEN, user_token);
        editor.apply();

        // Must follow the field assignment, because readUserValues builds every key from
        // this.user_token; without it the getters would keep returning the previous token's
        // values.
        readUserValues();
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
        if (!user_token.isEmpty()) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(user_token, passcode);
            editor.apply();
        }
    }

    public Integer getReceive_alerts() {
        return receive_alerts;
    }

    public void setReceive_alerts(Integer receive_alerts) {
        this.receive_alerts = receive_alerts;
        if (!user_token.isEmpty()) {
            String prefs_receivealerts = user_token + KEY_RECEIVEALERTS;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(prefs_receivealerts, receive_alerts);
            editor.apply();
        }
    }

    public Integer getProject_list_mode() {
        return project_list_mode;
    }

    public void setProject_list_mode(Integer project_list_mode) {
        this.project_list_mode = project_list_mode;
        if (!user_token.isEmpty()) {
            String prefs_projectlistmode = user_token + KEY_PROJECTLISTMODE;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(prefs_projectlistmode, String.format("%d", project_list_mode));
            editor.apply();
        }
    }

    public String getUser_email() {
        return user_email;
    }

    public void setUser_email(String user_email) {
        // Email is a fixed-key entry, so unlike the per-user setters it is written even while the
        // token is empty.
        this.user_email = user_email;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_USEREMAIL, user_email);
        editor.apply();
    }
}
