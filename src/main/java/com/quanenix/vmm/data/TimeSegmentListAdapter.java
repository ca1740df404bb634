/*
 * Lists time segments as numbered rows, each showing the segment's start and completion times.
 * getView inflates a fresh row per position and formats both timestamps through Utilities.
 */
package com.quanenix.vmm.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanenix.vmm.R;
import com.quanenix.vmm.models.VMMTimeSegment;

import java.util.ArrayList;

public class TimeSegmentListAdapter extends BaseAdapter {

    private Context                     mContext;
    private ArrayList<VMMTimeSegment>   timeSegmentList;

    public TimeSegmentListAdapter(Context c, ArrayList<VMMTimeSegment> list) {
        mContext = c;
        timeSegmentList = list;
    }

    public int getCount() {
        return timeSegmentList.size();
    }

    public Object getItem(int position) {
        return timeSegmentList.get(position);
    }

    public long getItemId(int position) {
        return timeSegmentList.get(position).id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater  inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View            itemView = inflater.inflate(R.layout.tablecell_timesegment, null);

        VMMTimeSegment timeSegment = timeSegmentList.get(position);

        TextView lblSegmentTitle = (TextView) itemView.findViewById(R.id.timesegmentcell_title);
        TextView lblSegmentTime = (TextView) itemView.findViewById(R.id.timesegmentcell_time);

        // Numbering is 1-based from the row position, so position 0 shows "Time Segment 1"; it
        // follows list order, not the segment id.
        lblSegmentTitle.setText(String.format("Time Segment %d", position + 1));

        // Both ends use "MMM.d  h:mm a" with no placeholder, so a timestamp that formats to empty
        // leaves that side of the " - " blank.
        String strSegmentTime = Utilities.FormatDate(Utilities.DateFromString(timeSegment.started_datetime), "MMM.d  h:mm a") + " - " +
                Utilities.FormatDate(Utilities.DateFromString(timeSegment.completed_datetime), "MMM.d  h:mm a");

        lblSegmentTime.setText(strSegmentTime);

        return  itemView;
    }
}
