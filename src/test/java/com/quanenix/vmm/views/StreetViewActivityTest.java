/*
 * Opens task 1008 of project 103, starts StreetViewActivity and reads the HTML it loads into its
 * WebView to check that the panorama sits at the project's coordinates. It then changes the shared
 * project's address to one the geocoder cannot resolve and checks that the screen closes with a
 * message.
 */
package com.quanenix.vmm.views;

import static com.quanenix.vmm.views.ImageViewActivityTest.openTask;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.R;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.models.VMMProject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class StreetViewActivityTest extends AppTestBase {
    @Test
    public void geocodesTheAddressAndShowsThePanorama() {
        logIn();
        openTask(103, 1008);
        VMMProject project = Global.getInstance().currentProject;
        StreetViewActivity activity = Robolectric.setupActivity(StreetViewActivity.class);
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.wvStreetView));
        // The wait also ends if the screen finishes. The expected position is read from the
        // project's unitLat and unitLng as they stand after loading.
        waitFor(() -> web.getLastLoadDataWithBaseURL() != null || activity.isFinishing());
        String page = web.getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("new google.maps.StreetViewPanorama(document.getElementById('p'),{position:new google.maps.LatLng("
                + project.unitLat + ", " + project.unitLng + ")})"));
        assertTrue(page, page.contains("<div id='p' style='height:100%;width:100%;'>"));

        // an address the geocoder does not know closes the screen with a message
        project.address = "1 Nowhere Rd, Atlantis";
        StreetViewActivity unknown = Robolectric.setupActivity(StreetViewActivity.class);
        waitFor(unknown::isFinishing);
        assertTrue(toastText(), toastText().startsWith("There's an error while retrieving location information."));
    }
}
