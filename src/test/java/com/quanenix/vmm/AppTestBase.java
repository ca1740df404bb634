/*
 * Base for the Robolectric tests. Before each test it starts an ApiServer on the port given by the
 * vmm.port system property and puts Global and UserPreferences back to fixed values; after each
 * test it stops the server. The static helpers let tests drive the asynchronous app: waitFor spins
 * the main looper until a condition holds or ten seconds pass, answer wraps a client call and
 * waits for its callback, and logIn builds on answer. setLastKnownLocation and toastText reach
 * Robolectric's shadows for location and toasts.
 */
package com.quanenix.vmm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.quanenix.vmm.data.UserPreferences;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.webservice.UserClient;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubserver.ApiServer;

/**
 * Runs each test against a fresh server stand-in on the loopback port that the pom reserves and
 * points the app at (ServiceUrls), and clears the app's process-wide state between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The credentials logIn sends.
     */
    public static final String EMAIL = "vendor@example.com";
    public static final String PASSWORD = "vendor123";

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        // Integer.parseInt throws NumberFormatException when vmm.port is not set, so the tests
        // only run with that property given.
        server = ApiServer.start(Integer.parseInt(System.getProperty("vmm.port")));
        // Global and UserPreferences are singletons that outlive a test, so each field a test may
        // change is put back here; a field left out would carry over into the next test.
        Global global = Global.getInstance();
        global.isLocked = false;
        global.currentProject = null;
        global.currentTask = null;
        global.projectList = null;
        global.taskMap.clear();
        global.currentTimeSegmentList = null;
        global.currentMediaList = null;
        global.currentTimeSegment = null;
        global.taskIDUpdatedByVendor = -1;
        UserPreferences preferences = UserPreferences.getInstance();
        preferences.setUser_token("");
        preferences.setUser_email("");
        preferences.setPasscode("");
        // Passcode period and sort and alert settings get fixed values so every screen starts the
        // same way in every test.
        preferences.setPasscode_duration(10);
        preferences.setSort_by(0);
        preferences.setOrder_by(1);
        preferences.setReceive_alerts(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper, where Retrofit posts its answers, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Ten-second deadline, checked before each pass, so a condition that never holds fails
        // with "timed out" rather than hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs what is queued on the main looper, then sleeps 10 ms so background threads such
            // as HTTP calls can move on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Gives the device a last known location from the provider. */
    public static void setLastKnownLocation(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow returns this location only for the given provider, so setting the network
        // provider makes MapViewActivity skip the GPS lookup.
        shadowOf(locationManager).setLastKnownLocation(provider, location);
    }

    /** The text of the latest toast; the app's CreateToast shows it in a TextView of its own. */
    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Null when no toast has been shown; the cast requires the toast's view to be a TextView.
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    /** Makes a client call and waits for its answer (the parsed body, or the RetrofitError). */
    public static Object answer(Consumer<Callback<Object>> call) {
        // Holds the callback's result; it stays null until an answer arrives, which is what
        // waitFor checks.
        final AtomicReference<Object> answer = new AtomicReference<>();
        call.accept(new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                answer.set(o);
            }

            @Override
            public void failure(RetrofitError error) {
                // Failures are returned rather than thrown, so callers have to check the type of
                // what they get back.
                answer.set(error);
            }
        });
        // A success with a null body never ends this wait and fails on the timeout.
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /** Logs in through the app's UserClient and stores the token and email as MainActivity does. */
    public static String logIn() {
        // The reply is cast to a Map and its token entry read; a reply without a token throws a
        // NullPointerException here.
        Map<?, ?> answer = (Map<?, ?>) answer(callback -> UserClient.getInstance().getUserToken(EMAIL, PASSWORD, callback));
        String token = answer.get("token").toString();
        UserPreferences.getInstance().setUser_token(token);
        UserPreferences.getInstance().setUser_email(EMAIL);
        return token;
    }
}
