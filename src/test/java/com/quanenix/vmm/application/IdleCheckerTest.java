package com.quanenix.vmm.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
    private static boolean checkersRunning() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof IdleChecker);
    }

    /** Cuts short the checker threads' 5 s sleep until the condition holds. */
    private static void passUntil(BooleanSupplier condition) {
        waitFor(() -> {
            Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof IdleChecker).forEach(Thread::interrupt);
            return condition.getAsBoolean();
        });
    }

    @Test
    public void interactionResetsIdleTimeAndIdlePastPeriodLocks() {
        logIn();
        UserPreferences.getInstance().setPasscode("1234");
        ProjectListActivity screen = Robolectric.setupActivity(ProjectListActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Each test's GlobalState.onCreate starts a checker, and all share IdleChecker's static state:
        // stop them all, then start one with a 2 s period as GlobalState.startThread does.
        GlobalState.getInstance().stopThread();
        passUntil(() -> !checkersRunning());
        GlobalState.idleChecker = new IdleChecker(GlobalState.getInstance(), 2000);
        GlobalState.idleChecker.start();
        try {
            long end = System.currentTimeMillis() + 3000;
            passUntil(() -> {
                screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                return Global.getInstance().isLocked || System.currentTimeMillis() > end;
            });
            assertFalse(Global.getInstance().isLocked);

            Application app = RuntimeEnvironment.getApplication();
            passUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(PassCodeActivity.class.getName(), intent.getComponent().getClassName());
            PassCodeActivity lock = Robolectric.buildActivity(PassCodeActivity.class, intent).setup().get();
            assertEquals("Enter passcode Now", ((TextView) lock.findViewById(R.id.lblInstruction)).getText().toString());
        } finally {
            GlobalState.getInstance().resetPeriod();
        }
    }
}
