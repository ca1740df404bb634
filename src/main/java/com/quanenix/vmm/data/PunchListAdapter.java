/*
 * Shows a project's tasks as punch-list rows: a status-colored bar, the description, the task's
 * date span and its service window. getView inflates a fresh row for each position and colors it
 * by status. It then formats the dates through Utilities, substituting placeholders when a value
 * does not format.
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
import com.quanenix.vmm.models.VMMTask;

import java.util.ArrayList;

public class PunchListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<VMMTask>  taskList;

    public PunchListAdapter(Context c, ArrayList<VMMTask> list) {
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

        LayoutInflater  inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View            itemView = inflater.inflate(R.layout.tablecell_punchlist_task, null);

        VMMTask task = taskList.get(position);

        TextView lblStatusBar =(TextView) itemView.findViewById(R.id.taskcell_statusbar);
        TextView lblTaskDesc = (TextView) itemView.findViewById(R.id.taskcell_taskDescription);
        TextView lblStartEndDate = (TextView) itemView.findViewById(R.id.taskcell_startenddate);
        TextView lblServiceWindow = (TextView) itemView.findViewById(R.id.taskcell_servicewindow);
        RelativeLayout containerLayout = (RelativeLayout) itemView.findViewById(R.id.taskcell_container);

        // White background and gray date text are the defaults that only the Completed branch
        // replaces.
        containerLayout.setBackgroundColor(Color.WHITE);
        lblStartEndDate.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray_color));
        lblServiceWindow.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray_color));

        int backColor = 0;

        // Scheduled, and any status not listed, get the red bar; Completed drops the bar color and
        // greys the row with white text; matching ignores case.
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
            lblStartEndDate.setTextColor(Color.WHITE);
            lblServiceWindow.setTextColor(Color.WHITE);
        } else
            backColor = ContextCompat.getColor(mContext, R.color.red_status_color);

        lblStatusBar.setBackgroundColor(backColor);
        lblTaskDesc.setText(task.description);

        // Dates use the "MMM d, yyyy" pattern; an empty result becomes N/A, and equal strings
        // collapse to a single date, so a one-day task shows one date rather than a range.
        String strStartDate = Utilities.FormatDate(Utilities.DateFromString(task.start_date), "MMM d, yyyy");
        String strEndDate = Utilities.FormatDate(Utilities.DateFromString(task.end_date), "MMM d, yyyy");

        if (strStartDate.isEmpty()) strStartDate = "N/A";
        if (strEndDate.isEmpty()) strEndDate = "N/A";

        if (strStartDate.equals(strEndDate))
            lblStartEndDate.setText(strStartDate);
        else
            lblStartEndDate.setText(String.format("%s - %s", strStartDate, strEndDate));

        // Service window bounds keep only the clock time; a bound that formats to empty reads
        // "anytime". For example, a start of 09:00 AM with no end shows "09:00 AM to anytime", and
        // two missing bounds show just "anytime".
        String serviceWindowFrom = Utilities.FormatDate(Utilities.DateFromString(task.service_window_from), "hh:mm a");
        String serviceWindowTo = Utilities.FormatDate(Utilities.DateFromString(task.service_window_to), "hh:mm a");

        if (serviceWindowFrom.isEmpty()) serviceWindowFrom = "anytime";
        if (serviceWindowTo.isEmpty()) serviceWindowTo = "anytime";

        // The check compares formatted text, so bounds on different days with the same clock time
        // also collapse to one time.
        if (serviceWindowTo.equals(serviceWindowFrom))
            lblServiceWindow.setText(serviceWindowFrom);
        else
            lblServiceWindow.setText(String.format("%s to %s", serviceWindowFrom, serviceWindowTo));

        return itemView;
    }
}
