/*
 * Base activity that sets up the left sliding settings menu, immersive full-screen mode and a
 * shared progress dialog, and supplies helpers to subclasses. It also runs the app's lock and
 * background checks through GlobalState and Global, and saves the notification preference on the
 * server before it toggles the OneSignal subscription. It drives the Google account picker and
 * auth-token flow through AccountManager, recording results in AuthPreferences, and reads the
 * device calendar. onCreate must run first, since it creates the menu list, adapter, progress
 * dialog and account manager that the later methods use.
 */
package com.quanenix.vmm.views;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.onesignal.OneSignal;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;
import com.quanenix.vmm.R;
import com.quanenix.vmm.application.GlobalState;
import com.quanenix.vmm.data.AuthPreferences;
import com.quanenix.vmm.data.CreateToast;
import com.quanenix.vmm.data.CustomExpandableListAdapter;
import com.quanenix.vmm.data.UserPreferences;
import com.quanenix.vmm.data.Utilities;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.webservice.APNClient;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * BaseActivity is master activity for all activities.
 *
 * @name BaseActivity
 */
public class BaseActivity extends SlidingTabActivity {
    /**
     * Dialog id for which onCreateDialog builds the Google account picker; any other id falls
     * through the switch and yields a null dialog.
     */
    public static final int DIALOG_ACCOUNTS = 11111;
    private static final String TAG = BaseActivity.class.getName();
    /**
     * Static, so the menu list and its adapter are shared by every instance of this class and its
     * subclasses; each onCreate and refreshMenu overwrites them, and onCreateDialog notifies
     * whichever adapter was stored last.
     */
    protected static ActionSlideExpandableListView list = null;
    protected static CustomExpandableListAdapter myExpandableListAdapter = null;
    /**
     * Created in onCreate and reused by setNotificationSetting, so that method needs onCreate to
     * have run.
     */
    ProgressDialog dialog;
    private AccountManager accountManager;
    private int currentApiVersion;
    /**
     * Passed as the authTokenType argument of AccountManager.getAuthToken.
     */
    private final String AUTH_TOKEN_TYPE = "Manage your calendars";

    public final String ERROR_MESSAGE_LOCATION_CANNOT_DETERMINE = "location cannot be determined";
    public final String ERROR_MESSAGE_LOCATION_SERVICE_DISABLED = "location services disabled";

    public enum LocationServiceErrorType {
        LocationServiceNoError,
        LocationServiceDisabledError,
        LocationserviceCannotBeDeterminedError
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projectlist);

        setBehindContentView(R.layout.activity_slidemenu);
        // customize the SlidingMenu
        SlidingMenu menu = getSlidingMenu();
        menu.setMode(SlidingMenu.LEFT);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        setSlidingActionBarEnabled(true);

        // Must be looked up before refreshMenu, which sets the adapter on this view.
        list = (ActionSlideExpandableListView) findViewById(R.id.listview_Settings);

        refreshMenu();

        dialog = new ProgressDialog(this);
        dialog.setCanceledOnTouchOutside(false);

        accountManager = AccountManager.get(GlobalState.getContext());

        overridePendingTransition(R.anim.inrighttoleft, R.anim.outrighttoleft);

        // Kept in a field so onWindowFocusChanged can repeat the same API-level check.
        currentApiVersion = Build.VERSION.SDK_INT;
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            // This work only for android 4.4+
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);


            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {

                    // The flags applied here never include SYSTEM_UI_FLAG_FULLSCREEN, so this test
                    // passes on each visibility change without that bit, and navigation is hidden
                    // again every time.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {

                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the immersive flags when the window regains focus, so the bars are hidden
        // again after dialogs or other windows take focus.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT && hasFocus) {
            // This work only for android 4.4+
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A locked app sends the user to PassCodeActivity in a new task instead of starting the
        // GlobalState thread; the thread is started only when unlocked.
        if (Global.getInstance().isLocked) {
            Intent newIntent = new Intent(getApplicationContext(), PassCodeActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newIntent);
        } else GlobalState.getInstance().startThread();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes the app only when another package's activity is on top, not when moving between
        // this app's own activities.
        if (isApplicationGoingToBackground(this)) GlobalState.getInstance().closeApp();
    }

    public void refreshMenu() {
        // A new adapter is built on each call, so the menu is rebuilt from current data rather
        // than reused.
        myExpandableListAdapter = new CustomExpandableListAdapter(this);
        list.setAdapter(myExpandableListAdapter);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch or key event is reported to GlobalState and logged to Crashlytics, tagged
        // with this activity's toString.
        GlobalState.getInstance().touch();
        Crashlytics.log(Log.INFO, TAG, "User interaction to " + toString());
    }

    public static boolean isApplicationGoingToBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the one on top; an empty list gives false.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public void setNotificationSetting(final String strNotificationFlag) {
        dialog.setMessage("Saving preference...");
        dialog.show();

        APNClient.getInstance().setNotificationSetting(
                UserPreferences.getInstance().getUser_token(),
                strNotificationFlag, new Callback<Object>() {
                    @Override
                    public void success(Object result, Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        // The "success" value is parsed as a double and then cast to int, so a
                        // numeric value such as 1.0 becomes 1 before the comparison.
                        int flag = (int) Double.parseDouble(((Map) result)
                                .get("success").toString());

                        // Succeeds only when the server echoes the requested flag: a request of
                        // "1" with a reply of 1.0 matches. Any other value shows the server-error
                        // toast and leaves the subscription unchanged.
                        if (flag == Integer.parseInt(strNotificationFlag)) {
                            new CreateToast(BaseActivity.this,
                                    "Your choice for notification has been saved successfully.",
                                    Toast.LENGTH_SHORT);

                            // Enable or disable notification
                            setNotificationService();
                        } else {
                            new CreateToast(
                                    BaseActivity.this,
                                    "Server Error\nContact customer support for more information.",
                                    Toast.LENGTH_SHORT);
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        new CreateToast(
                                BaseActivity.this,
                                "You are currently offline.\nYou must be connected to wifi or your cellular network to perform actions.");
                    }
                });
    }

    public void setNotificationService() {
        try {
            // A receive_alerts value of 0 subscribes to OneSignal and any other value
            // unsubscribes; exceptions are logged, not rethrown.
            if (UserPreferences.getInstance().getReceive_alerts() == 0) {
                OneSignal.setSubscription(true); // turned ON
            } else {
                OneSignal.setSubscription(false); // turned OFF
            }
        } catch (Exception ex) {
            Log.e("Broadcast Error", ex.toString());
            ex.printStackTrace();
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // This local variable hides the ProgressDialog field inside this method.
        AlertDialog dialog = null;

        switch (id) {
            case DIALOG_ACCOUNTS:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Select a Google account");

                // Only accounts of type "com.google" are offered; their names fill the list in the
                // same order, so the click index maps straight back into the accounts array.
                final Account[] accounts = accountManager.getAccountsByType("com.google");
                final int size = accounts.length;

                if (size > 0) {
                    String[] names = new String[size];
                    for (int i = 0; i < size; i++)
                        names[i] = accounts[i].name;
                    builder.setItems(names,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The old token is invalidated first because invalidateToken
                                    // also clears the stored account. The chosen account name is
                                    // saved afterwards so it survives that clearing; getAuthToken
                                    // is asynchronous and stores the token later.
                                    invalidateToken();
                                    getAuthToken(accounts[which]);
                                    AuthPreferences.getInstance().setGoogle_account(accounts[which].name);
                                }
                            });

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // On cancel, Google sync stays checked only if both an account name
                            // and a token are already stored. Otherwise it is unchecked and the
                            // shared adapter is told to redraw.
                            String google_account_name = AuthPreferences.getInstance().getGoogle_account();
                            String google_auth_token = AuthPreferences.getInstance().getGoogle_auth_token();

                            if (Utilities.isEmpty(google_account_name) ||
                                    Utilities.isEmpty(google_auth_token)) {
                                AuthPreferences.getInstance().setGoogle_calendar_sync_checked(false);
                                myExpandableListAdapter.notifyDataSetChanged();

                            }
                        }
                    });
                    dialog = builder.create();
                } else {
                    // With no Google accounts, no dialog is built, Google sync is unchecked, and
                    // null is returned.
                    new CreateToast(
                            BaseActivity.this,
                            "You have no google account registered to your device.",
                            Toast.LENGTH_SHORT);

                    AuthPreferences.getInstance().setGoogle_calendar_sync_checked(false);
                    myExpandableListAdapter.notifyDataSetChanged();


                }
                break;
        }
        return dialog;
    }


    public void getAuthToken(Account account) {
        // Passing this activity lets AccountManager launch its consent screen itself. With a null
        // handler, the callback runs on the main thread.
        accountManager.getAuthToken(account, AUTH_TOKEN_TYPE, null, this,
                new AccountManagerCallback<Bundle>() {

                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            // getResult blocks until the request finishes; a token obtained here
                            // is stored in AuthPreferences.
                            Bundle bnd = future.getResult();
                            final String authToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
                            AuthPreferences.getInstance().setGoogle_auth_token(authToken);
                            Log.d(TAG, "google auth token received");

                        } catch (OperationCanceledException e) {
                            // When the user declines, a toast explains why. The token is then
                            // cleared and both calendar-sync flags are unchecked.
                            new CreateToast(BaseActivity.this,
                                    "You have denied this app to access your google calendar.",
                                    Toast.LENGTH_SHORT);

                            AuthPreferences.getInstance().setGoogle_auth_token("");
                            AuthPreferences.getInstance().setDroid_calendar_sync_checked(false);
                            AuthPreferences.getInstance().setGoogle_calendar_sync_checked(false);


                        } catch (Exception e) {
                            // Any other failure clears the same state as a refusal but shows no
                            // toast, and here neither path notifies the menu adapter.
                            Log.e(TAG, e.toString());
                            AuthPreferences.getInstance().setGoogle_auth_token("");
                            AuthPreferences.getInstance().setDroid_calendar_sync_checked(false);
                            AuthPreferences.getInstance().setGoogle_calendar_sync_checked(false);
                        }
                    }
                }, null);
    }

    public void invalidateToken() {
        // This local AccountManager hides the field of the same name; it is built from the
        // application context.
        AccountManager accountManager = AccountManager.get(GlobalState.getContext());
        // Invalidates the cached "com.google" token in AccountManager, then blanks the stored
        // token and account name.
        accountManager.invalidateAuthToken("com.google", AuthPreferences.getInstance().getGoogle_auth_token());
        AuthPreferences.getInstance().setGoogle_auth_token("");
        AuthPreferences.getInstance().setGoogle_account("");

    }

    /**
     * Returns the _ID of the visible calendar with the lowest id, or 0 when there is none or the
     * query threw SecurityException and left the cursor null.
     */
    protected long getCalendarId() {
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.ACCOUNT_TYPE,
        };

        Cursor calCursor = null;
        try {
            calCursor =
                    getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                            projection,
                            CalendarContract.Calendars.VISIBLE + " = 1",
                            null,
                            CalendarContract.Calendars._ID + " ASC");
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        long calendarID = 0;
        try {
            if (calCursor.moveToFirst()) calendarID = calCursor.getLong(0);
            calCursor.close();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        return calendarID;
    }


    public DateTime serviceStartDateTime(String stringForDate, String stringForTime) {
        // With no time string, a fixed fallback whose time is 00:00:00 is combined with the date,
        // the start-of-day counterpart of serviceEndDateTime.
        final String strTimePart = Utilities.isEmpty(stringForTime) ? "2000-01-01T00:00:00Z" : stringForTime;
        return Utilities.combineDatetime(stringForDate, strTimePart);
    }

    public DateTime serviceEndDateTime(String stringForDate, String stringForTime) {
        // With no time string, the fallback carries 23:59:59, so a missing end time closes the day
        // that a missing start time opens.
        final String strTimePart = Utilities.isEmpty(stringForTime) ? "2000-01-01T23:59:59Z" : stringForTime;
        return Utilities.combineDatetime(stringForDate, strTimePart);
    }


    public void showAlert(String title, String alert) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The alert cannot be dismissed by back or outside taps; only OK closes it, and the empty
        // handler relies on the builder's default dismissal.
        builder.setTitle(title)
                .setMessage(alert)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

}
