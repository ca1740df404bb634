/*
 * Looks up the current project's address through MapClient, keeps the returned results whose
 * coordinates are not both zero, and, if at least one remains, shows a Google Street View panorama
 * in a WebView at the project's stored unitLat and unitLng. A progress dialog is shown in onCreate
 * and is dismissed either when the page finishes loading or on a failure path. Each failure path
 * also shows a toast or prints a stack trace, then finishes with the left-to-right exit animation.
 * Control runs from onCreate to getLatLngFromAddress, then through its callback to
 * didReceiveLocationInformation and showStreetView.
 */
package com.quanenix.vmm.views;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quanenix.vmm.R;
import com.quanenix.vmm.application.GlobalState;
import com.quanenix.vmm.data.CreateToast;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.webservice.MapClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StreetViewActivity extends AppCompatActivity{

    /**
     * Shown while the lookup and the page load run; each dismissal checks isShowing first, so a
     * second dismiss is skipped.
     */
    private ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streetview);

        dialog = new ProgressDialog(StreetViewActivity.this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage("Loading street view...");
        dialog.show();

        // Starts the asynchronous lookup; the rest of the screen's work happens in its callback,
        // so onCreate returns with only the dialog visible.
        getLatLngFromAddress(Global.getInstance().currentProject.address);

        overridePendingTransition(R.anim.inrighttoleft, R.anim.outrighttoleft);
    }

    public void onClickBack(View v){
        finish();
        overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
    }

    @Override
    public void onUserInteraction(){
        super.onUserInteraction();
        // Reports each touch or key event on this screen to GlobalState.touch() and logs it under
        // the "Passcode" tag.
        GlobalState.getInstance().touch();
        Log.d("Passcode", "User interaction to " + toString());
    }

    public void didReceiveLocationInformation(Map<String, Object> mapObj){
        ArrayList<HashMap<String, Double>> locationArray = new ArrayList<>();

        try{
            // The results list is turned back into JSON text with Gson and parsed with org.json,
            // so the nested geometry.location object can be read by key; a missing key or wrong
            // type throws and lands in the catch below.
            ArrayList<Object> aryResult = (ArrayList<Object>)mapObj.get("results");
            String jsonResult = new Gson().toJson(aryResult);
            JSONArray resultArray = new JSONArray(jsonResult);

            for(int i=0; i< resultArray.length(); i++){
                JSONObject resultObject = resultArray.getJSONObject(i);
                JSONObject jsonGeometry = resultObject.getJSONObject("geometry");
                JSONObject locationInfo = jsonGeometry.getJSONObject("location");
                double latitude = locationInfo.getDouble("lat");
                double longitude = locationInfo.getDouble("lng");
                // A result is dropped only when both coordinates are zero: (0, 12.5) is kept, and
                // (0, 0) is not.
                if(latitude != 0 || longitude != 0){
                    HashMap<String, Double> coordMap = new HashMap<>();
                    coordMap.put("latitude", latitude);
                    coordMap.put("longitude", longitude);
                    locationArray.add(coordMap);
                }
            }

            // With no usable result the address did not resolve, so the screen reports this and
            // closes instead of loading a panorama.
            if(locationArray.size() == 0){ // There's something wrong.
                if (dialog.isShowing()){dialog.dismiss();}
                new CreateToast(StreetViewActivity.this, "Cannot find a location.\nPlease enter a correct address.\n\nExample : 742 Sample Rd. Anytown ST 12345.", Toast.LENGTH_LONG);
                finish();
                overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
                return;
            }

            for(int i=locationArray.size()-1; i>=0; i--){
                double latitude = locationArray.get(i).get("latitude");
                double longitude = locationArray.get(i).get("longitude");
                if(latitude > 0 && latitude < 180 && longitude > 0 && longitude < 180){
                    break;
                }
            }

            // The panorama position comes from the project's stored unit coordinates, not from the
            // lookup results; the lookup only decides whether the screen goes on.
            showStreetView(Global.getInstance().currentProject.unitLat, Global.getInstance().currentProject.unitLng);

        }catch (Exception e){
            if (dialog.isShowing()){dialog.dismiss();}
            e.printStackTrace();
            finish();
            overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
        }
    }

    public void showStreetView(double latitude, double longitude){
        // Cannot find the proper location.
        if(latitude == 0 || longitude == 0){
            if (dialog.isShowing()){dialog.dismiss();}
            new CreateToast(StreetViewActivity.this, "Cannot find a location.\nPlease enter a correct address.\n\nExample : 742 Sample Rd. Anytown ST 12345.", Toast.LENGTH_LONG);
            finish();
            overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
            return;
        }

        // Load Google Map Street View based on the geo coordinates.
        String htmlString = "<html><head><meta name='viewport' content='width=320,user-scalable=no'/>"+
                "<script src='http://maps.google.com/maps/api/js?sensor=false' type='text/javascript'></script></head>"+
                "<body onload=\"new google.maps.StreetViewPanorama(document.getElementById('p'),{position:new google.maps.LatLng("+latitude+", "+longitude+ ")});\""+
                " style='padding:0px;margin:0px;'>"+
                "<div id='p' style='height:100%;width:100%;'></div>"+
                "</body>"+
                "</html>";

        WebView wvStreetView = (WebView)findViewById(R.id.wvStreetView);
        // Dismissing in onPageFinished keeps the dialog up until the HTML has finished loading.
        wvStreetView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                if (dialog.isShowing()){dialog.dismiss();}
            }
        });
        WebSettings webSettings = wvStreetView.getSettings();
        // The panorama is built by page script, so without JavaScript the div would stay empty.
        webSettings.setJavaScriptEnabled(true);

        // With a null base URL the HTML string is loaded directly, and its script tag fetches the
        // Maps API over the network.
        wvStreetView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);

    }
    public void getLatLngFromAddress(String strFullAddress){
        MapClient.getInstance().getLatLongFromAddress(strFullAddress, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                Map<String, Object> mapObj = (Map<String, Object>)o;
                String status = mapObj.get("status").toString();
                // A status other than "OK", compared ignoring case, ends the screen with a retry
                // toast; only an OK response reaches didReceiveLocationInformation.
                if(mapObj.size() == 0 || !"OK".equalsIgnoreCase(status)){
                    if (dialog.isShowing()){dialog.dismiss();}
                    new CreateToast(StreetViewActivity.this, "There's an error while retrieving location information.\nPlease try again.", Toast.LENGTH_LONG);
                    finish();
                    overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
                }
                else{
                    didReceiveLocationInformation(mapObj);
                }
            }
            @Override
            public void failure(RetrofitError error) {
                if (dialog.isShowing()){dialog.dismiss();}
                error.printStackTrace();
                new CreateToast(StreetViewActivity.this, "You are currently offline.\nYou must be connected to wifi or your cellular network to perform actions.");
                finish();
                overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
            }
        });
    }
}
