/*
 * Shows one time segment: the current project's name and address, the segment's start and
 * completion date, time and location from Global's current time segment, and its length in hours
 * and minutes. Two summary strings, the segment count and the total time, arrive as intent extras
 * on first launch. After the activity is recreated they are restored from saved state, which
 * onSaveInstanceState writes from the labels' current text. Tapping a location button shows its
 * full text in a toast.
 */
package com.quanenix.vmm.views;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quanenix.vmm.R;
import com.quanenix.vmm.data.CreateToast;
import com.quanenix.vmm.data.Utilities;
import com.quanenix.vmm.global.Global;

public class TimeSegmentDetailActivity extends BaseActivity {

    /**
     * These keys are used both for the intent extras and for the saved instance state.
     */
    public static final String EXTRA_TOTALSEGMENTTIME = "EXTRA_TOTALSEGMENTTIME";
    public static final String EXTRA_TOTALSEGMENTNUM = "EXTRA_TOTALSEGMENTNUM";
    public static final String TAG = TimeSegmentDetailActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timesegmentdetail);

        TextView lblTimeSegments = (TextView)findViewById(R.id.lblTimeSegments);
        TextView lblTotalTime = (TextView)findViewById(R.id.lblTotalTime);

        String strTimeSegmentNum, strTimeSegmentTotalTime;
        // A fresh start reads the intent; with no extras bundle at all both strings are empty,
        // while a bundle missing a key gives null from getString.
        if(savedInstanceState == null){
            Bundle extras = getIntent().getExtras();
            if(extras == null){
                strTimeSegmentTotalTime = "";
                strTimeSegmentNum = "";
            }
            else{
                strTimeSegmentTotalTime = extras.getString(EXTRA_TOTALSEGMENTTIME);
                strTimeSegmentNum = extras.getString(EXTRA_TOTALSEGMENTNUM);
            }
        }
        else{
            // The restored values are the label text saved in onSaveInstanceState, so they match
            // what was shown before the activity was recreated.
            strTimeSegmentTotalTime = (String)savedInstanceState.getSerializable(EXTRA_TOTALSEGMENTTIME);
            strTimeSegmentNum = (String)savedInstanceState.getSerializable(EXTRA_TOTALSEGMENTNUM);
        }

        lblTimeSegments.setText(strTimeSegmentNum);
        lblTotalTime.setText(strTimeSegmentTotalTime);

        // Hides the navigation bar; the system clears this flag on the next touch.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        initializeFieldValues();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // The shown text is saved rather than the original extras; both keys store Strings, so the
        // casts in onCreate hold.
        outState.putSerializable(EXTRA_TOTALSEGMENTTIME, ((TextView)findViewById(R.id.lblTotalTime)).getText().toString());
        outState.putSerializable(EXTRA_TOTALSEGMENTNUM, ((TextView)findViewById(R.id.lblTimeSegments)).getText().toString());
    }

    public void onClickBack(View v){
        finish();
        overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
    }

    public void onLocationClicked(View v){
        // Looks the button up by the tapped view's id and shows its text in a long toast.
        Button btnLocation = (Button)findViewById(v.getId());

        new CreateToast(TimeSegmentDetailActivity.this, btnLocation.getText().toString(), Toast.LENGTH_LONG);
    }

    public void initializeFieldValues(){
        TextView lblProjectName = (TextView)findViewById(R.id.lblProjectName);
        TextView lblProjectAddress = (TextView)findViewById(R.id.lblProjectAddress);

        lblProjectName.setText(Global.getInstance().currentProject.name);
        lblProjectAddress.setText(Global.getInstance().currentProject.address);

        TextView lblTimeSegmentNumber = (TextView)findViewById(R.id.lblTimeSegmentNumber);
        TextView lblStartedDate = (TextView)findViewById(R.id.lblStartedDate);
        TextView lblStartedTime = (TextView)findViewById(R.id.lblStartedTime);
        Button btnStartedLocation = (Button)findViewById(R.id.btnStartedLocation);

        // %d needs currentTimeSegmentNumber to be an integer type, or String.format throws.
        lblTimeSegmentNumber.setText(String.format("Time Segment %d", Global.getInstance().currentTimeSegmentNumber));
        // The started_datetime string is parsed twice, formatted once as a date and once as a
        // clock time; the completion fields below follow the same pattern.
        lblStartedDate.setText(Utilities.FormatDate(Utilities.DateFromString(Global.getInstance().currentTimeSegment.started_datetime), "EEE. MMM.d  yyyy"));
        lblStartedTime.setText(Utilities.FormatDate(Utilities.DateFromString(Global.getInstance().currentTimeSegment.started_datetime), "h:mm a"));

        btnStartedLocation.setText(Global.getInstance().currentTimeSegment.started_location);

        TextView lblCompletedDate = (TextView)findViewById(R.id.lblCompletedDate);
        TextView lblCompletedTime = (TextView)findViewById(R.id.lblCompletedTime);
        Button btnEndLocation = (Button)findViewById(R.id.btnEndLocation);

        lblCompletedDate.setText(Utilities.FormatDate(Utilities.DateFromString(Global.getInstance().currentTimeSegment.completed_datetime), "EEE. MMM.d  yyyy"));
        lblCompletedTime.setText(Utilities.FormatDate(Utilities.DateFromString(Global.getInstance().currentTimeSegment.completed_datetime), "h:mm a"));

        btnEndLocation.setText(Global.getInstance().currentTimeSegment.completed_location);

        TextView lblTotalSegmentTime = (TextView)findViewById(R.id.lblTotalSegmentTime);

        // calculate the time difference
        int segmentTime = Utilities.calculateTimeDifference(Global.getInstance().currentTimeSegment.started_datetime, Global.getInstance().currentTimeSegment.completed_datetime, 2);

        // The difference is split as minutes: 135 gives 2 hours and 15 minutes.
        int segmentTimeInHour = segmentTime/60;
        int segmentTimeInMinutes = segmentTime%60;
        String strSegmentTime = "";

        // Any whole hour uses the "Hours ... minutes" form, so 60 reads "1 Hours 0 minutes"; under
        // an hour, 2 or more reads "N minutes", and 1 or 0 uses the singular "minute".
        if(segmentTimeInHour > 0){
            strSegmentTime = segmentTimeInHour + " Hours " + segmentTimeInMinutes + " minutes";
        }else if(segmentTimeInMinutes > 1){
            strSegmentTime = segmentTimeInMinutes + " minutes";
        }else{
            strSegmentTime = segmentTimeInMinutes + " minute";
        }

        lblTotalSegmentTime.setText(strSegmentTime);
    }
}
