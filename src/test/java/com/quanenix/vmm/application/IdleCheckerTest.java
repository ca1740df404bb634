package com.quanenix.vmm.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.R;
import com.quanenix.vmm.data.UserPreferences;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.views.PassCodeActivity;
import com.quanenix.vmm.views.ProjectListActivity;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class IdleCheckerTest extends AppTestBase {
    /**
     * Cuts short the 5 s sleep of every checker thread (each test's GlobalState.onCreate starts one,
     * and they share IdleChecker's static state) until the condition holds.
     */
    private static void passUntil(BooleanSupplier condition) {
        waitFor(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof IdleChecker) thread.interrupt();
            }
            return condition.getAsBoolean();
        });
    }

    /** Touches the screen while the checkers run, for the given time. */
    private static void interact(ProjectListActivity screen, long millis) {
        long end = System.currentTimeMillis() + millis;
        passUntil(() -> {
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            return Global.getInstance().isLocked || System.currentTimeMillis() > end;
        });
    }

    @Test
    public void interactionResetsIdleTimeAndIdlePastPeriodLocks() {
        logIn();
        UserPreferences.getInstance().setPasscode("1234");
        ProjectListActivity screen = Robolectric.setupActivity(ProjectListActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        try {
            // Idle times measured before this point are dropped while the period is still 10 min.
            interact(screen, 300);
            IdleChecker.setPeriod(2000);
            interact(screen, 2500);
            assertFalse(Global.getInstance().isLocked);

            passUntil(() -> Global.getInstance().isLocked);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(PassCodeActivity.class.getName(), intent.getComponent().getClassName());
            PassCodeActivity lock = Robolectric.buildActivity(PassCodeActivity.class, intent).setup().get();
            assertEquals("Enter passcode Now", ((TextView) lock.findViewById(R.id.lblInstruction)).getText().toString());
        } finally {
            GlobalState.getInstance().resetPeriod();
        }
    }
}
