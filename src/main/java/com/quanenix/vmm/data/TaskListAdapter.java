/*
 * Shows task rows with a status-colored bar, description, the owning project's address and a date
 * line whose content depends on where today falls relative to the task's dates. getView parses the
 * task's dates through Utilities, picks a date line and colors the row by status. It then scans
 * Global's projectList for the project whose id matches the task's project_id.
 */
package com.quanenix.vmm.data;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanenix.vmm.R;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.models.VMMProject;
import com.quanenix.vmm.models.VMMTask;

import java.util.ArrayList;
import java.util.Date;

public class TaskListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<VMMTask> taskList;

    public TaskListAdapter(Context c, ArrayList<VMMTask> list) {
        mContext = c;
        taskList = list;
    }

    public int getCount() {
        return taskList.size();
    }

    public Object getItem(int position) {
        return taskList.get(position);
    }

    public long getItemId(int position) {
        return taskList.get(position).id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView;

        itemView = inflater.inflate(R.layout.tablecell_task, null);

        VMMTask task = taskList.get(position);

        TextView lblStatusBar =(TextView) itemView.findViewById(R.id.taskcell_statusbar);
        TextView lblTaskDesc = (TextView) itemView.findViewById(R.id.taskcell_taskDescription);
        TextView lblAddress = (TextView) itemView.findViewById(R.id.taskcell_address);
        TextView lblDate = (TextView) itemView.findViewById(R.id.taskcell_date);
        RelativeLayout containerLayout = (RelativeLayout) itemView.findViewById(R.id.taskcell_container);

        containerLayout.setBackgroundColor(Color.WHITE);

        Date start_date = Utilities.DateFromString(task.start_date);
        Date end_date = Utilities.DateFromString(task.end_date);
        Date service_window_from = Utilities.DateFromString(task.service_window_from);
        Date service_window_to = Utilities.DateFromString(task.service_window_to);
        // Today is the current instant, so the comparisons below include the time of day, not just
        // the calendar date.
        Date today =  new Date(System.currentTimeMillis());

        // Active tasks show their service window. A task is active when it starts at or before now
        // and has either no end or an end at or after now, or when it has no start and ends at or
        // after now. An end exactly equal to now counts as active here, since this branch is
        // tested before the ended branch.
        if ((start_date != null && start_date.compareTo(today) <= 0 && (end_date == null || end_date.compareTo(today) >= 0)) ||
                (start_date == null && end_date != null && end_date.compareTo(today) >= 0)) {

            // Bounds that format to empty read "anytime"; identical strings show once, otherwise
            // they show as "from to to".
            String serviceWindowFrom = Utilities.FormatDate(service_window_from, "hh:mm a");
            String serviceWindowTo = Utilities.FormatDate(service_window_to, "hh:mm a");
            if (serviceWindowFrom.isEmpty()) serviceWindowFrom = "anytime";
            if (serviceWindowTo.isEmpty()) serviceWindowTo = "anytime";

            if (serviceWindowTo.equals(serviceWindowFrom))
                lblDate.setText(serviceWindowFrom);
            else
                lblDate.setText(String.format("%s to %s", serviceWindowFrom, serviceWindowTo));
        }
        else if (start_date == null && end_date == null){

            // With neither date set the task is undated, so it too shows only its service window,
            // formatted the same way.
            String serviceWindowFrom = Utilities.FormatDate(service_window_from, "hh:mm a");
            String serviceWindowTo = Utilities.FormatDate(service_window_to, "hh:mm a");
            if (serviceWindowFrom.isEmpty()) serviceWindowFrom = "anytime";
            if (serviceWindowTo.isEmpty()) serviceWindowTo = "anytime";

            if (serviceWindowTo.equals(serviceWindowFrom))
                lblDate.setText(serviceWindowFrom);
            else
                lblDate.setText(String.format("%s to %s", serviceWindowFrom, serviceWindowTo));
        }
        // Ended and upcoming tasks show their dates.
        else if ((end_date != null && end_date.compareTo(today) <= 0) || (start_date != null && start_date.compareTo(today) > 0)){

            // This condition, together with the two above, covers every null and non-null
            // combination of start and end, so lblDate is always set. Dates here include the
            // weekday; missing ones read N/A and matching strings show once.
            String strStartDate = Utilities.FormatDate(Utilities.DateFromString(task.start_date), "EEE. MMM.d, yyyy");
            String strEndDate = Utilities.FormatDate(Utilities.DateFromString(task.end_date), "EEE. MMM.d, yyyy");
            if (strStartDate.isEmpty()) strStartDate = "N/A";
            if (strEndDate.isEmpty()) strEndDate = "N/A";

            if (strStartDate.equals(strEndDate))
                lblDate.setText(strStartDate);
            else
                lblDate.setText(String.format("%s - %s", strStartDate, strEndDate));
        }

        // Gray date text is the default that the Completed branch below overrides with white.
        lblDate.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray_color));

        int backColor = 0;

        // Scheduled and unlisted statuses get red, Confirmed yellow, Started green and Declined
        // orange; Completed drops the bar color and shows a grey row with white text; matching
        // ignores case.
        if ("Scheduled".equalsIgnoreCase(task.status)) {
            backColor = ContextCompat.getColor(mContext, R.color.red_status_color);
        } else if ("Confirmed".equalsIgnoreCase(task.status)) {
            backColor = ContextCompat.getColor(mContext, R.color.yellow_status_color);
        } else if ("Started".equalsIgnoreCase(task.status)) {
            backColor = ContextCompat.getColor(mContext, R.color.green_status_color);
        } else if ("Declined".equalsIgnoreCase(task.status)) {
            backColor = ContextCompat.getColor(mContext, R.color.orange_status_color);
        } else if ("Completed".equalsIgnoreCase(task.status)) {
            backColor = Color.TRANSPARENT;
            lblTaskDesc.setTextColor(Color.WHITE);
            containerLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.light_gray_color));
            lblDate.setTextColor(Color.WHITE);
        } else
            backColor = ContextCompat.getColor(mContext, R.color.red_status_color);

        lblStatusBar.setBackgroundColor(backColor);
        lblTaskDesc.setText(task.description);
        for (VMMProject project : Global.getInstance().projectList){
            // Comparing longValue() compares the numeric ids rather than the boxed objects; the
            // first match wins, and when no project matches, the address label keeps its layout
            // text.
            if (project.id.longValue() == task.project_id.longValue()){
                lblAddress.setText(project.address);
                break;
            }
        }

        return itemView;
    }
}
