/*
 * Shows a project's name and address from the global current project, then fetches its tenant
 * summary and up to six custom fields from ProjectClient, using the stored user token and the
 * "project_id" intent extra. initializeFields clears every label, shows the progress dialog and
 * chains the two requests with Bolts tasks. The custom-field request starts after the summary task
 * completes, whether it succeeded or failed, and a final continuation dismisses the dialog. Each
 * request wraps a Retrofit callback in a TaskCompletionSource so the callbacks can be sequenced.
 * Tapping a phone button opens the dialer with the number it shows.
 */
package com.quanenix.vmm.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.crashlytics.android.Crashlytics;
import com.quanenix.vmm.R;
import com.quanenix.vmm.application.GlobalState;
import com.quanenix.vmm.data.UserPreferences;
import com.quanenix.vmm.data.Utilities;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.models.VMMProject;
import com.quanenix.vmm.webservice.ProjectClient;

import java.util.ArrayList;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TenantInfoActivity extends AppCompatActivity {

    /**
     * Crashlytics log tag: the fully qualified class name.
     */
    private static final String TAG = TenantInfoActivity.class.getName();
    private ProgressDialog dialog;

    /**
     * The name and address labels are filled from Global's current project; the tenant name,
     * contact and three phone buttons are filled from the summary response.
     */
    private TextView lblProjectName;
    private TextView lblAddress;
    private TextView lblTenantName;
    private TextView lblPrimaryContact;
    private Button btnHomePhone;
    private Button btnWorkPhone;
    private Button btnMobilePhone;

    /**
     * Six fixed title/content pairs; the custom-field response fills them in order, and any pair
     * it does not reach stays blank.
     */
    private TextView lblCustomFieldTitle1;
    private TextView lblCustomFieldContents1;
    private TextView lblCustomFieldTitle2;
    private TextView lblCustomFieldContents2;
    private TextView lblCustomFieldTitle3;
    private TextView lblCustomFieldContents3;
    private TextView lblCustomFieldTitle4;
    private TextView lblCustomFieldContents4;
    private TextView lblCustomFieldTitle5;
    private TextView lblCustomFieldContents5;
    private TextView lblCustomFieldTitle6;
    private TextView lblCustomFieldContents6;

    /**
     * Set each time initializeFields runs; both requests of this screen read it.
     */
    private String project_id;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tenantinfo);

        overridePendingTransition(R.anim.inrighttoleft, R.anim.outrighttoleft);

        lblProjectName = (TextView)findViewById(R.id.lblProjectName_TenantInfo);
        lblAddress = (TextView)findViewById(R.id.lblProjectAddress_TenantInfo);
        lblTenantName = (TextView)findViewById(R.id.lblTenantName);
        lblPrimaryContact = (TextView)findViewById(R.id.lblPrimaryContact);
        btnHomePhone = (Button)findViewById(R.id.btnHomePhone);
        btnWorkPhone = (Button)findViewById(R.id.btnWorkPhone);
        btnMobilePhone = (Button)findViewById(R.id.btnMobilePhone);

        lblCustomFieldTitle1 = (TextView)findViewById(R.id.lblCustomFieldTitle1);
        lblCustomFieldContents1 = (TextView)findViewById(R.id.lblCustomFieldContents1);
        lblCustomFieldTitle2 = (TextView)findViewById(R.id.lblCustomFieldTitle2);
        lblCustomFieldContents2 = (TextView)findViewById(R.id.lblCustomFieldContents2);
        lblCustomFieldTitle3 = (TextView)findViewById(R.id.lblCustomFieldTitle3);
        lblCustomFieldContents3 = (TextView)findViewById(R.id.lblCustomFieldContents3);
        lblCustomFieldTitle4 = (TextView)findViewById(R.id.lblCustomFieldTitle4);
        lblCustomFieldContents4 = (TextView)findViewById(R.id.lblCustomFieldContents4);
        lblCustomFieldTitle5 = (TextView)findViewById(R.id.lblCustomFieldTitle5);
        lblCustomFieldContents5 = (TextView)findViewById(R.id.lblCustomFieldContents5);
        lblCustomFieldTitle6 = (TextView)findViewById(R.id.lblCustomFieldTitle6);
        lblCustomFieldContents6 = (TextView)findViewById(R.id.lblCustomFieldContents6);

        dialog = new ProgressDialog(TenantInfoActivity.this);
        // The dialog cannot be closed by tapping outside; only the final continuation, or
        // onDestroy when the screen goes first, dismisses it.
        dialog.setCanceledOnTouchOutside(false);

        initializeFields();
    }

    private void initializeFields(){
        try{
            // A VMMProject built from Global's current project; if building it or reading its
            // fields throws, the error is printed and the two labels keep whatever text the layout
            // gave them.
            VMMProject project = new VMMProject(Global.getInstance().currentProject);
            if(!Utilities.isEmpty(project.name)){
                lblProjectName.setText(project.name);
            }
            else{
                lblProjectName.setText("");
            }

            if(!Utilities.isEmpty(project.address)){
                lblAddress.setText(project.address);
            }
            else{
                lblAddress.setText("");
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        // Every response-driven view is blanked before the requests start, so a pair or phone
        // button the responses leave untouched shows nothing rather than layout text.
        lblTenantName.setText("");
        lblPrimaryContact.setText("");
        btnHomePhone.setText("");
        btnWorkPhone.setText("");
        btnMobilePhone.setText("");

        lblCustomFieldTitle1.setText("");
        lblCustomFieldContents1.setText("");
        lblCustomFieldTitle2.setText("");
        lblCustomFieldContents2.setText("");
        lblCustomFieldTitle3.setText("");
        lblCustomFieldContents3.setText("");
        lblCustomFieldTitle4.setText("");
        lblCustomFieldContents4.setText("");
        lblCustomFieldTitle5.setText("");
        lblCustomFieldContents5.setText("");
        lblCustomFieldTitle6.setText("");
        lblCustomFieldContents6.setText("");
        Intent intent = getIntent();
        // A missing extra gives null, which is passed on as is to both requests.
        project_id = intent.getStringExtra("project_id");

        // The dialog goes up before the requests begin and stays up through both; continueWithTask
        // starts the custom-field request whatever the summary task's outcome, so a failed summary
        // does not stop the fields from loading.
        dialog.setMessage("Loading ...");
        dialog.show();

        // Load Project Summary Information through Web API call
        loadProjectSummaryByID(project_id)
                .continueWithTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        // Returning this task makes the next continuation wait until the
                        // custom-field request completes.
                        return loadProjectCustomFieldsByProjectID(project_id);
                    }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                // continueWith can run on whichever thread completed the previous task, so the
                // dismissal is posted to the UI thread; it runs after both requests, however they
                // ended.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(dialog != null && dialog.isShowing()){
                            dialog.dismiss();
                        }
                    }
                });
                return null;
            }
        });
    }

    @Override
    protected void onDestroy(){
        // Dismissed before super.onDestroy so the dialog window is not left attached to a
        // destroyed activity.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        super.onDestroy();
    }

    public void onClickBack(View v){
        finish();
        overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
    }

    public void onClickPhoneNumber(View v){
        // The number is read from the button's own text, and an empty button does nothing.
        Button button = (Button)v;
        if(!Utilities.isEmpty(button.getText().toString())){
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // stripSeparators drops formatting characters, so "(555) 123-4567" is dialed as
            // 5551234567; ACTION_DIAL only opens the dialer with the number filled in and places
            // no call.
            intent.setData(Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(button.getText().toString())));
            startActivity(intent);
        }
    }

    @Override
    public void onUserInteraction(){
        super.onUserInteraction();
        // Reports each touch or key event on this screen to GlobalState.touch() and logs it under
        // the "Passcode" tag.
        GlobalState.getInstance().touch();
        Log.d("Passcode", "User interaction to " + toString());
    }

    Task<Void> loadProjectSummaryByID(String strProjectID){
        // Completed from the Retrofit callback: success sets a null result and failure sets a null
        // error, and the returned task lets initializeFields chain on either outcome.
        final TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        ProjectClient.getInstance().loadProjectSummary(UserPreferences.getInstance().getUser_token(), strProjectID, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                // Only the fact of the load is logged; the tenant's details stay out of the log.
                Crashlytics.log(Log.INFO, TAG, "Project Summary Info loaded");
                Map<String, Object> tenantInfoObj = (Map<String, Object>)o;

                String tenantName = "";
                // The name and contact are checked for null before toString, so a missing key
                // leaves them empty.
                if(tenantInfoObj.get("lease_name") != null){
                    tenantName = Utilities.getActualString(tenantInfoObj.get("lease_name").toString());
                }

                String primary_contact = "";
                if(tenantInfoObj.get("primary_contact") != null){
                    primary_contact = Utilities.getActualString(tenantInfoObj.get("primary_contact").toString());
                }

                String lease_home_phone = "";
                // The phone fields rely on the catch instead: a missing key makes toString throw a
                // NullPointerException, which leaves that number empty.
                try{
                    lease_home_phone = Utilities.getActualString(tenantInfoObj.get("lease_home_phone").toString());
                }catch (Exception e){

                }

                String lease_work_phone = "";
                try{
                    lease_work_phone = Utilities.getActualString(tenantInfoObj.get("lease_work_phone").toString());
                }catch (Exception e){

                }
                String lease_mobile_phone = "";
                try{
                    lease_mobile_phone = Utilities.getActualString(tenantInfoObj.get("lease_mobile_phone").toString());
                }catch (Exception e){

                }
                lblTenantName.setText(tenantName);
                lblPrimaryContact.setText(primary_contact);
                btnHomePhone.setText(lease_home_phone);
                btnWorkPhone.setText(lease_work_phone);
                btnMobilePhone.setText(lease_mobile_phone);

                // Completing the task lets the chain move on to the custom-field request.
                tcs.setResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                // The error is set before logging; the continuation starts the custom-field
                // request next in either case.
                tcs.setError(null);

                Crashlytics.log(Log.ERROR, TAG, "Error loading Project Summary Info");
                Crashlytics.log(Log.ERROR, TAG, error.toString());
            }
        });
        return tcs.getTask();
    }

    Task<Void> loadProjectCustomFieldsByProjectID(final String strProjectID){
        final TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        ProjectClient.getInstance().loadProjectCustomFieldsByTokenAndProjectID(UserPreferences.getInstance().getUser_token(), strProjectID, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                // The response is cast to a list of string maps, each expected to carry
                // "field_name" and "value".
                ArrayList<Map<String, String>> aryCustomFields = (ArrayList<Map<String, String>>)o;
                // These lists pair index j of the response with the j-th title label and the j-th
                // content label.
                ArrayList<TextView> aryFieldTitleControls = new ArrayList<>();
                aryFieldTitleControls.add(lblCustomFieldTitle1);
                aryFieldTitleControls.add(lblCustomFieldTitle2);
                aryFieldTitleControls.add(lblCustomFieldTitle3);
                aryFieldTitleControls.add(lblCustomFieldTitle4);
                aryFieldTitleControls.add(lblCustomFieldTitle5);
                aryFieldTitleControls.add(lblCustomFieldTitle6);

                ArrayList<TextView> aryFieldContentControls = new ArrayList<>();
                aryFieldContentControls.add(lblCustomFieldContents1);
                aryFieldContentControls.add(lblCustomFieldContents2);
                aryFieldContentControls.add(lblCustomFieldContents3);
                aryFieldContentControls.add(lblCustomFieldContents4);
                aryFieldContentControls.add(lblCustomFieldContents5);
                aryFieldContentControls.add(lblCustomFieldContents6);

                // A null or empty list leaves all six pairs blank and completes the task with an
                // error, after which only the dismissal continuation runs.
                if(aryCustomFields == null || aryCustomFields.size() == 0){
                    Crashlytics.log(Log.ERROR, TAG, "Failed to load Custom Fields for project : " + strProjectID);
                    tcs.setError(null);
                }
                else{
                    // The bound is the smaller of the response size and six: eight fields run j
                    // from 0 to 5, and three fields run j from 0 to 2.
                    for(int j=0; j<aryCustomFields.size() && j<aryFieldTitleControls.size(); j++){
                        Map<String, String> customfieldObject = aryCustomFields.get(j);

                        // An entry without "field_name" is skipped and its pair keeps the blank
                        // text, while later entries still fill their own index: if index 1 lacks
                        // the key, pair 2 stays empty and index 2 fills pair 3.
                        if(customfieldObject.containsKey("field_name")){
                            // Response index j maps to the j-th title/content pair. Only six pairs
                            // exist, so fields after the sixth are not shown.
                            TextView lblCustomFieldTitle = aryFieldTitleControls.get(j);
                            TextView lblCustomFieldContent = aryFieldContentControls.get(j);

                            try{
                                lblCustomFieldTitle.setText(Utilities.getActualString(customfieldObject.get("field_name")));
                                lblCustomFieldContent.setText(Utilities.getActualString(customfieldObject.get("value")));
                            }catch (Exception e){
                                // A failure while setting one pair blanks just that pair, and the
                                // loop continues with the next entry.
                                lblCustomFieldTitle.setText("");
                                lblCustomFieldContent.setText("");

                                e.printStackTrace();

                                Crashlytics.log(Log.ERROR, TAG, "Error loading Custom Field Information for Project");
                                Crashlytics.log(Log.ERROR, TAG, e.toString());
                            }

                        }
                    }
                    // Reached after the loop whether or not any pair was filled.
                    tcs.setResult(null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A transport error completes the task with an error and leaves all pairs blank.
                tcs.setError(null);

                Crashlytics.log(Log.ERROR, TAG, "Error loading Custom Field Information for Project");
                Crashlytics.log(Log.ERROR, TAG, error.toString());
            }
        });
        return tcs.getTask();
    }
}
