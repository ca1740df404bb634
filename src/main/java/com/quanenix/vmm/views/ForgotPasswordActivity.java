/*
 * Screen that takes an email address, checks it, and asks the server to send a password-reset
 * email. onClickSend validates the field locally and returns early with a toast on bad input.
 * Otherwise it shows a progress dialog and calls UserClient. Both callbacks dismiss the dialog,
 * show a toast and close the screen with the reverse slide animation, as onClickCancel does.
 */
package com.quanenix.vmm.views;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quanenix.vmm.R;
import com.quanenix.vmm.data.CreateToast;
import com.quanenix.vmm.webservice.UserClient;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
* ForgotPasswordActivity class to handle Forgot password.
*/
public class ForgotPasswordActivity extends AppCompatActivity {
   /**
    * Created in onCreate; shown while the request runs and dismissed in both callbacks.
    */
   private ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       dialog = new ProgressDialog(this);
       dialog.setCanceledOnTouchOutside(false);

        setContentView(R.layout.activity_forgotpassword);
        overridePendingTransition(R.anim.inrighttoleft, R.anim.outrighttoleft);
    }

    public void onClickCancel(View v) {
        finish();
        overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
    }

    public void onClickSend(View v) {
        EditText txtEmailAddress = (EditText) findViewById(R.id.txtEmail);

        final String email = txtEmailAddress.getText().toString();
        if (!(email.length() > 0) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            new CreateToast(this,
                    "Please enter valid email address.", Toast.LENGTH_SHORT);
            return;
        }
        dialog.setMessage("Sending Email...");
        dialog.show();

        UserClient.getInstance().sendForgotPasswordEmail(email, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                if (dialog.isShowing())
                    dialog.dismiss();

                new CreateToast(ForgotPasswordActivity.this,
                        "Email Sent! Please check your email account to reset password.",
                        Toast.LENGTH_SHORT);

                // Called on the outer activity because inside the callback plain this is the
                // anonymous Callback.
                ForgotPasswordActivity.this.finish();
                overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);

            }

            @Override
            public void failure(RetrofitError error) {
                if (dialog.isShowing())
                    dialog.dismiss();

                new CreateToast(ForgotPasswordActivity.this,
                        "Email Sent! Please check your email account to reset password.",
                        Toast.LENGTH_SHORT);

                ForgotPasswordActivity.this.finish();
                overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
            }
        });
    }


}
