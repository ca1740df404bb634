/*
 * Tests the idle lock run by IdleChecker threads. The checker sleeps between checks, so the
 * helpers interrupt it to force a check and then wait for its log line and its return to a timed
 * wait, which makes each check a known step. The first test swaps in a 2 s checker, keeps touching
 * a screen for 3 s without a lock, then stops touching until it locks, unlocks through
 * PassCodeActivity and checks that the next check does not lock again. The others cover onResume
 * and a restart after the background.
 */
package com.quanenix.vmm.application;

import static com.quanenix.vmm.views.PassCodeActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.R;
import com.quanenix.vmm.data.UserPreferences;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.views.PassCodeActivity;
import com.quanenix.vmm.views.ProjectListActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class IdleCheckerTest extends AppTestBase {
    private static boolean checkersRunning() {
        // Scans every live thread, so checkers left over from earlier tests count too.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof IdleChecker);
    }

    /** Cuts short the checker threads' 5 s sleep until the condition holds. */
    private static void passUntil(BooleanSupplier condition) {
        waitFor(() -> {
            // Interrupts on every pass because a checker may go back to sleep between passes.
            Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof IdleChecker).forEach(Thread::interrupt);
            return condition.getAsBoolean();
        });
    }

    /** Wakes the checker for one check of the idle time and waits until it sleeps again. */
    private static void check(IdleChecker checker) {
        // The log lines are counted first: a new one shows that a check ran after the interrupt,
        // and TIMED_WAITING shows the checker is asleep again, so no check is half done when the
        // test acts.
        int checks = ShadowLog.getLogsForTag("IdleChecker in thread").size();
        checker.interrupt();
        waitFor(() -> ShadowLog.getLogsForTag("IdleChecker in thread").size() > checks && checker.getState() == Thread.State.TIMED_WAITING);
    }

    @Test
    public void interactionResetsIdleTimeAndIdlePastPeriodLocks() {
        logIn();
        UserPreferences.getInstance().setPasscode("1234");
        ProjectListActivity screen = Robolectric.setupActivity(ProjectListActivity.class);
        // Waits until the project list's loading dialog has closed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Each test's GlobalState.onCreate starts a checker, and all share IdleChecker's static state:
        // stop them all, then start one with a 2 s period as GlobalState.startThread does.
        GlobalState.getInstance().stopThread();
        // Stopping is not enough on its own: this waits until no IdleChecker thread is left, so
        // only the one started below acts on the shared state.
        passUntil(() -> !checkersRunning());
        // Assigned to GlobalState.idleChecker, where the rest of the app finds the running
        // checker.
        IdleChecker checker = GlobalState.idleChecker = new IdleChecker(GlobalState.getInstance(), 2000);
        checker.start();
        try {
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                // A touch before every check, far more often than every 2 s, keeps the idle time
                // under the period for the whole 3 s, which is longer than one period.
                screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                check(checker);
            }
            assertFalse(Global.getInstance().isLocked);

            // With no more touches, checks repeat until the idle time passes 2 s and the checker
            // sets isLocked.
            waitFor(() -> {
                check(checker);
                return Global.getInstance().isLocked;
            });
            Application app = RuntimeEnvironment.getApplication();
            // Locking started PassCodeActivity; its intent is built into a real activity so the
            // passcode can be typed.
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(PassCodeActivity.class.getName(), intent.getComponent().getClassName());
            PassCodeActivity lock = Robolectric.buildActivity(PassCodeActivity.class, intent).setup().get();
            assertEquals("Enter passcode Now", ((TextView) lock.findViewById(R.id.lblInstruction)).getText().toString());

            // the unlock holds: the next check acts on the idle time as it is after the unlock
            type(lock, "1234");
            // Moves the main looper on 200 ms so the delayed work after the last digit, such as
            // finishing the screen, runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertTrue(lock.isFinishing());
            check(checker);
            assertFalse(Global.getInstance().isLocked);
            // No further start of the lock screen.
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            // In finally so it runs even when an assertion fails.
            GlobalState.getInstance().resetPeriod();
        }
    }

    @Test
    public void resumeNeitherWaitsForTheCheckNorFailsOnceTheCheckerStops() {
        IdleChecker checker = GlobalState.idleChecker;
        // Waits until the checker is asleep, so onResume meets it mid-sleep and has to return
        // within 1 s rather than wait out the 5 s sleep.
        waitFor(() -> checker.getState() == Thread.State.TIMED_WAITING);
        long start = System.currentTimeMillis();
        IdleChecker.onResume();
        assertTrue(System.currentTimeMillis() - start < 1000);

        // After the checker stops, onResume must neither throw nor lock.
        GlobalState.getInstance().stopThread();
        IdleChecker.onResume();
        assertFalse(Global.getInstance().isLocked);
    }

    @Test
    public void checkerRunsAgainWhenAScreenResumesAfterTheBackground() {
        logIn();
        ActivityController<ProjectListActivity> screen = Robolectric.buildActivity(ProjectListActivity.class).setup().pause();
        // what BaseActivity.onPause does when another app comes to the front
        GlobalState.getInstance().closeApp();
        passUntil(() -> !checkersRunning());
        // Resuming a screen has to start a new checker thread.
        screen.resume();
        assertTrue(GlobalState.idleChecker.isAlive());
    }
}
