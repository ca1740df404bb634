/*
 * Shows the current project's name and address with the current task's vendor comments, all read
 * from the Global singleton, and sends the edited comments to the server through TaskClient with
 * the stored user token. Saving shows a progress dialog that each callback dismisses. A reply
 * whose "success" value is 0 stores the task id and the new comments in Global and closes the
 * screen with a slide animation. Any other reply, or a failed request, shows a toast and leaves
 * the edits in place. Global.currentProject and currentTask must be set before this activity
 * starts.
 */
package com.quanenix.vmm.views;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.quanenix.vmm.R;
import com.quanenix.vmm.data.CreateToast;
import com.quanenix.vmm.data.UserPreferences;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.webservice.TaskClient;

import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class VendorCommentsActivity extends BaseActivity {

	private static final String TAG = VendorCommentsActivity.class.getName();

	private ProgressDialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_vendorcomments);
		
		dialog = new ProgressDialog(this);
		// A tap outside the dialog cannot dismiss it while a save is in flight.
		dialog.setCanceledOnTouchOutside(false);
		
		// Runs after setContentView, because the lookups by id need the inflated layout.
		initializeFieldValues();
	}
	
	public void onClickBack(View v) {
		// Leaves without saving, and the animation call after finish sets the exit slide.
		finish();
		overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
	}
	
	public void onClickSave(View v) {
		dialog.setMessage("Saving comments...");
		dialog.show();
		
		EditText editTextComments = (EditText) findViewById(R.id.editTextComments);		
		// Numeric ids become path strings by string concatenation, so an id of 42 is sent as "42".
		updateTaskComments((Global.getInstance().currentProject.id + ""), (Global.getInstance().currentTask.id + ""), editTextComments.getText().toString());
	}
	
	public void OnClickCancel(View v) {
		finish();
		overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
	}
	
	public void initializeFieldValues() {
		TextView lblProjectName = (TextView) findViewById(R.id.lblProjectName);
		TextView lblProjectAddress = (TextView) findViewById(R.id.lblProjectAddress);
		lblProjectName.setText(Global.getInstance().currentProject.name);
		lblProjectAddress.setText(Global.getInstance().currentProject.address);
		
		EditText editTextComments = (EditText) findViewById(R.id.editTextComments);
		editTextComments.setText(Global.getInstance().currentTask.vendor_comments);
	}	
	
	public void updateTaskComments (String strProjectID, String strTaskID, final String strComments) {
		TaskClient.getInstance().updateTaskComments(UserPreferences.getInstance().getUser_token(), strProjectID, strTaskID, strComments, new retrofit.Callback<Object>() {
			@Override
			public void success(Object o, Response response) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}

				Map<String, Object> mapObj = (Map<String, Object>) o;
				if (mapObj.size() == 0) {
					new CreateToast(getBaseContext(), "Server Error\nContact customer support for more information.");

					Crashlytics.log(Log.ERROR, TAG, o.toString());
				} else {
					// "success" is read through its text and parsed as a double because the JSON
					// number can arrive as, say, 0.0. Truncating that gives 0, which here marks
					// success, while 1.0 becomes 1 and shows the error toast.
					Integer flag = (int) Double.parseDouble(mapObj.get("success").toString());
					if (flag == 0) {
						Crashlytics.log(Log.INFO, TAG, "Task Status Update Success");
						Crashlytics.log(Log.INFO, TAG, o.toString());

						// The push the server sends for this change is skipped once.
						Global.getInstance().taskIDUpdatedByVendor = Integer.valueOf(strTaskID);
						// save comments in memory
						Global.getInstance().currentTask.vendor_comments = strComments;
						
						finish();
						overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
					} else {
						new CreateToast(VendorCommentsActivity.this, "Server Error\nContact customer support for more information.");
					}
				}
			}
			
			@Override
			public void failure(RetrofitError error) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}

				error.printStackTrace();

				Crashlytics.log(Log.ERROR, TAG, error.toString());
				
				new CreateToast(VendorCommentsActivity.this, "You are currently offline.\nYou must be connected to wifi or your cellular network to perform actions.");
			}
		});
	}	
}
