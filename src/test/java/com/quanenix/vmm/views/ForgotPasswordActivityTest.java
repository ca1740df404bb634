/*
 * Opens the forgot password screen through the intent that the login screen's button starts, then
 * checks that an address without a domain only shows a toast, while a valid address reaches the
 * stub server's passwordResets list and closes the screen with a confirmation toast. Cancel closes
 * the screen at once.
 */
package com.quanenix.vmm.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.R;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ForgotPasswordActivityTest extends AppTestBase {
    /** Opens the screen the way the login screen's Forgot Password button does. */
    private static ForgotPasswordActivity open() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btnForgotPassword).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
    }

    @Test
    public void invalidEmailToastsThenValidEmailIsSent() {
        ForgotPasswordActivity activity = open();
        EditText email = activity.findViewById(R.id.txtEmail);
        email.setText("vendor@");
        activity.findViewById(R.id.btnSend).performClick();
        assertEquals("Please enter valid email address.", toastText());
        // No dialog is shown, so no request went out for the invalid address.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());

        email.setText(EMAIL);
        activity.findViewById(R.id.btnSend).performClick();
        // Sending is asynchronous; the screen finishes only after the server has answered.
        waitFor(activity::isFinishing);
        // The server recorded exactly one reset, for the address entered.
        assertEquals(Collections.singletonList(EMAIL), server.passwordResets);
        assertEquals("Email Sent! Please check your email account to reset password.", toastText());
    }

    @Test
    public void cancelCloses() {
        ForgotPasswordActivity activity = open();
        activity.findViewById(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());
    }
}
