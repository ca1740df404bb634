/*
 * Login screen. If a user token is already stored, it goes straight to PassCodeActivity; otherwise
 * it exchanges the typed username and password for a token through UserClient. On success it saves
 * the token and email in UserPreferences, sends the token as a OneSignal "channel" tag, resets the
 * passcode period, and finishes before starting PassCodeActivity. The login button is disabled
 * while a request runs, and the CompletionHandler re-enables it on every response path.
 */
package com.quanenix.vmm.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.onesignal.OneSignal;
import com.quanenix.vmm.R;
import com.quanenix.vmm.application.GlobalState;
import com.quanenix.vmm.callback.CompletionHandler;
import com.quanenix.vmm.data.CreateToast;
import com.quanenix.vmm.data.UserPreferences;
import com.quanenix.vmm.webservice.UserClient;

import java.util.Map;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends AppCompatActivity {

    private EditText txtUsername, txtPassword;
    private Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        txtUsername = (EditText)this.findViewById(R.id.txtUsername);
        txtPassword = (EditText)this.findViewById(R.id.txtPassword);
        btnLogin = (Button)this.findViewById(R.id.btnLogin);
        // When a token is stored, this finishes the activity during onCreate, so the form is never
        // used.
        checkUserTokenExistence();
        overridePendingTransition(R.anim.inrighttoleft, R.anim.outrighttoleft);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void onClickLogin(View v)
    {
        final String strUsername = txtUsername.getText().toString();
        final String strPassword = txtPassword.getText().toString();

        // An empty field shows a toast and sends no request. Input that is only whitespace counts
        // as filled.
        if (strUsername.isEmpty()) new CreateToast(getBaseContext(), "Please enter Username.");
        else if (strPassword.isEmpty()) new CreateToast(getBaseContext(), "Please enter Password.");
        else {
            btnLogin.setText("Please Wait...");
            btnLogin.setEnabled(false);
            // The handler restores the button text and enabled state after any response.
            getUserTokenWithUsernameAndPassword(strUsername, strPassword, new CompletionHandler() {
                @Override
                public void onCompletion() {
                    btnLogin.setText("LOGIN");
                    btnLogin.setEnabled(true);
                }
            });
        }
    }

    public void onClickForgotPassword(View v)
    {
        Intent forgotIntent = new Intent(v.getContext(), ForgotPasswordActivity.class);
        startActivity(forgotIntent);
    }

    public void getUserTokenWithUsernameAndPassword(String strUsername, String strPasword, final CompletionHandler completionHandler)
    {
        UserClient.getInstance().getUserToken(strUsername, strPasword, new retrofit.Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                Map<String, Object> mapObj = (Map<String, Object>)o;
                String userToken = "";
                try {
                    // A response with no "token" entry throws here. The exception is caught and
                    // the empty string is kept, which takes the failure branch below.
                    userToken = mapObj.get("token").toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Only whether a token arrived is logged, never its value.
                Log.d("user token : ", userToken.isEmpty() ? "none" : "received");
                if (userToken.isEmpty())
                {
                    if (completionHandler != null) completionHandler.onCompletion();
                    new CreateToast(getBaseContext(), "Authentication Failed. No such username or password.");
                }
                else {
                    JSONObject tags = new JSONObject();
                    try {
                        // The token is used as the OneSignal "channel" tag for this device.
                        tags.put("channel", userToken);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    OneSignal.sendTags(tags);
                    UserPreferences.getInstance().setUser_token(userToken);
                    // The email is read from the field when the response arrives, not from the
                    // strUsername argument.
                    UserPreferences.getInstance().setUser_email(txtUsername.getText().toString());
                    GlobalState.getInstance().resetPeriod();
                    // Finishing before starting PassCodeActivity takes the login screen off the
                    // back stack.
                    finish();
                    Intent intent = new Intent(MainActivity.this, PassCodeActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
                    // The handler still runs after finish and resets the button on the finishing
                    // activity.
                    if (completionHandler != null) completionHandler.onCompletion();
                }

            }

            @Override
            public void failure(RetrofitError error) {
                // Every Retrofit failure is shown as being offline, and then the button is
                // restored.
                new CreateToast(getBaseContext(), "You are currently offline.\nYou must be connected to wifi or your cellular network to perform actions.");
                if (completionHandler != null) completionHandler.onCompletion();
            }
        });
    }

    public void checkUserTokenExistence()
    {
        String strUserToken = UserPreferences.getInstance().getUser_token();
        // Requires getUser_token to return a non-null string. An empty string means no user is
        // logged in.
        if (!strUserToken.isEmpty())
        {
            GlobalState.getInstance().resetPeriod();
            // Follows the same steps as a successful login, except the token and email are not
            // saved again.
            finish();
            JSONObject tags = new JSONObject();
            try {
                tags.put("channel", strUserToken);
            } catch(Exception e) {
                e.printStackTrace();
            }
            OneSignal.sendTags(tags);
            Intent intent = new Intent(MainActivity.this, PassCodeActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
        }
    }
}
