/*
 * Shows one row per project with a status-colored bar, name, address, work order and a date span
 * computed from that project's tasks. getView reads each project from projectList, and
 * durationForProjectID looks up the project's tasks in the shared Global taskMap to build the
 * span. The detail button writes the chosen project into Global's currentProject and asks the
 * hosting ProjectListActivity to open its details panel, so the adapter's Context must be that
 * activity.
 */
package com.quanenix.vmm.data;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanenix.vmm.R;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.models.VMMProject;
import com.quanenix.vmm.models.VMMTask;
import com.quanenix.vmm.views.ProjectListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProjectListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<VMMProject> projectList;

    public ProjectListAdapter(Context c, ArrayList<VMMProject> list) {
        mContext = c;
        projectList = list;
    }

    public int getCount() {
        return projectList.size();
    }

    public Object getItem(int position) {
        return projectList.get(position);
    }

    public long getItemId(int position) {
        // Row ids are project ids, not positions.
        return projectList.get(position).id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater  inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View            itemView = inflater.inflate(R.layout.tablecell_project, null);

        VMMProject      project = this.projectList.get(position);

        TextView lblStatusBar = (TextView) itemView.findViewById(R.id.projectcell_statusbar);
        TextView lblProjectName = (TextView) itemView.findViewById(R.id.projectcell_projectname);
        TextView lblProjectAddress = (TextView) itemView.findViewById(R.id.projectcell_address);
        TextView lblProjectWorkOrder = (TextView) itemView.findViewById(R.id.projectcell_workorder);
        TextView lblProjectDuration = (TextView) itemView.findViewById(R.id.projectcell_projectduration);
        RelativeLayout containerLayout = (RelativeLayout) itemView.findViewById(R.id.projectcell_container);

        // White background and gray duration text are the defaults; only the Completed branch
        // overrides them, along with the other labels' colors.
        containerLayout.setBackgroundColor(Color.WHITE);
        lblProjectDuration.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray_color));

        int backColor = 0;

        // Open, Pending and an empty status share the red bar, and any status not listed below
        // falls to red as well; matching ignores case.
        if ("Open".equalsIgnoreCase(project.status) || "Pending".equalsIgnoreCase(project.status) || Utilities.isEmpty(project.status)) {
            backColor = ContextCompat.getColor(mContext, R.color.red_status_color);
        } else if ("Confirmed".equalsIgnoreCase(project.status)) {
            backColor = ContextCompat.getColor(mContext, R.color.yellow_status_color);
        } else if ("Started".equalsIgnoreCase(project.status)) {
            backColor = ContextCompat.getColor(mContext, R.color.green_status_color);
        } else if ("Declined".equalsIgnoreCase(project.status)) {
            backColor = ContextCompat.getColor(mContext, R.color.orange_status_color);
        } else if ("Completed".equalsIgnoreCase(project.status)) {
            // Completed rows drop the bar color and grey out the whole row with white text
            // instead.
            backColor = Color.TRANSPARENT;
            lblProjectName.setTextColor(Color.WHITE);
            lblProjectAddress.setTextColor(Color.WHITE);
            lblProjectWorkOrder.setTextColor(Color.WHITE);
            containerLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.light_gray_color));
            lblProjectDuration.setTextColor(Color.WHITE);
        } else
            backColor = ContextCompat.getColor(mContext, R.color.red_status_color);

        lblStatusBar.setBackgroundColor(backColor);
        lblProjectName.setText(project.name);
        lblProjectAddress.setText(project.address);

        // Zero or negative work order numbers show an empty label rather than the number.
        if (project.work_order_number > 0)
            lblProjectWorkOrder.setText(String.format("%d", project.work_order_number));
        else
            lblProjectWorkOrder.setText("");

        lblProjectDuration.setText(durationForProjectID(project.id));

        Button btnProjectDetail = (Button)itemView.findViewById(R.id.projectcell_btnProjectDetail);

        // The row position is stored as a String tag and parsed back on click, so the click
        // resolves to whatever project sits at that index in projectList at that moment.
        btnProjectDetail.setTag(""+position);
        View.OnClickListener listener_ProjectDetail = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPosition = Integer.parseInt((String)v.getTag());
                Global.getInstance().currentProject = projectList.get(currentPosition);
                ((ProjectListActivity)mContext).showhideDetailsPanel(true);
            }
        };
        btnProjectDetail.setOnClickListener(listener_ProjectDetail);

        return itemView;
    }

    public String durationForProjectID(Integer projectId){

        // The list comes straight from the shared taskMap, so both sorts below reorder that shared
        // list in place; afterwards it stays sorted by end_date, latest first.
        ArrayList<VMMTask> aryTaskList = Global.getInstance().taskMap.get(projectId);
        String             duration;

        if (aryTaskList != null && aryTaskList.size() > 0) {

            // Sorting ascending by start_date and taking index 0 gives the earliest start; the
            // comparison is on the raw strings, so the order is lexical.
            Collections.sort(aryTaskList, new Comparator<VMMTask>() {
                public int compare(VMMTask task_1, VMMTask task_2) {
                    return task_1.start_date.compareTo(task_2.start_date);
                }
            });

            VMMTask earliestTask = aryTaskList.get(0);

            // The reversed comparator sorts end_date descending, so index 0 holds the latest end.
            Collections.sort(aryTaskList, new Comparator<VMMTask>() {
                public int compare(VMMTask task_1, VMMTask task_2) {
                    return task_2.end_date.compareTo(task_1.end_date);
                }
            });

            VMMTask lastestTask = aryTaskList.get(0);

            String strStartDate = Utilities.FormatDate(Utilities.DateFromString(earliestTask.start_date), "MMM d, yyyy");
            String strEndDate = Utilities.FormatDate(Utilities.DateFromString(lastestTask.end_date), "MMM d, yyyy");
            // A date that formats to empty shows as N/A, so an unreadable start with a valid end
            // yields "N/A - <end>".
            if (strStartDate.isEmpty()) strStartDate = "N/A";
            if (strEndDate.isEmpty()) strEndDate = "N/A";

            // When start and end format to the same day only one date is shown; otherwise they are
            // joined with " - ".
            if (strStartDate.equals(strEndDate))
                duration = strStartDate;
            else
                duration = strStartDate + " - " + strEndDate;
        }
        else{

            // Projects with no tasks, or with no taskMap entry, show N/A.
            duration = "N/A";
        }

        return  duration;
    }
}
