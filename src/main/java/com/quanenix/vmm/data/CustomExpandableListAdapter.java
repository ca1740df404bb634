/*
 * Supplies the seven rows of a settings screen as a flat list, with one fixed layout per position,
 * and wires each row's controls to the stored preferences. Every change is written straight to
 * UserPreferences or AuthPreferences. The sort and order rows then broadcast
 * com.quanenix.vmm.sort_projects, the alerts row passes the choice to the hosting BaseActivity,
 * and the passcode-duration row calls into the GlobalState application. Because listeners cast
 * mContext to BaseActivity and its application context to GlobalState, those rows work only with
 * such a context. No views or data are cached between getView calls.
 */
package com.quanenix.vmm.data;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.onesignal.OneSignal;
import com.quanenix.vmm.R;
import com.quanenix.vmm.application.GlobalState;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.views.BaseActivity;
import com.quanenix.vmm.views.MainActivity;
import com.quanenix.vmm.views.PassCodeActivity;
import com.quanenix.vmm.views.ProjectListActivity;

import org.json.JSONObject;

public class CustomExpandableListAdapter extends BaseAdapter {

    /**
     * Number of rows. It must match cases 0 to 6 in getView, since getCount returns it and any
     * higher position falls to the default layout.
     */
    private static final int ROWS_NUM = 7;

    private Context mContext;

    public CustomExpandableListAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return ROWS_NUM;
    }

    /**
     * Rows have no backing data objects, so getItem returns null and getItemId just echoes the
     * position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a fresh row on every call and ignores the recycled view, because each position has
     * its own layout that would not fit another row. The two colors are read once here and
     * captured by the toggle listeners below: ON is green with white text, and OFF is gray with
     * black text.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final int gray_color = ContextCompat.getColor(mContext, R.color.light_gray_color);
        final int green_color = ContextCompat.getColor(mContext, R.color.green_status_color);
        View row;

        switch (position)
        {

            case 0:
                row = inflater.inflate(R.layout.setting_logout_listitem, null);
                final Button btnLogout = (Button)row.findViewById(R.id.btnLogout);
                
                btnLogout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logout sends an empty channel tag to OneSignal, then clears both the
                        // stored passcode and the user token before any screen change.
                        JSONObject tags = new JSONObject();
                        try {
                            tags.put("channel", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        OneSignal.sendTags(tags);
                        
                        UserPreferences.getInstance().setPasscode("");
                        UserPreferences.getInstance().setUser_token("");

                        // ProjectListActivity is started first with the EXIT extra. MainActivity
                        // follows with CLEAR_TOP and NEW_TASK, which closes activities stacked
                        // above an existing MainActivity in its task.
                        Intent intent = new Intent(mContext.getApplicationContext(), ProjectListActivity.class);
                        intent.putExtra("EXIT", true);
                        mContext.startActivity(intent);

                        intent = new Intent(mContext.getApplicationContext(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);

                    }
                });
                break;
            case 1:
                row = inflater.inflate(R.layout.setting_account_listitem, null);
                final Button btnResetPasscode = (Button) row.findViewById(R.id.btnResetPasscode);
                btnResetPasscode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the passcode is cleared here; unlike in the logout row, the user
                        // token is left as it is before PassCodeActivity opens.
                        UserPreferences.getInstance().setPasscode("");

                        Intent intent = new Intent(mContext.getApplicationContext(), ProjectListActivity.class);
                        // ProjectListActivity also gets CLEAR_TOP here, so an existing instance
                        // has the activities above it closed before it receives the EXIT extra.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        mContext.startActivity(intent);

                        intent = new Intent(mContext.getApplicationContext(), PassCodeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                });

                break;
            case 2:
                row = inflater.inflate(R.layout.setting_screenlock_listitem, null);
                final SeekBar seekBar = (SeekBar)row.findViewById(R.id.seekBar);
                final TextView lbl_description = (TextView)row.findViewById(R.id.lbl_description);

                // below 60 the seek bar counts minutes, above it each step of 10 is one hour
                int loadedProgress = UserPreferences.getInstance().getPasscode_duration();
                // Converts stored minutes to seek-bar units with integer division, so partial
                // hours round down: 150 minutes gives (90 / 60) * 10 + 60 = 70, shown as 2 hours,
                // while 45 minutes stays 45.
                if (loadedProgress >= 60) {
                    seekBar.setProgress((loadedProgress - 60) / 60 * 10 + 60);
                }else {
                    seekBar.setProgress(loadedProgress);
                }
                // The label is built from the bar's own progress, which setProgress has already
                // clamped to the bar's range, so the label matches the thumb.
                loadedProgress = seekBar.getProgress();
                if (loadedProgress >= 60) {
                    // Values 60 to 69 form the first hour, and from 70 each step of 10 adds one,
                    // so 85 reads (85 - 60) / 10 + 1 = 3 hours.
                    if (loadedProgress < 70) {
                        lbl_description.setText(String.format("Require passcode after %d hour", 1));
                    }else{
                        lbl_description.setText(String.format("Require passcode after %d hours", (loadedProgress - 60) / 10 + 1));
                    }
                    // Seek-bar units against the limit in the same units: 540 minutes is 140.
                    if ((loadedProgress - 60) / 10 == (Global.getInstance().PASSCODE_DURATION_LINMIT - 60) / 60) {
                        lbl_description.setText("No passcode");
                    }
                }else{
                    lbl_description.setText(String.format("Require passcode after %d minutes", loadedProgress));
                }


                // The listener is attached only after the initial setProgress, so loading the
                // saved value does not fire it and rewrite the preference.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Zero is raised to 1, so the smallest duration ever stored is one minute.
                        if (progress == 0) progress++;
                        if (progress >= 60) {
                            if (progress < 70) {
                                lbl_description.setText(String.format("Require passcode after %d hour", 1));
                            }else{
                                lbl_description.setText(String.format("Require passcode after %d hours", (progress - 60) / 10 + 1));
                            }
                            // From here progress holds minutes, not bar units: 75 becomes ((15 /
                            // 10) + 1) * 60 = 120. Both sides of the next comparison are therefore
                            // in minutes.
                            progress = ((progress - 60) / 10 + 1) * 60;
                            if ((progress - 60) / 10 == (Global.getInstance().PASSCODE_DURATION_LINMIT - 60) / 10) {
                                lbl_description.setText("No passcode");
                            }

                        }else{
                            lbl_description.setText(String.format("Require passcode after %d minutes", progress));
                        }
                        // Each change reported while dragging is saved at once, in minutes.
                        UserPreferences.getInstance().setPasscode_duration(progress);

                        // Only a duration other than PASSCODE_DURATION_LINMIT calls resetPeriod; a
                        // duration equal to the limit calls stopThread and then setIdleCheckerNull
                        // on the application instead.
                        if (progress != Global.getInstance().PASSCODE_DURATION_LINMIT) {
                            ((GlobalState) mContext.getApplicationContext()).resetPeriod();
                        }else{
                            ((GlobalState) mContext.getApplicationContext()).stopThread();
                            ((GlobalState) mContext.getApplicationContext()).setIdleCheckerNull();

                        }
                    }

                    // Only progress changes matter, so the touch start and stop callbacks are left
                    // empty.
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                break;
            case 3:

                row = inflater.inflate(R.layout.setting_sortprojects_listitem, null);

                ListView lvSortOptions = (ListView)row.findViewById(R.id.lvSortOptions);
                // The stored sort_by value is the index into this array, from 0 for Due Date to 6
                // for Work Order#. Reordering or inserting titles therefore changes the meaning of
                // values already saved.
                String[] sortOptionTitles = {
                        "Due Date",
                        "Date Created",
                        "City",
                        "Project Name",
                        "Managed By",
                        "Project Type",
                        "Work Order#"
                };

                OptionsAdapter sortOptionsAdapter = new OptionsAdapter(mContext, sortOptionTitles, UserPreferences.getInstance().getSort_by());
                lvSortOptions.setAdapter(sortOptionsAdapter);

                lvSortOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The cast requires OptionsAdapter.getItem to return each row's CheckBox.
                        // All rows are unchecked before the tapped one is checked, so exactly one
                        // stays selected.
                        for(int i=0; i<parent.getCount(); i++){
                            ((CheckBox)parent.getItemAtPosition(i)).setChecked(false);
                        }

                        ((CheckBox) view.findViewById(R.id.chkCheckBox)).setChecked(true);

                        // Saved before the broadcast so that receivers of
                        // "com.quanenix.vmm.sort_projects" read the new choice.
                        UserPreferences.getInstance().setSort_by(position);

                        try {
                            Intent intent = new Intent();
                            intent.setAction("com.quanenix.vmm.sort_projects");
                            mContext.sendBroadcast(intent);
                        } catch(Exception e) {
                            Log.e("Broadcast Error", e.toString());
                            e.printStackTrace();
                        }

                    }
                });

                ListView lvOrderOptions = (ListView)row.findViewById(R.id.lvOrderOptions);
                // order_by stores 0 for Ascending and 1 for Descending. The handler mirrors the
                // sort list, including the same sort_projects broadcast, so receivers of that
                // action also hear order changes.
                String[] orderOptionTitles = {
                        "Ascending",
                        "Descending"
                };
                OptionsAdapter orderOptionsAdapter = new OptionsAdapter(mContext, orderOptionTitles, UserPreferences.getInstance().getOrder_by());
                lvOrderOptions.setAdapter(orderOptionsAdapter);

                lvOrderOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        for(int i=0; i<parent.getCount(); i++){
                            ((CheckBox)parent.getItemAtPosition(i)).setChecked(false);
                        }

                        ((CheckBox) view.findViewById(R.id.chkCheckBox)).setChecked(true);

                        UserPreferences.getInstance().setOrder_by(position);

                        try {
                            Intent intent = new Intent();
                            intent.setAction("com.quanenix.vmm.sort_projects");
                            mContext.sendBroadcast(intent);
                        } catch(Exception e) {
                            Log.e("Broadcast Error", e.toString());
                            e.printStackTrace();
                        }
                    }
                });

                break;
            case 4:
                row = inflater.inflate(R.layout.setting_alerts_listitem, null);

                ListView lvAlertsOptions = (ListView) row.findViewById(R.id.lvAlertsOptions);
                // receive_alerts stores the tapped index: 0 for On and 1 for Off.
                String[] alertOptionTitles = {
                        "On",
                        "Off"
                };
                OptionsAdapter alertOptionsAdapter = new OptionsAdapter(mContext, alertOptionTitles, UserPreferences.getInstance().getReceive_alerts());
                lvAlertsOptions.setAdapter(alertOptionsAdapter);

                lvAlertsOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        for(int i=0; i<parent.getCount(); i++){
                            ((CheckBox)parent.getItemAtPosition(i)).setChecked(false);
                        }
                        ((CheckBox)view.findViewById(R.id.chkCheckBox)).setChecked(true);
                        UserPreferences.getInstance().setReceive_alerts(position);

                        BaseActivity context = ((BaseActivity)mContext);
                        // One minus the stored index inverts it, so On (0) sends "1" and Off (1)
                        // sends "0" as a string. The cast throws unless mContext is a
                        // BaseActivity.
                        context.setNotificationSetting(1-UserPreferences.getInstance().getReceive_alerts()+"");

                    }
                });

                break;
            case 5:
                row = inflater.inflate(R.layout.setting_calendarsync_listitem, null);

                final Button btn_droidCalendar = (Button)row.findViewById(R.id.btn_droidCalendar);
                final Button btn_googleCalendar = (Button)row.findViewById(R.id.btn_googleCalendar);
                // If either the saved account name or the token is empty, the Google sync flag is
                // forced off and BaseActivity.invalidateToken is called, so the button below is
                // drawn OFF.
                String google_account_name = AuthPreferences.getInstance().getGoogle_account();
                String google_auth_token = AuthPreferences.getInstance().getGoogle_auth_token();
                if (Utilities.isEmpty(google_account_name) || Utilities.isEmpty(google_auth_token)) {
                    AuthPreferences.getInstance().setGoogle_calendar_sync_checked(false);
                    ((BaseActivity) mContext).invalidateToken();
                }

                Boolean bDroidCalSync = AuthPreferences.getInstance().getDroid_calendar_sync_checked();
                Boolean bGoogleCalSync = AuthPreferences.getInstance().getGoogle_calendar_sync_checked();
                if (bDroidCalSync) {
                    btn_droidCalendar.setText("ON");
                    btn_droidCalendar.setBackgroundColor(green_color);
                    btn_droidCalendar.setTextColor(Color.WHITE);
                }else{
                    btn_droidCalendar.setText("OFF");
                    btn_droidCalendar.setBackgroundColor(gray_color);
                    btn_droidCalendar.setTextColor(Color.BLACK);
                }
                if (bGoogleCalSync) {
                    btn_googleCalendar.setText("ON");
                    btn_googleCalendar.setBackgroundColor(green_color);
                    btn_googleCalendar.setTextColor(Color.WHITE);
                }else{
                    btn_googleCalendar.setText("OFF");
                    btn_googleCalendar.setBackgroundColor(gray_color);
                    btn_googleCalendar.setTextColor(Color.BLACK);
                }

                btn_droidCalendar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean handled = false;
                        // The setting toggles on press rather than release. Returning true for
                        // that event consumes it.
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            handled = true;

                            Button button = (Button) v;
                            // The flag is reread from preferences instead of the value captured
                            // when the row was built, so repeated presses keep alternating.
                            Boolean bDroidCalSync = AuthPreferences.getInstance().getDroid_calendar_sync_checked();
                            Boolean new_isChecked = !bDroidCalSync;

                            AuthPreferences.getInstance().setDroid_calendar_sync_checked(new_isChecked);

                            if (new_isChecked) {
                                button.setText("ON");
                                button.setBackgroundColor(green_color);
                                button.setTextColor(Color.WHITE);
                            }else{
                                button.setText("OFF");
                                button.setBackgroundColor(gray_color);
                                button.setTextColor(Color.BLACK);
                            }
                        }


                        // For move, up and other actions, handled stays false, so those events
                        // still reach the button's own handling.
                        return handled;
                    }
                });

                btn_googleCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button button = (Button) v;
                        Boolean bGoogleCalSync = AuthPreferences.getInstance().getGoogle_calendar_sync_checked();
                        Boolean new_isChecked = ! bGoogleCalSync;

                        // The flag is saved before the account dialog opens. If no account name
                        // and token are stored by the next time this row is built, the check above
                        // turns it back off.
                        AuthPreferences.getInstance().setGoogle_calendar_sync_checked(new_isChecked);

                        // Switching on opens the hosting BaseActivity's DIALOG_ACCOUNTS dialog.
                        // Switching off revokes and clears the token through this adapter's
                        // invalidateToken.
                        if (new_isChecked) {
                            ((BaseActivity)mContext).showDialog(BaseActivity.DIALOG_ACCOUNTS);
                        }else{
                            invalidateToken();
                        }

                        if (new_isChecked) {
                            button.setText("ON");
                            button.setBackgroundColor(green_color);
                            button.setTextColor(Color.WHITE);
                        }else{
                            button.setText("OFF");
                            button.setBackgroundColor(gray_color);
                            button.setTextColor(Color.BLACK);
                        }
                    }
                });
                break;
            case 6:
                row = inflater.inflate(R.layout.setting_savephototodevice_listitem, null);

                final Button btn_savephototodevice = (Button)row.findViewById(R.id.btn_savephototodevice);

                if (UserPreferences.getInstance().getSave_photo_to_device()) {
                    btn_savephototodevice.setText("ON");
                    btn_savephototodevice.setBackgroundColor(green_color);
                    btn_savephototodevice.setTextColor(Color.WHITE);
                }else{
                    btn_savephototodevice.setText("OFF");
                    btn_savephototodevice.setBackgroundColor(gray_color);
                    btn_savephototodevice.setTextColor(Color.BLACK);
                }

                btn_savephototodevice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button button = (Button) v;
                        // The stored value is read on each click rather than captured, which keeps
                        // the button and the preference in step across taps.
                        boolean isChecked = UserPreferences.getInstance().getSave_photo_to_device();
                        isChecked = !isChecked;
                        UserPreferences.getInstance().setSave_photo_to_device(isChecked);

                        if (isChecked) {
                            button.setText("ON");
                            button.setBackgroundColor(green_color);
                            button.setTextColor(Color.WHITE);
                        }else{
                            button.setText("OFF");
                            button.setBackgroundColor(gray_color);
                            button.setTextColor(Color.BLACK);
                        }
                    }
                });

                break;
            default:
                // Only positions past 6 arrive here, which requires a larger ROWS_NUM; they get
                // the logout layout with no listener, so its button does nothing.
                row = inflater.inflate(R.layout.setting_logout_listitem, null);
                break;
        }
        return row;

    }

    /**
     * Asks AccountManager to drop the saved token from its cache for the com.google account type,
     * then clears the stored token and account name. The AccountManager call comes first because
     * it needs the token before it is blanked.
     */
    public void invalidateToken() {
        AccountManager accountManager = AccountManager.get(GlobalState.getContext());

        accountManager.invalidateAuthToken("com.google",
                AuthPreferences.getInstance().getGoogle_auth_token());

        AuthPreferences.getInstance().setGoogle_auth_token("");
        AuthPreferences.getInstance().setGoogle_account("");

    }
}
