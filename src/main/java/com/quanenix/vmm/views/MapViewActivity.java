/*
 * Builds an HTML page around a Google Maps script and loads it into a WebView to show the current
 * project's place. onCreate opens a progress dialog, reads the device's last known location and
 * passes it, with Global's current project coordinates, to showDirections. showDirections writes
 * either a route request or a plain marker into the page's script, and its WebViewClient closes
 * the dialog once the page has loaded. onUserInteraction reports every touch to GlobalState.
 */
package com.quanenix.vmm.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanenix.vmm.R;
import com.quanenix.vmm.application.GlobalState;
import com.quanenix.vmm.global.Global;

/**
 * Shows the way to the current project's unitLat/unitLng on a map in a WebView: the driving route
 * from the device's last known location, or only the project's place when no location is known.
 */
public class MapViewActivity extends AppCompatActivity {

    /**
     * Opened in onCreate and closed only by the WebViewClient set in showDirections.
     */
    private ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapview);

        dialog = new ProgressDialog(MapViewActivity.this);
        // A touch outside does not close it, so it stays up until the page has loaded.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage("Loading directions...");
        dialog.show();

        // currentProject is dereferenced with no null check, so it has to be set before this
        // screen opens; a null origin makes showDirections draw only a marker.
        showDirections(getLastKnownLocation(), Global.getInstance().currentProject.unitLat, Global.getInstance().currentProject.unitLng);

        // Slides in from the right; onClickBack plays the mirror pair of animations when leaving.
        overridePendingTransition(R.anim.inrighttoleft, R.anim.outrighttoleft);
    }

    public void onClickBack(View v) {
        finish();
        overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Reports each touch to GlobalState, so using this screen counts as activity for the idle
        // lock.
        GlobalState.getInstance().touch();
        Log.d("Passcode", "User interaction to " + toString());
    }

    /**
     * The network fix is preferred over the GPS one; null when neither is known or the location
     * permission is missing.
     */
    public Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            // getLastKnownLocation returns only a stored reading and starts no new lookup, so the
            // result can be old or absent.
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            // A SecurityException leaves location null, so the map falls back to the marker.
            e.printStackTrace();
        }
        return location;
    }

    public void showDirections(Location origin, double latitude, double longitude) {
        // With an origin the page asks the Maps directions service for the route and draws it;
        // without one, or when no route is found, it marks the destination.
        String strMarker = "new google.maps.Marker({position:destination,map:map});";
        // Default when there is no origin: the page only marks the destination.
        String strRoute = strMarker;
        if (origin != null) {
            // The origin's doubles are concatenated into the script, so 51.5 and -0.12 give
            // LatLng(51.5, -0.12); the marker string is also inlined into the callback's failure
            // branch.
            strRoute = "var renderer=new google.maps.DirectionsRenderer({map:map});" +
                    "new google.maps.DirectionsService().route({origin:new google.maps.LatLng(" + origin.getLatitude() + ", " + origin.getLongitude() + ")," +
                    "destination:destination,travelMode:google.maps.TravelMode.DRIVING}," +
                    "function(result,status){if(status==google.maps.DirectionsStatus.OK){renderer.setDirections(result);}else{" + strMarker + "}});";
        }
        // destination and map are declared before strRoute is inserted, because both the marker
        // and the route script refer to those two variables.
        String htmlString = "<html><head><meta name='viewport' content='width=320,user-scalable=no'/>" +
                "<script src='http://maps.google.com/maps/api/js?sensor=false' type='text/javascript'></script>" +
                "<script type='text/javascript'>function initialize(){" +
                "var destination=new google.maps.LatLng(" + latitude + ", " + longitude + ");" +
                "var map=new google.maps.Map(document.getElementById('m'),{zoom:15,center:destination});" +
                strRoute +
                "}</script></head>" +
                "<body onload=\"initialize();\" style='padding:0px;margin:0px;'>" +
                "<div id='m' style='height:100%;width:100%;'></div>" +
                "</body>" +
                "</html>";

        WebView wvMapView = (WebView) findViewById(R.id.wvMapView);
        // Set before loading so onPageFinished can close the dialog; it fires when the page has
        // loaded, which does not wait for the route request the script sends.
        wvMapView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        WebSettings webSettings = wvMapView.getSettings();
        // The map and the route are drawn by the page's script.
        webSettings.setJavaScriptEnabled(true);

        // With no base URL the string itself is the page; the script tag fetches the Maps library,
        // so the map needs network access.
        wvMapView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
    }
}
