/*
 * Opens the map screen for task 1005 of project 102 and checks the page loaded into the WebView.
 * The route's destination must be the project's coordinates and its origin the device's last known
 * network location.
 */
package com.quanenix.vmm.views;

import static com.quanenix.vmm.views.ImageViewActivityTest.openTask;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;
import android.webkit.WebView;

import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MapViewActivityTest extends AppTestBase {
    @Test
    public void showsTheRouteToTheProject() {
        logIn();
        openTask(102, 1005);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Set before the activity starts because it reads the location during setup. 39.80 shows
        // up in the page as 39.8, the default printing of the double.
        setLastKnownLocation(LocationManager.NETWORK_PROVIDER, 39.80, -89.65);

        MapViewActivity activity = Robolectric.setupActivity(MapViewActivity.class);
        String page = shadowOf((WebView) activity.findViewById(R.id.wvMapView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("var destination=new google.maps.LatLng(39.7702, -89.718);"));
        assertTrue(page, page.contains("route({origin:new google.maps.LatLng(39.8, -89.65),destination:destination"));

        // Back only finishes the screen.
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
