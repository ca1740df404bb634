/*
 * Checks the login screen. Valid credentials store the email and token and hand off to
 * PassCodeActivity. A wrong password shows the server's failure toast. Empty fields are caught
 * before any request. A token already stored skips the form.
 */
package com.quanenix.vmm.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.R;
import com.quanenix.vmm.data.UserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {
    @Test
    public void loginStoresTokenAndOpensPassCode() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.txtUsername)).setText(EMAIL);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(PASSWORD);
        activity.findViewById(R.id.btnLogin).performClick();
        // Login replies asynchronously; the activity finishes only after it has started the
        // passcode screen.
        waitFor(activity::isFinishing);
        assertEquals(PassCodeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(EMAIL, UserPreferences.getInstance().getUser_email());
        assertEquals(false, UserPreferences.getInstance().getUser_token().isEmpty());
    }

    @Test
    public void wrongPasswordToasts() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.txtUsername)).setText(EMAIL);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText("nope");
        activity.findViewById(R.id.btnLogin).performClick();
        // The failure toast appears only after the server answers, so the test waits for it rather
        // than reading it at once.
        waitFor(() -> toastText() != null);
        assertEquals("Authentication Failed. No such username or password.", toastText());
    }

    @Test
    public void emptyFieldToastsAndSendsNothing() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Username is checked before password, so with both empty the username toast comes first.
        activity.findViewById(R.id.btnLogin).performClick();
        assertEquals("Please enter Username.", toastText());
        ((EditText) activity.findViewById(R.id.txtUsername)).setText(EMAIL);
        activity.findViewById(R.id.btnLogin).performClick();
        assertEquals("Please enter Password.", toastText());
        // The button stays enabled and no activity was started, showing that validation returned
        // before sending anything.
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedTokenSkipsForm() {
        logIn();
        // With a stored token, setup alone finishes the activity and starts PassCodeActivity, with
        // no input.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PassCodeActivity.class.getName(), next.getComponent().getClassName());
    }
}
