/*
 * Exercises the passcode keypad. First-time setup needs the same four digits twice. A stored
 * passcode skips the screen when the app is not locked. When Global is locked, only the stored
 * code unlocks it. type presses keys and reads the instruction label, and runTimers advances the
 * paused main looper so the activity's delayed actions fire.
 */
package com.quanenix.vmm.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.R;
import com.quanenix.vmm.data.UserPreferences;
import com.quanenix.vmm.global.Global;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PassCodeActivityTest extends AppTestBase {
    private static final int[] KEYS = {R.id.btnNum0, R.id.btnNum1, R.id.btnNum2, R.id.btnNum3, R.id.btnNum4,
            R.id.btnNum5, R.id.btnNum6, R.id.btnNum7, R.id.btnNum8, R.id.btnNum9};

    /** Taps the keypad and returns the instruction shown afterwards. */
    public static String type(PassCodeActivity activity, String digits) {
        // c - '0' maps a digit character to its KEYS index, for example '5' to 5 and then
        // R.id.btnNum5; any non-digit would index out of range.
        for (char c : digits.toCharArray()) activity.findViewById(KEYS[c - '0']).performClick();
        return ((TextView) activity.findViewById(R.id.lblInstruction)).getText().toString();
    }

    /** Runs the activity's 200 ms CountDownTimers. */
    private static void runTimers() {
        // Advancing the main looper's clock by 200 ms runs whatever the activity posted for that
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void setPasscodeTwiceSavesAndOpensProjectList() {
        logIn();
        PassCodeActivity activity = Robolectric.setupActivity(PassCodeActivity.class);
        assertEquals("Reconfirm passcode.", type(activity, "1234"));
        // A mismatched confirmation sends the screen back to setting a code and saves nothing.
        assertEquals("Set Passcode Now.", type(activity, "1235"));
        assertEquals("", UserPreferences.getInstance().getPasscode());
        assertEquals("Reconfirm passcode.", type(activity, "5678"));
        assertEquals("Passcode Set.", type(activity, "5678"));
        assertEquals("5678", UserPreferences.getInstance().getPasscode());
        // Saving happens at once, but finishing and opening the project list wait for the timer.
        assertFalse(activity.isFinishing());
        runTimers();
        assertTrue(activity.isFinishing());
        assertEquals(ProjectListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedPasscodeGoesStraightToProjectList() {
        UserPreferences.getInstance().setPasscode("1234");
        PassCodeActivity activity = Robolectric.setupActivity(PassCodeActivity.class);
        assertTrue(activity.isFinishing());
        assertEquals(ProjectListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lockedUnlocksOnlyWithStoredPasscode() {
        UserPreferences.getInstance().setPasscode("1234");
        // Set before setup so the screen asks for the stored code instead of skipping to the
        // project list.
        Global.getInstance().isLocked = true;
        PassCodeActivity activity = Robolectric.setupActivity(PassCodeActivity.class);
        assertEquals("Enter passcode Now", ((TextView) activity.findViewById(R.id.lblInstruction)).getText().toString());
        assertEquals("Passcode is incorrect.", type(activity, "4321"));
        runTimers();
        // A wrong code leaves the app locked and the screen open even after the timer runs.
        assertTrue(Global.getInstance().isLocked);
        assertFalse(activity.isFinishing());
        assertEquals("Passcode is correct.", type(activity, "1234"));
        assertFalse(Global.getInstance().isLocked);
        runTimers();
        assertTrue(activity.isFinishing());
        // Unlocking finishes the screen without starting another activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
