/*
 * Drives the sliding menu of the project list screen, whose list listview_Settings holds one
 * control per row: log out at 0, reset passcode at 1, the passcode bar at 2, sort and order at 3,
 * alerts at 4, calendars at 5 and saving photos at 6. Each action is checked where it is stored:
 * UserPreferences, AuthPreferences, the stub server's user profile, the OneSignal subscription and
 * tags, or the activities the screen starts. inRow scrolls a row into view before reading from it,
 * since the list lays out only its visible rows.
 */
package com.quanenix.vmm.data;

import static com.quanenix.vmm.views.ProjectListActivityTest.open;
import static com.quanenix.vmm.views.ProjectListActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.onesignal.OneSignal;
import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.R;
import com.quanenix.vmm.application.GlobalState;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.models.VMMProject;
import com.quanenix.vmm.views.MainActivity;
import com.quanenix.vmm.views.PassCodeActivity;
import com.quanenix.vmm.views.ProjectListActivity;
import com.quanenix.vmm.webservice.UserClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CustomExpandableListAdapterTest extends AppTestBase {

    /** Scrolls the settings list to the row at position and returns the view of the given id in it. */
    @SuppressWarnings("unchecked")
    private static <T> T inRow(ProjectListActivity activity, int position, int id) {
        ListView settings = activity.findViewById(R.id.listview_Settings);
        settings.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // A ListView keeps views only for laid-out rows, so the child index is the position minus
        // the first visible position.
        return (T) settings.getChildAt(position - settings.getFirstVisiblePosition()).findViewById(id);
    }

    private static void tap(ListView options, int position) {
        // The row's position also serves as its id in the click.
        options.performItemClick(options.getChildAt(position), position, position);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void menuShowsUserAndVersionAndSortChoicesResortTheList() {
        ProjectListActivity activity = open();
        activity.findViewById(R.id.btnMenu).performClick();
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        assertEquals(EMAIL, text(activity.findViewById(R.id.txtUserEmail)));
        // The version shown is the app's build version.
        assertEquals("3.9.5.0", text(activity.findViewById(R.id.txtAppVersion)));

        // The choice saved is the index tapped: sort option 3 and order option 0, read back below.
        tap(inRow(activity, 3, R.id.lvSortOptions), 3);
        tap(inRow(activity, 3, R.id.lvOrderOptions), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, (int) UserPreferences.getInstance().getSort_by());
        assertEquals(0, (int) UserPreferences.getInstance().getOrder_by());
        // With these choices the four projects come back sorted by name in ascending order.
        assertEquals(List.of("Birch Lane Turnover", "Cedar Plaza Roof", "Maple Court 4B Turnover", "Oak Ridge Kitchen"), rows(activity));
    }

    @Test
    public void settingsRowsSaveTheirChoices() throws Exception {
        AuthPreferences auth = AuthPreferences.getInstance();
        auth.setDroid_calendar_sync_checked(false);
        auth.setGoogle_calendar_sync_checked(false);
        Account google = new Account("pat.rivera@gmail.com", "com.google");
        AccountManager accounts = AccountManager.get(GlobalState.getContext());
        shadowOf(accounts).addAccount(google);
        // One Google account with a token for the calendar scope, so the picker lists one item and
        // picking it yields "calendar-token".
        accounts.setAuthToken(google, "Manage your calendars", "calendar-token");
        ProjectListActivity activity = open();
        // Turned off after the screen opens so that one click on the photo row must switch it ON.
        UserPreferences.getInstance().setSave_photo_to_device(false);
        // Waits for the push subscription, so that turning alerts off has a subscription to drop.
        waitFor(OneSignal::getSubscription);

        // alerts off: the server flag and the push subscription
        tap(inRow(activity, 4, R.id.lvAlertsOptions), 1);
        waitFor(() -> toastText() != null);
        assertEquals("Your choice for notification has been saved successfully.", toastText());
        assertFalse(OneSignal.getSubscription());
        AtomicReference<Object> profile = new AtomicReference<>();
        // failure also stores a value, so the wait ends; an error then fails the cast in the
        // assertion below.
        UserClient.getInstance().getUserProfileByToken(UserPreferences.getInstance().getUser_token(), new Callback<Object>() {
            public void success(Object o, Response response) {
                profile.set(((Map<?, ?>) o).get("user"));
            }

            public void failure(RetrofitError error) {
                profile.set(error);
            }
        });
        waitFor(() -> profile.get() != null);
        // Gson reads JSON numbers into Double when the target is Object, hence 0.0 for a flag sent
        // as 0.
        assertEquals(0.0, ((Map<?, ?>) profile.get()).get("push_notification_flag"));

        SeekBar seekBar = inRow(activity, 2, R.id.seekBar);
        seekBar.setProgress(80);
        // Progress 80 maps to 180 minutes, which the label shows as 3 hours.
        assertEquals(180, (int) UserPreferences.getInstance().getPasscode_duration());
        assertEquals("Require passcode after 3 hours", text(inRow(activity, 2, R.id.lbl_description)));
        // in the open menu the bar's thumb is dragged to the left
        activity.toggle();
        // 300 ms of idling lets the menu finish sliding in, so the bar's window position is final
        // before the touch points are computed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        int[] at = new int[2];
        seekBar.getLocationInWindow(at);
        // The press starts at 57% of the bar's width; five moves of 10% and the release at 50% to
        // the left end near 7%, well below the start.
        float y = at[1] + seekBar.getHeight() / 2f, from = at[0] + seekBar.getWidth() * 0.57f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 5; step++)
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, MotionEvent.ACTION_MOVE, from - step * seekBar.getWidth() * 0.1f, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, from - seekBar.getWidth() * 0.5f, y, 0));
        // The menu stays open, so the drag went to the bar and not to the menu's own swipe.
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        assertTrue(seekBar.getProgress() < 30);
        assertTrue(UserPreferences.getInstance().getPasscode_duration() < 30);
        // at its end: no passcode, also when the menu shows the row again
        seekBar.setProgress(140);
        // Progress 140 maps to 540 minutes, the value the row shows as "No passcode".
        assertEquals(540, (int) UserPreferences.getInstance().getPasscode_duration());
        // Rebuilding the menu rebinds the rows from the saved value, which must still read "No
        // passcode".
        activity.refreshMenu();
        assertEquals("No passcode", text(inRow(activity, 2, R.id.lbl_description)));

        Button device = inRow(activity, 5, R.id.btn_droidCalendar);
        t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at the button's corner is enough to switch the device calendar ON;
        // no click follows.
        device.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("ON", text(device));
        assertTrue(auth.getDroid_calendar_sync_checked());
        Button googleSync = inRow(activity, 5, R.id.btn_googleCalendar);
        googleSync.performClick();
        assertEquals("ON", text(googleSync));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("pat.rivera@gmail.com", shadowOf(picker).getItems()[0].toString());
        shadowOf(picker).clickOnItem(0);
        // The token is fetched after the account is picked, so the test waits for it.
        waitFor(() -> "calendar-token".equals(auth.getGoogle_auth_token()));
        assertEquals("pat.rivera@gmail.com", auth.getGoogle_account());
        assertTrue(auth.getGoogle_calendar_sync_checked());

        Button photos = inRow(activity, 6, R.id.btn_savephototodevice);
        photos.performClick();
        assertEquals("ON", text(photos));
        assertTrue(UserPreferences.getInstance().getSave_photo_to_device());

        // reset passcode keeps the login, log out drops it and the push channel
        UserPreferences.getInstance().setPasscode("1234");
        ((Button) inRow(activity, 1, R.id.btnResetPasscode)).performClick();
        assertEquals("", UserPreferences.getInstance().getPasscode());
        assertFalse(UserPreferences.getInstance().getUser_token().isEmpty());
        // the last started comes first
        assertEquals(PassCodeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("EXIT", false));

        // A channel tag is set first so that its removal by log out can be seen.
        OneSignal.sendTags(new JSONObject().put("channel", UserPreferences.getInstance().getUser_token()));
        ((Button) inRow(activity, 0, R.id.btnLogout)).performClick();
        assertEquals("", UserPreferences.getInstance().getUser_token());
        assertFalse(OneSignal.getTags().has("channel"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Intent exit = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectListActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("EXIT", false));
        // that screen closes and loads nothing with the cleared token
        ArrayList<VMMProject> projects = Global.getInstance().projectList;
        // The screen built from the exit intent is already finishing after create.
        assertTrue(Robolectric.buildActivity(ProjectListActivity.class, exit).create().get().isFinishing());
        // The same list object means no reload replaced the projects using the cleared token.
        assertSame(projects, Global.getInstance().projectList);
    }
}
