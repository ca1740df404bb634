/*
 * Shows the user's open projects, or their active tasks, in one pull-to-refresh list and keeps
 * that list in step with the server. loadAllData downloads the project list into the Global
 * singleton's projectList. It then downloads each project's tasks, one project at a time, into
 * taskMap. setProjectStatus derives each project's status from its tasks and collects the
 * Scheduled, Confirmed and Started tasks, and the setiFilter methods filter, sort and hand the
 * result to a fresh adapter. Filter choices, the list mode, the broadcast receivers and the latest
 * instance live in static fields shared by every instance. Push broadcasts fetch a single project
 * or task and end in the same setProjectStatus-then-filter sequence.
 */
package com.quanenix.vmm.views;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quanenix.vmm.R;
import com.quanenix.vmm.data.CreateToast;
import com.quanenix.vmm.data.ProjectListAdapter;
import com.quanenix.vmm.data.TaskListAdapter;
import com.quanenix.vmm.data.UserPreferences;
import com.quanenix.vmm.data.Utilities;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.models.VMMProject;
import com.quanenix.vmm.models.VMMProjectDeserializer;
import com.quanenix.vmm.models.VMMTask;
import com.quanenix.vmm.models.VMMTaskDeserializer;
import com.quanenix.vmm.webservice.ProjectClient;
import com.quanenix.vmm.webservice.TaskClient;
import com.quanenix.vmm.webservice.UserClient;
import com.quanenix.vmm.widget.CustomTextView;

import eu.erikw.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProjectListActivity extends BaseActivity {
    /**
     * The one list view serves both modes; reloadProjectData and reloadTaskData swap its adapter
     * between ProjectListAdapter and TaskListAdapter.
     */
    PullToRefreshListView lvProjectList;

    /**
     * View id of the selected project segment button, used as the filter key. Being static it
     * outlives an instance, though initializeData resets it to All for each new screen.
     */
    private static int iFilterProjectsBy = R.id.btnSegmentAll;

    /**
     * View id of the selected task segment button, the key filterTaskList switches on; reset to
     * Today by initializeData.
     */
    private static int iFilterTasksBy = R.id.btnTaskSegmentToday;

    /**
     * Holds ProjectListModeProjects or ProjectListModeTasks. It decides which list a row click, a
     * sort broadcast or a finished download redraws.
     */
    private static int listMode = ProjectListActivity.ProjectListModeProjects;

    /**
     * Static so that the static removeListeners can reach them; a null value tells onResume that
     * registration is still needed.
     */
    private static BroadcastReceiver receiverSorting=null,receiverPN=null;
    private static final String TAG = ProjectListActivity.class.getName();
    /**
     * Projects last handed to the adapter in project mode. onItemClick indexes it by row position,
     * so it has to be the same list passed to reloadProjectData.
     */
    private ArrayList<VMMProject> projectList;
    private ArrayList<VMMProject> tmpProjectList;
    /**
     * Scheduled, Confirmed and Started tasks of all kept projects, rebuilt by setProjectStatus and
     * read as the input of filterTaskList.
     */
    private ArrayList<VMMTask> taskList;
    /**
     * Tasks last handed to the adapter in task mode, indexed by row position in onItemClick.
     */
    private ArrayList<VMMTask> tmpTaskList;
    CustomTextView lblPageTitle;
    /**
     * Set by a pull gesture so that the download's final step, or a failure path, calls
     * onRefreshComplete and clears it again.
     */
    private boolean isRefreshed = false;
    /**
     * Holds the most recently created instance until its onDestroy, which removeListeners needs
     * as the context the receivers were registered on.
     */
    private static Context myContext;
    /**
     * One spinner shared by full loads and push-triggered fetches; it is created in initializeData
     * before any load can show it.
     */
    private ProgressDialog dialog = null;



    /**
     * Mode values are compared with == and persisted through UserPreferences, so a stored 0 or 1
     * is read back into these constants on the next launch.
     */
    static int ProjectListModeProjects = 0;
    static int ProjectListModeTasks = 1;


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_projectlist);

        if (getSupportActionBar() != null)
        {
        	getSupportActionBar().hide();
        }
        // Hides the navigation bar; onResume sets the flag again because the system clears it once
        // the user touches the screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    	
        // An intent carrying EXIT=true closes the screen at once, before any list, receiver or
        // download is set up.
        if(getIntent().getBooleanExtra("EXIT", false))
        {
            finish();
            return;
        }               
        initializeData();
    }

    /**
     * Tags crash reports with the stored user token, written into both the identifier and the
     * email field, plus a fixed user name.
     */
    private void logUser()
    {
        Crashlytics.setUserIdentifier(UserPreferences.getInstance().getUser_token());
        Crashlytics.setUserEmail(UserPreferences.getInstance().getUser_token());
        Crashlytics.setUserName("Vendor");
    }

    /**
     * Builds the lists and the spinner, wires the row, refresh and title listeners, then starts
     * the profile, settings and data downloads. The lists and lblPageTitle must exist before
     * setListMode runs, because it clears projectList and writes the title.
     */
    void initializeData(){
        // Receivers of an earlier instance would keep onResume from registering this one's.
        removeListeners();
        myContext = this;
        dialog = new ProgressDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        projectList = new ArrayList<VMMProject>();
        tmpProjectList = new ArrayList<VMMProject>();
        taskList = new ArrayList<VMMTask>();
        tmpTaskList = new ArrayList<VMMTask>();
        // Starting from an empty global list makes the first setListMode draw an empty list until
        // loadAllData refills it.
        Global.getInstance().projectList = new ArrayList<VMMProject>();
        lvProjectList = (PullToRefreshListView)findViewById(R.id.lvProjectList);


        lblPageTitle = (CustomTextView)findViewById(R.id.lblPageTitle);

        // Each new screen starts on All and Today regardless of what a previous instance left in
        // the static fields.
        iFilterProjectsBy = R.id.btnSegmentAll;
        iFilterTasksBy = R.id.btnTaskSegmentToday;
        setListMode(UserPreferences.getInstance().getProject_list_mode());
        
        lvProjectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows map to projectList in project mode and to tmpTaskList in task mode, the
				// lists last given to the adapters.
				if(listMode == ProjectListModeProjects)
				{					
					//Project Mode
					Global.getInstance().currentProject = projectList.get(position);
					// Open a new Project
					openPunchlist();
			        
				}
				else if(listMode == ProjectListModeTasks)
				{
					// Find the project the chosen task belongs to
					VMMTask chosenTask = tmpTaskList.get(position);
					// If no cached project carries the task's project_id, currentProject keeps
					// whatever value it had before.
					List<VMMProject> list = Global.getInstance().projectList;          
					for (VMMProject project: list){
						// Compared through longValue because == on two boxed numbers would compare
						// object identity, not value.
						if(project.id.longValue() == chosenTask.project_id.longValue())
						{	
							
							Global.getInstance().currentProject = project;
							break;
						}
					}
					
					// Open the task details
					Global.getInstance().currentTask = chosenTask;
					openTaskDetails();
					return;
				}
				
			}
		});

        
        
        // Set the update label
        lvProjectList.setShowLastUpdatedText(true);
        // Last-updated label shows month abbreviation, day, then 12-hour time with AM or PM, in US
        // English whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM.d h:mm a",Locale.US);
        lvProjectList.setLastUpdatedDateFormat(sdf);
        
        // Set a listener to be invoked when the list should be refreshed.
        lvProjectList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Do work to refresh the list.
				isRefreshed = true;
				// isRefreshed is set before loadAllData so that its final step ends the pull
				// animation.
				dialog.setMessage("Loading Projects...");
				dialog.show();
				loadAllData();
			}
			
		});
        
        lblPageTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				    				
				// Tapping the title flips between the two modes; setListMode also persists the
				// choice for the next launch.
				setListMode(listMode == ProjectListModeProjects ? ProjectListModeTasks : ProjectListModeProjects);
			}
		});
        
        // The profile, settings and project downloads are started together and none waits for
        // another.
        logUser();
        getUserProfileByToken(UserPreferences.getInstance().getUser_token());
        loadUserSettingsByToken(UserPreferences.getInstance().getUser_token());        
        loadAllData();
        
    }
    
	@Override
	public void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Other screens may have changed Global's projects or tasks, so statuses are re-derived
        // and the current filter re-applied. With no cached projects nothing is drawn here and the
        // running download draws later.
        if(Global.getInstance().projectList != null)
        {
        	if(Global.getInstance().projectList.size() > 0)
        	{
        		setProjectStatus();
        		if(listMode == ProjectListModeProjects)
    				setiFilterProjectsBy(iFilterProjectsBy);
    			else
    				setiFilterTasksBy(iFilterTasksBy);
        	}
        }
        // Receivers stay registered while the screen is paused; they are removed by onDestroy or
        // by the next instance's initializeData.
        if(receiverSorting==null || receiverPN==null)registerListeners();    	
    }
    
    @Override
    public void onDestroy(){
        // The receivers were registered on this instance unless a newer one has taken them over.
        if(myContext == this) {
            removeListeners();
            myContext = null;
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only logs the back key; returning false reports each key as not handled by this method.
        if(keyCode== KeyEvent.KEYCODE_BACK){
             System.out.println("KEYCODE_BACK");
        }
        return false;
    }
   
    
    /**
     * Two Receiver objects, one per action; either could handle both actions, since onReceive
     * dispatches on the action string.
     */
    public void registerListeners(){
        IntentFilter filter = new IntentFilter("com.quanenix.vmm.sort_projects");
        receiverSorting = new Receiver();
        registerAppReceiver(receiverSorting, filter);

        IntentFilter PNFilter = new IntentFilter("com.quanenix.vmm.onPNReceived");
        receiverPN = new Receiver();
        registerAppReceiver(receiverPN,PNFilter);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 (API 33) the receiver is registered as not exported, so broadcasts from
        // other apps cannot reach it; earlier versions take no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
    /**
     * Unregisters both receivers from myContext, the instance that last ran initializeData and
     * therefore registered them in its onResume.
     */
    public static void removeListeners(){

        try {
            if(receiverSorting != null)
                myContext.unregisterReceiver(receiverSorting);
                    receiverSorting=null;
            if(receiverPN != null)
                            myContext.unregisterReceiver(receiverPN);
            
            receiverPN=null;
        }catch(Exception e)
        {
        	// Failures, such as unregistering a receiver the context does not hold, are logged and
        	// otherwise ignored.
        	Log.e("ProjectListActivity", e.getMessage());
        }finally {
            // Receivers whose unregistering throws are dropped anyway, so that onResume
            // registers new ones.
            receiverSorting=null;
            receiverPN=null;
        }
       
    }
    
    private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A sort broadcast re-runs the project filter, whose sort reads the current sort
			// preferences; in task mode it is ignored.
			if(intent.getAction().equalsIgnoreCase("com.quanenix.vmm.sort_projects")){
                if(listMode == ProjectListModeProjects)
                    setiFilterProjectsBy(iFilterProjectsBy);
            }else if(intent.getAction().equalsIgnoreCase("com.quanenix.vmm.onPNReceived")){

                // Missing extras give 0 for the ids and null for the strings.
                final int project_id = intent.getIntExtra("project_id",0);
                final int task_id = intent.getIntExtra("task_id",0);
                String title=intent.getStringExtra("title");
                String alert=intent.getStringExtra("alert");
                // A notification about the task id stored in taskIDUpdatedByVendor is swallowed
                // once. The marker is reset to -1 so later notifications for that task are handled
                // normally.
                if(task_id == Global.getInstance().taskIDUpdatedByVendor.intValue())
                {
                    Global.getInstance().taskIDUpdatedByVendor = -1;
                }else{
                    showAlert(title,alert);
                    // The spinner shown here is dismissed by the callback of whichever fetch
                    // finishes first.
                    dialog.setMessage("Updating ...");
                    dialog.show();

                    // Titles are matched case-insensitively. The four project-level titles refetch
                    // the project, and a new invitation also fetches its task; any other title
                    // refetches only the task.
                    if("Project Manager changed".equalsIgnoreCase(title) ||
                            "Project work order changed".equalsIgnoreCase(title) ||
                            "Project Name changed".equalsIgnoreCase(title) ||
                            "New invitation".equalsIgnoreCase(title)
                            )
                    {
                        loadProjectById("" + project_id);
                        if ("New invitation".equalsIgnoreCase(title))
                            loadTaskById("" + project_id, "" + task_id);
                    }
                    else{
                        loadTaskById("" + project_id, "" + task_id);
                    }
                }
            }
		}
    	
    }
    
    public void onClickHideDetailsPanel(View v){
    	showhideDetailsPanel(false);
    }
    
    /**
     * Highlights the clicked segment. With no cached projects it runs the full download, otherwise
     * it filters the cached list by the clicked id.
     */
    public void onClickProjectSegmentButton(View v){
		changeProjectSegmentButtonColor(v.getId());
		if(Global.getInstance().projectList==null || Global.getInstance().projectList.isEmpty())
			loadAllData();
		else setiFilterProjectsBy(v.getId());
    }
    
    /**
     * Same flow as the project segments, applied to the three task segments.
     */
    public void onClickTaskSegmentButton(View v){
		changeTaskSegmentButtonColor(v.getId());
		if(Global.getInstance().projectList==null || Global.getInstance().projectList.isEmpty())
			loadAllData();
		else setiFilterTasksBy(v.getId());
    }
    public void onClickMenuButton(View v)
    {
    	final TextView txtUserEmail = (TextView) findViewById(R.id.txtUserEmail);
    	// An empty stored email means it was never fetched. The fetched address reaches the label
    	// when the callback arrives and is cached so later openings skip the request.
    	if(UserPreferences.getInstance().getUser_email().equals("")) 
    	{
	    	UserClient.getInstance().getCurrentUserEmailByToken(UserPreferences.getInstance().getUser_token(), new Callback<Object>() {
	
				@Override
				public void success(Object o, Response response) {
					// The response is read as a map whose email key holds the address.
					Map<String, Object> mapObj = (Map<String, Object>) o;
					txtUserEmail.setText(mapObj.get("email").toString());
					UserPreferences.getInstance().setUser_email(mapObj.get("email").toString());
				}
				
				@Override
				public void failure(RetrofitError error) {
					txtUserEmail.setText("");
				}
			});
    	}
    	else 
    	{
    		txtUserEmail.setText(UserPreferences.getInstance().getUser_email());
    	}
    	TextView txtAppVersion = (TextView)findViewById(R.id.txtAppVersion);
    	txtAppVersion.setText(Global.appVersionNumber);    	
    	toggle();
    }
    
    
    
	public void onClickPunchList(View v) {
		openPunchlist();
	}

	public void onClickStreetView(View v) {
		// A project whose latitude and longitude are both 0 is treated as having no usable
		// address, and a toast replaces the street view.
		if(Global.getInstance().currentProject.unitLat == 0 && Global.getInstance().currentProject.unitLng == 0) new CreateToast(this, "The address is wrong.", Toast.LENGTH_SHORT);
	    else {
	    	Intent streetviewIntent = new Intent(this, StreetViewActivity.class);
	        startActivity(streetviewIntent);
	    }
	}
	
	public void onClickGPS(View v) {
		
		if(Global.getInstance().currentProject.unitLat == 0 && Global.getInstance().currentProject.unitLng == 0) new CreateToast(this, "The address is wrong.", Toast.LENGTH_SHORT);
	    else {	       
	    	Intent getdirectionIntent = new Intent(this, MapViewActivity.class);
	        startActivity(getdirectionIntent);
	    }
		
	}
	
	public void onClickTenantInfo(View v) 
	{
		Intent tenantInfoIntent = new Intent(this, TenantInfoActivity.class);
		// The project id travels as a string extra under project_id.
		tenantInfoIntent.putExtra("project_id", ""+Global.getInstance().currentProject.id);
        startActivity(tenantInfoIntent);
	}
    
    public void setiFilterProjectsBy(int iFilterBy)
    {
    	// The filter is stored first so that later redraws, broadcasts and onResume apply the same
    	// choice.
    	iFilterProjectsBy = iFilterBy;
    	// filtering
    	projectList.clear();
    	// projectList is replaced by a fresh filtered and sorted list rather than refilled,
    	// because filterProjectList returns a new list; onItemClick then reads the new one.
    	projectList = filterProjectList(iFilterProjectsBy);
    	// Reload the view
    	reloadProjectData(projectList);
    	
    }

  //Choose the task filter
    public void setiFilterTasksBy(int iFilterBy)
    {
    	iFilterTasksBy = iFilterBy;
    	// filtering
    	tmpTaskList.clear();
    	// tmpTaskList likewise becomes the newly built list that the adapter and onItemClick
    	// share.
    	tmpTaskList = filterTaskList(iFilterTasksBy);
    	// Reload the view
    	reloadTaskData(tmpTaskList);    	
    }
    
    /**
     * Shows both segment rows, then hides the one that does not belong to the mode. A value other
     * than 0 or 1 leaves both rows visible and redraws nothing.
     */
    public void setListMode(int new_list_mode)
    {
    	listMode = new_list_mode;
    	UserPreferences.getInstance().setProject_list_mode(listMode);
    	final LinearLayout layoutTaskFilterSegment = (LinearLayout)findViewById(R.id.layout_taskfiltersegment);
    	final LinearLayout layoutProjectFilterSegment = (LinearLayout)findViewById(R.id.layout_projectfiltersegment);
    	layoutProjectFilterSegment.setVisibility(View.VISIBLE);
    	layoutTaskFilterSegment.setVisibility(View.VISIBLE);
    	
    	if(listMode == ProjectListModeProjects)
    	{
    		lblPageTitle.setText("My Projects");
    		layoutTaskFilterSegment.setVisibility(View.GONE);
    		setiFilterProjectsBy(iFilterProjectsBy);
    	}
    		
    	else if(listMode == ProjectListModeTasks)
    	{
    		lblPageTitle.setText("Urgent Tasks");
    		layoutProjectFilterSegment.setVisibility(View.GONE);
    		setiFilterTasksBy(iFilterTasksBy);
    	}
    		
    }
    
    /**
     * buttonID must be the id of a Button in this layout. All five project segments are reset to
     * deselected before that one is highlighted.
     */
    public void changeProjectSegmentButtonColor(int buttonID){
    	final Button btnSegmentAll = (Button)findViewById(R.id.btnSegmentAll);
		final Button btnSegmentNew = (Button)findViewById(R.id.btnSegmentNew);
		final Button btnSegmentConfirmed = (Button)findViewById(R.id.btnSegmentConfirmed);
		final Button btnSegmentStarted = (Button)findViewById(R.id.btnSegmentStarted);
		final Button btnSegmentCompleted = (Button)findViewById(R.id.btnSegmentCompleted);
		// Fill in the segmentbutton with deselectd values
		btnSegmentAll.setBackgroundResource(R.drawable.segment_btn_deselected);
		
		btnSegmentNew.setBackgroundResource(R.drawable.segment_btn_deselected);
		btnSegmentConfirmed.setBackgroundResource(R.drawable.segment_btn_deselected);
		btnSegmentStarted.setBackgroundResource(R.drawable.segment_btn_deselected);
		btnSegmentCompleted.setBackgroundResource(R.drawable.segment_btn_deselected);
		// Change the segment button to selected state
		Button btn = (Button)findViewById(buttonID);
		btn.setBackgroundResource(R.drawable.segment_btn_selected);
    }     

    /**
     * Same rule for the three task segments.
     */
    public void changeTaskSegmentButtonColor(int buttonID){
    	final Button btnSegmentToday = (Button)findViewById(R.id.btnTaskSegmentToday);
		final Button btnSegmentNoDates = (Button)findViewById(R.id.btnTaskSegmentNoDates);
		final Button btnSegmentPastDue = (Button)findViewById(R.id.btnTaskSegmentPastDue);
		
		// Fill in the segmentbutton with deselectd values
		btnSegmentToday.setBackgroundResource(R.drawable.segment_btn_deselected);
		btnSegmentNoDates.setBackgroundResource(R.drawable.segment_btn_deselected);
		btnSegmentPastDue.setBackgroundResource(R.drawable.segment_btn_deselected);
		
		// Change the segment button to selected state
		Button btn = (Button)findViewById(buttonID);
		btn.setBackgroundResource(R.drawable.segment_btn_selected);
    }  

	/**
	 * Maps a segment button id to a status name and returns a new list, so Global's list is never
	 * reordered. Example: btnSegmentNew gives Open, which setProjectStatus assigns to projects
	 * with a Scheduled task. Unknown ids fall back to All.
	 */
	public ArrayList<VMMProject> filterProjectList(int segmentButtonID){
        String strProjectStatus = "";
        ArrayList<VMMProject> filteredList;
        switch(segmentButtonID) {
			case R.id.btnSegmentAll:
				strProjectStatus = "All";
				break;
			case R.id.btnSegmentNew:
				strProjectStatus = "Open";
				break;
			case R.id.btnSegmentConfirmed:
				strProjectStatus = "Confirmed";
				break;
			case R.id.btnSegmentStarted:
				strProjectStatus = "Started";
				break;
			case R.id.btnSegmentCompleted:
				strProjectStatus = "Completed";
				break;
            default:
                strProjectStatus = "All";
                break;
        }
        
        // All copies the whole global list, and only the copy is sorted in place.
        if("All".equalsIgnoreCase(strProjectStatus)){
        	if(Global.getInstance().projectList == null || Global.getInstance().projectList.size() == 0)
        		filteredList = new ArrayList<VMMProject>();
        	else
        		filteredList = new ArrayList<VMMProject>(Global.getInstance().projectList);
        	filteredList = sortProjectList(filteredList);
        	
        }
        else {
        	filteredList = new ArrayList<VMMProject>();
        	if(Global.getInstance().projectList == null || Global.getInstance().projectList.size() <=0)
        		return filteredList;
        	for(VMMProject project:Global.getInstance().projectList){
        		// Status text is compared case-insensitively; projects with any other status are
        		// left out.
        		if(strProjectStatus.equalsIgnoreCase(project.status))
        			filteredList.add(project);
        	}
        	filteredList = sortProjectList(filteredList);

		}
    	return filteredList;
	}

    
  //Filter and sort the task list by the task dates
    public ArrayList<VMMTask> filterTaskList(int taskFilterType) {
    	// Puts each task of taskList into at most one bucket by its dates and returns the bucket
    	// named by taskFilterType. Example: a start yesterday and an end tomorrow go to today, no
    	// start and an end last week go to past due, and a start next week lands in no bucket.
    	ArrayList<VMMTask> list = new ArrayList<VMMTask>();
    	ArrayList<VMMTask> aryNoDateAssignedTasks = new ArrayList<VMMTask>();
    	ArrayList<VMMTask> aryPastDueTasks = new ArrayList<VMMTask>();
    	for(VMMTask task : taskList){	
    		Date start_date = Utilities.DateFromString(task.start_date);
    		Date end_date = Utilities.DateFromString(task.end_date);
    		// Current moment, including time of day, taken afresh for each task.
    		Date today = new Date(System.currentTimeMillis());
    		if(start_date == null && end_date == null){
    			aryNoDateAssignedTasks.add(task);
    		}
    		else if(end_date != null && end_date.compareTo(today) < 0){
    			aryPastDueTasks.add(task);
    		}
    		else if(start_date == null || start_date.compareTo(today) <= 0){
    			list.add(task);
    		}
    	}
	    // Today and no-date tasks order by service_window_from with tasks lacking one first and
	    // ties broken by description; past-due tasks order by end date the same way.
	    if(taskFilterType == R.id.btnTaskSegmentToday){
	        Collections.sort(list, new Comparator<VMMTask>(){
	     		@Override
	     		public int compare(VMMTask a, VMMTask b)
	     		{
	     			Date serviceWindowFrom1 = Utilities.DateFromString(a.service_window_from);
	     			Date serviceWindowFrom2 = Utilities.DateFromString(b.service_window_from);
	     			if(serviceWindowFrom1 == null && serviceWindowFrom2 == null)
	     				return  a.description.compareTo(b.description);
	     			if(serviceWindowFrom1 == null)
	     				return -1;
	     			if(serviceWindowFrom2 == null)
	     				return 1;
	     			if(serviceWindowFrom1.compareTo(serviceWindowFrom2) == 0){
	     				return  a.description.compareTo(b.description);
	     			}
	     			return  serviceWindowFrom1.compareTo(serviceWindowFrom2);
	     		}
	    	});
	    }
	    else if(taskFilterType == R.id.btnTaskSegmentNoDates){
	        Collections.sort(aryNoDateAssignedTasks, new Comparator<VMMTask>(){
	     		@Override
	     		public int compare(VMMTask a, VMMTask b)
	     		{
	     			Date serviceWindowFrom1 = Utilities.DateFromString(a.service_window_from);
	     			Date serviceWindowFrom2 = Utilities.DateFromString(b.service_window_from);
	     			if(serviceWindowFrom1 == null && serviceWindowFrom2 == null)
	     				return  a.description.compareTo(b.description);
	     			if(serviceWindowFrom1 == null)
	     				return -1;
	     			if(serviceWindowFrom2 == null)
	     				return 1;
	     			if(serviceWindowFrom1.compareTo(serviceWindowFrom2) == 0){
	     				return  a.description.compareTo(b.description);
	     			}
	     			return  serviceWindowFrom1.compareTo(serviceWindowFrom2);
	     		}
	    	});
	        list = aryNoDateAssignedTasks;
	    }
	    else if(taskFilterType == R.id.btnTaskSegmentPastDue){
	        Collections.sort(aryPastDueTasks, new Comparator<VMMTask>(){
	     		@Override
	     		public int compare(VMMTask a, VMMTask b)
	     		{
	     			Date endDate1 = Utilities.DateFromString(a.end_date);
	     			Date endDate2 = Utilities.DateFromString(b.end_date);
	     			if(endDate1 == null && endDate2 == null)
	     				return  a.description.compareTo(b.description);
	     			if(endDate1 == null)
	     				return -1;
	     			if(endDate2 == null)
	     				return 1;
	     			if(endDate1.compareTo(endDate2) == 0){
	     				return  a.description.compareTo(b.description);
	     			}
	     			return  endDate1.compareTo(endDate2);
	     		}
	    	});
	        list = aryPastDueTasks;
	    }
	    else {
	    	// An id that is none of the three task segments yields an empty list.
	    	list = new ArrayList<VMMTask>();
		}
		return list;
    }
    
    /**
     * Sorts in place and returns the same list. Each comparison reads sort_by and order_by from
     * UserPreferences: 0 due date, 1 assigned date, 2 city, 3 name, 4 manager, 5 project type, 6
     * work order number. An order_by of 0 sorts ascending and any other value descending.
     */
    public ArrayList<VMMProject> sortProjectList(ArrayList<VMMProject> unsortedArrayList)  
    {
       Collections.sort(unsortedArrayList, new Comparator<VMMProject>(){
        		@Override
        		public int compare(VMMProject a, VMMProject b)
        		{
        			switch(UserPreferences.getInstance().getSort_by())
        			{
        			case 0:
        				Date first = Utilities.projectDueDate(a.id);
            			Date second = Utilities.projectDueDate(b.id);
            			
            		    if(UserPreferences.getInstance().getOrder_by() == 0)
            		    	return first.compareTo(second);
            		    else
            		    	return second.compareTo(first);
        			case 1:
        				Date datefirst = Utilities.projectAssignedDate(a.id);
            			Date datesecond = Utilities.projectAssignedDate(b.id);
            			
            		    if(UserPreferences.getInstance().getOrder_by() == 0)
            		    	return datefirst.compareTo(datesecond);
            		    else
            		    	return datesecond.compareTo(datefirst);
        			case 2:
        				String city1 = a.unitcity;
            			String city2 = b.unitcity;
            			
            		    if(UserPreferences.getInstance().getOrder_by() == 0)
            		    	return city1.compareTo(city2);
            		    else
            		    	return city2.compareTo(city1);
        			case 3:
        				String name1 = a.name;
            			String name2 = b.name;
            			
            		    if(UserPreferences.getInstance().getOrder_by() == 0)
            		    	return name1.compareTo(name2);
            		    else
            		    	return name2.compareTo(name1);
        			case 4:
        				String manager1 = a.managername;
            			String manager2 = b.managername;
            			
            		    if(UserPreferences.getInstance().getOrder_by() == 0)
            		    	return manager1.compareTo(manager2);
            		    else
            		    	return manager2.compareTo(manager1);
        			case 5:
        				String type1 = a.project_type;
            			String type2 = b.project_type;
            			
            		    if(UserPreferences.getInstance().getOrder_by() == 0)
            		    	return type1.compareTo(type2);
            		    else
            		    	return type2.compareTo(type1);
        			case 6:
        				Integer wo1 = a.work_order_number;
        				Integer wo2 = b.work_order_number;
            			
            		    if(UserPreferences.getInstance().getOrder_by() == 0)
            		    	return wo1.compareTo(wo2);
            		    else
            		    	return wo2.compareTo(wo1);
        			default:
        				DateTime date1= DateTime.parse(Utilities.projectDueDate(a.id).toString());
            			DateTime date2= DateTime.parse(Utilities.projectDueDate(b.id).toString());
            		    if(UserPreferences.getInstance().getOrder_by() == 0)
            		    	return date1.compareTo(date2);
            		    else
            		    	return date2.compareTo(date1);
        			}
        		}
       });  
       return unsortedArrayList;
    }
    
    //Reload project listview
    public void reloadProjectData(final ArrayList<VMMProject> projectListParam) {
        // Posted to the UI thread because callers include Retrofit and Bolts callbacks; a new
        // adapter is built on each call.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
            	ProjectListAdapter projectListAdapter = new ProjectListAdapter(ProjectListActivity.this,projectListParam);
                lvProjectList.setAdapter(projectListAdapter);
            }
        });            

    }
    
    //Reload task listview
    public void reloadTaskData(final ArrayList<VMMTask> taskListParam) {
    	runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
            	TaskListAdapter taskListAdapter = new TaskListAdapter(ProjectListActivity.this,taskListParam);
                lvProjectList.setAdapter(taskListAdapter);
            }
        });
        
    }

    
    
    // Derives each project's status from its tasks and drops pending-only projects
    public void setProjectStatus()
    {
		ArrayList<VMMTask> globalTaskList;
		ArrayList<VMMTask> filteredTaskList;
		int flagPending = 0;
		int flagScheduled = 0;
		int flagConfirmed = 0;
		int flagStarted = 0;
		int flagCompleted = 0;
		int flagDeclined = 0;
		int taskNum = 0;
		// Both lists are emptied first. taskList is refilled below, while projectList stays empty
		// until the caller's filter step replaces it.
		projectList.clear();
		taskList.clear();
        if(Global.getInstance().projectList != null && Global.getInstance().projectList.size() != 0)
        {
        	ArrayList<VMMProject> tempList = new ArrayList<VMMProject>();
        	for(VMMProject project : Global.getInstance().projectList){
        		globalTaskList = Global.getInstance().taskMap.get(project.id);

        		// A project with no task entry, or an empty one, is kept with the status it
        		// already has.
        		if(globalTaskList!= null && globalTaskList.size() != 0){
	        		filteredTaskList = new ArrayList<VMMTask>();
	        		for(VMMTask task : globalTaskList){
	        			taskNum ++;
	        			// Pending and unrecognised statuses are counted together and dropped from
	        			// the stored list. Only Scheduled, Confirmed and Started tasks feed the
	        			// task-mode list.
	        			if("Pending".equalsIgnoreCase(task.status)) 
	        				flagPending ++;
	        			else if("Scheduled".equalsIgnoreCase(task.status)) {
	        				flagScheduled ++;
	        				filteredTaskList.add(task);
	        				taskList.add(task);
	        			}
	        			else if("Confirmed".equalsIgnoreCase(task.status)) {
	        				flagConfirmed ++;
	        				filteredTaskList.add(task);
	        				taskList.add(task);
	        			}
	        			else if("Started".equalsIgnoreCase(task.status)) {
	        				flagStarted ++;
	        				filteredTaskList.add(task);
	        				taskList.add(task);
	        			}
	        			else if("Completed".equalsIgnoreCase(task.status)) {
	        				flagCompleted ++;
	        				filteredTaskList.add(task);
	        			}
	        			else if("Declined".equalsIgnoreCase(task.status)) {
	        				flagDeclined ++;
	        				filteredTaskList.add(task);
	        			} else {
	        				flagPending++;
	        			}
	        		}
	        		// From here the project's stored list holds only tasks of the five known
	        		// non-Pending statuses, so a later call counts no Pending tasks for it.
	        		Global.getInstance().taskMap.put(project.id, filteredTaskList);
	        		// Projects whose tasks are all Pending or unrecognised are dropped. Otherwise
	        		// the first matching rule wins: any Declined, then any Scheduled as Open, then
	        		// Confirmed, then Started, then Completed. Example: Scheduled, Completed and
	        		// Pending give Open, keep two tasks and add the Scheduled one to taskList.
	        		if(taskNum != 0 && taskNum != flagPending)
	        		{
	        			if(flagDeclined > 0)
	        			{
	        				project.status = "Declined";
	        				tempList.add(project);
	        			}
	        				
	        			else if(flagScheduled > 0)
	        			{
	        				project.status = "Open";
	        				tempList.add(project);
	        			}
	        			else if(flagConfirmed > 0)
	        			{
	        				project.status = "Confirmed";
	        				tempList.add(project);
	        			}
	        			else if(flagStarted > 0)
	        			{
	        				project.status = "Started";
	        				tempList.add(project);
	        			}
	        			else if(flagCompleted == taskNum || flagCompleted == taskNum - flagPending)
	        			{
	        				project.status = "Completed";
	        				tempList.add(project);
	        			}
	        			else
	        			{
	        				project.status = "Pending";
	        			}
	        		} 
        		} else {
        			tempList.add(project);
        		}
        		// The counters are declared outside the loop, so they must be zeroed before the
        		// next project.
        		taskNum = 0;
        		flagPending = 0;
    			flagScheduled = 0;
    			flagCompleted = 0;
    			flagConfirmed  = 0;
    			flagStarted  = 0;
    			flagDeclined = 0;
        	}
        	// Global's list is refilled in place with the kept projects, keeping the same list
        	// object.
        	Global.getInstance().projectList.clear();
        	Global.getInstance().projectList.addAll(tempList);
        	// tmpTaskList holds every active task until the next setiFilterTasksBy narrows it.
        	tmpTaskList.clear();
        	tmpTaskList.addAll(taskList);
    	}
        else if(listMode == ProjectListModeProjects)
    		setiFilterProjectsBy(iFilterProjectsBy);
    	else if(listMode == ProjectListModeTasks)
    		setiFilterTasksBy(iFilterTasksBy);
        
    }
    
    public void showhideDetailsPanel(boolean showFlag)
    {
    	// Filling the labels and sliding the panel in use currentProject, so it must be set before
    	// showing; hiding only animates it away.
    	final LinearLayout layoutProjectDetail = (LinearLayout)findViewById(R.id.layout_DetailContent);
    	if(showFlag){
            final TextView lblProjectName = (TextView)findViewById(R.id.lblProjectName_Detail);
            final TextView lblAddress = (TextView)findViewById(R.id.lblAddress_Detail);
            final TextView lblManager = (TextView)findViewById(R.id.lblManager_Detail);
            final TextView lblWorkOrder = (TextView)findViewById(R.id.lblWorkOrder_Detail);
            final TextView lblDateCreated = (TextView)findViewById(R.id.lblDateCreated_Detail);
    		VMMProject project = new VMMProject(Global.getInstance().currentProject);
    		lblProjectName.setText(project.name);
            lblAddress.setText(project.address);
            lblManager.setText(project.managername);
            lblWorkOrder.setText(String.format("%d", project.work_order_number));
            Date dateCreated = Utilities.projectAssignedDate(project.id);
            // Creation date appears as weekday, month abbreviation, day and year in US English.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE. MMM.d  yyyy",Locale.US);
	    	lblDateCreated.setText(dateFormat.format(dateCreated));
	    	
	    	layoutProjectDetail.setVisibility(View.VISIBLE);
	    	// Show the project details
	    	Animation slidingInLeftToRightAnimation = AnimationUtils.loadAnimation(this, R.anim.inlefttoright);
	    	layoutProjectDetail.startAnimation(slidingInLeftToRightAnimation);
		}
    	else{
			// Hide the project details
	    	Animation slidingOutRightToLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.outrighttoleft);
	    	layoutProjectDetail.startAnimation(slidingOutRightToLeftAnimation);
	    	layoutProjectDetail.setVisibility(View.GONE);
    	}
    }
    
	//Open Punchlist list screen.
	public void openPunchlist() {
		Intent punchlistIntent = new Intent(this, PunchListActivity.class);
		startActivity(punchlistIntent);
    }
    //Open Task Details screen.
	public void openTaskDetails() {
		Intent taskDetailsIntent = new Intent(this, TaskDetailsActivity.class);
		startActivity(taskDetailsIntent);
    }

    /**
     * Bolts chain in three stages: the project list, then each project's tasks one after another,
     * then a final step that runs however the earlier stages ended.
     */
    void loadAllData(){
        dialog.setMessage("Loading Projects...");
        dialog.show();

        loadProjectList().continueWithTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Void> projectListTask) throws Exception {
                Task<Void> task = null;

                // A failed or cancelled project download has already shown its own message.
                // Returning a null task ends this stage with a null result, and the final step
                // still redraws from whatever Global holds.
                if(projectListTask.isCancelled() || projectListTask.isFaulted()) {
                    if(projectListTask.getError() != null){
                        projectListTask.getError().printStackTrace();
                    }
                    if (dialog.isShowing())
                        dialog.dismiss();
                    return task;
                }

                // With no open projects there are no tasks to fetch, so the chain goes straight to
                // its final step.
                if (Global.getInstance().projectList.size() == 0) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    return task;
                }
                Crashlytics.log(Log.INFO, TAG, "Project download completed.");
                if (dialog.isShowing())
                    dialog.setMessage("Loading Tasks...");

                // Download the tasks of each project one after another
                task = Task.forResult(null);
                // The projects are read while the chain is built, so it covers the list exactly as
                // downloaded.
                for(final VMMProject project : Global.getInstance().projectList){
                    task = task.continueWithTask(new Continuation<Void, Task<Void>>() {
                        @Override
                        public Task<Void> then(Task<Void> previousTask) throws Exception {
                            // A failed download is only logged; the next project is still fetched.
                            if(previousTask.isCancelled() || previousTask.isFaulted()){
                                if(previousTask.getError() != null)
                                    previousTask.getError().printStackTrace();
                            }
                            return loadProjectTasksForProjectID(UserPreferences.getInstance().getUser_token(), String.valueOf(project.id));
                        }
                    });
                }
                return task;
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> ignored) throws Exception {
                // all task analysed -> categorise Project status and push them to listView.
                setProjectStatus();
                if(listMode == ProjectListModeProjects)
                    setiFilterProjectsBy(iFilterProjectsBy);
                else
                    setiFilterTasksBy(iFilterTasksBy);


                if (dialog.isShowing())
                    dialog.dismiss();

                // Only a pull-triggered load ends the pull-to-refresh animation.
                if (isRefreshed) {
                    isRefreshed = false;
                    lvProjectList.onRefreshComplete();
                    return null;
                } else {
                    return null;
                }
            }
        });
    }

    void getUserProfileByToken(String token)
    {
    	UserClient.getInstance().getUserProfileByToken(token, new Callback<Object>() {
 
			@Override
			public void success(Object o, Response response) {
				// The profile is nested under the user key of the response.
				Map<String, Object> userProfile = (Map<String, Object>)((Map<String, Object>) o).get("user");

	    		if(!Utilities.isEmpty(userProfile.get("email").toString()))
	    		{
	    			// receive_alerts stores the inverse of push_notification_flag: 1 gives 0 and 0
	    			// gives 1, and parseDouble accepts both the 1 and 1.0 text forms. An empty
	    			// flag gives 0.
	    			if(Utilities.isEmpty(userProfile.get("push_notification_flag").toString()))
	    				UserPreferences.getInstance().setReceive_alerts(0);
	    			else
	    				UserPreferences.getInstance().setReceive_alerts(1 - (int)Double.parseDouble(userProfile.get("push_notification_flag").toString()));
	    			setNotificationService();
	    			refreshMenu();
	    		}
			}
			
			// Failures are ignored, so the stored preferences keep their values.
			@Override
			public void failure(RetrofitError error) {
			}
		});
    }

    /**
     * Wraps the Retrofit callback in a Bolts task through a TaskCompletionSource; each path below
     * ends in exactly one setResult or setError, which lets loadAllData continue.
     */
    Task<Void> loadProjectList(){
        final TaskCompletionSource<Void> tcs = new TaskCompletionSource<Void>();
        ProjectClient.getInstance().loadProjectList(UserPreferences.getInstance().getUser_token(), new Callback<Object>() {

            @Override
            public void success(Object o, Response response) {
                ArrayList<Map<String, String>> aryResults;
                // The global list is emptied before parsing, so a parse failure leaves it empty.
                if(Global.getInstance().projectList == null)
                    Global.getInstance().projectList = new ArrayList<VMMProject>();
                else Global.getInstance().projectList.clear();

                VMMProject[] projectArray = null;
                try {
                    aryResults = (ArrayList<Map<String, String>>) o;
                    // The generic map list is turned back into JSON so that VMMProjectDeserializer
                    // can build the project objects.
                    JSONArray jsonArray = new JSONArray(new Gson().toJson(aryResults));
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(VMMProject.class, new VMMProjectDeserializer()).create();

                    projectArray = gson.fromJson(jsonArray.toString(), VMMProject[].class);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (dialog.isShowing())
                        dialog.dismiss();

                    if (isRefreshed) {
                        isRefreshed = false;
                        lvProjectList.onRefreshComplete();
                    }
                    e.printStackTrace();
                    new CreateToast(getBaseContext(), "Server Error\nContact customer support for more information.");
                    tcs.setError(e);
                    return;
                }

                for(VMMProject project:projectArray)
                {
                    // Only projects flagged open are kept.
                    if(project.is_open == true)
                    {
                        // Joins street, city, state and zip with commas, skipping empty parts.
                        // Example: street A, city B, no state and zip C give A, B, C.
                        String address = project.unitaddress;
                        if(!Utilities.isEmpty(project.unitcity)) address = address + ", " + project.unitcity;
                        if(!Utilities.isEmpty(project.unitstate)) address = address + ", " + project.unitstate;
                        if(!Utilities.isEmpty(project.unitzipcode)) address = address + ", " + project.unitzipcode;

                        // Text left with nothing but commas and spaces, as judged by
                        // Utilities.isEmpty, becomes an empty address.
                        if(Utilities.isEmpty(address.replace(",", "").replace(" ", "")))
                            address = "";

                        project.address =  address;

                        Global.getInstance().projectList.add(project);
                    }
                }
                tcs.setResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                // Every Retrofit failure, whatever its kind, shows the offline message.
                new CreateToast(ProjectListActivity.this, "You are currently offline.\nYou must be connected to wifi or your cellular network to perform actions.");

                if (isRefreshed) {
                    isRefreshed = false;
                    lvProjectList.onRefreshComplete();
                }

                if (dialog.isShowing())
                    dialog.dismiss();

                tcs.setError(error);
            }
        });
        return tcs.getTask();
    }

    /**
     * Loads one project's tasks into Global.taskMap under the project id parsed as an int. Pending
     * tasks are dropped on arrival, unless all are Pending.
     */
    Task<Void> loadProjectTasksForProjectID(String strUserToken, final String strProjectID){
        final TaskCompletionSource<Void> tcs = new TaskCompletionSource<Void>();
        Crashlytics.log(Log.INFO, TAG, String.format("Start downloading task for project ID %s", strProjectID));
        TaskClient.getInstance().loadTasksByProjectID(strUserToken, strProjectID, new Callback<Object>() {

            @Override
            public void success(Object o, Response response) {
                ArrayList<Map<String, String>> aryResults;
                VMMTask[] taskArray = null;
                try {
                    aryResults = (ArrayList<Map<String, String>>) o;
                    JSONArray jsonArray = new JSONArray(new Gson().toJson(aryResults));
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(VMMTask.class, new VMMTaskDeserializer()).create();
                    taskArray = gson.fromJson(jsonArray.toString(), VMMTask[].class);
                    Crashlytics.log(Log.INFO, TAG, String.format("Tasks downloaded successfully for project ID %s", strProjectID));
                } catch (Exception e) {
                    Crashlytics.log(Log.INFO, TAG, String.format("Failed to parse downloaded tasks for project ID %s", strProjectID));
                    e.printStackTrace();
                    // A parse failure stores nothing, so the project keeps any earlier task entry.
                    tcs.setError(e);
                    return;
                }
                // Example: tasks Pending and Started store only the Started one, while two Pending
                // tasks are both stored.
                ArrayList<VMMTask> downloadedTaskList = new ArrayList<VMMTask>(Arrays.asList(taskArray));
                ArrayList<VMMTask> taskListToAdd = new ArrayList<VMMTask>();
                for(VMMTask task : downloadedTaskList)
                    if(!"Pending".equalsIgnoreCase(task.status))
                        taskListToAdd.add(task);

                // Pending tasks alone are kept, so that setProjectStatus drops the project.
                Global.getInstance().taskMap.put(Integer.parseInt(strProjectID), taskListToAdd.isEmpty() ? downloadedTaskList : taskListToAdd);
                tcs.setResult(null);
            }
            @Override
            public void failure(RetrofitError retrofitError) {
                retrofitError.printStackTrace();
                Crashlytics.log(Log.INFO, TAG, String.format("Failed to download tasks for project ID %s", strProjectID));
                tcs.setError(retrofitError);
            }
        });
        return tcs.getTask();
    }    

    
    /**
     * Refetches one project, rebuilds its address and replaces the cached project with the same
     * id, or appends it. It then re-derives statuses and redraws. Unlike loadProjectList, is_open
     * is not checked here.
     */
    public void loadProjectById(final String strProjectID) {
    		   	
        ProjectClient.getInstance().loadProjectByID(UserPreferences.getInstance().getUser_token(), strProjectID, new Callback<Object>() {

        	@Override
			public void success(Object o, Response response) {
        		// Dismissing here also ends a spinner shown for a push notification, even while a
        		// task fetch started by the same notification is still running.
        		if (dialog.isShowing())
        			dialog.dismiss();
        		String projectJson;
                try {
                	projectJson = new Gson().toJson(o);
		        } catch (Exception e) {
		            e.printStackTrace();
                    new CreateToast(getBaseContext(),"Server side error. Please contact your customer support for more information.");
		            return;
		        }
                Gson gson = new GsonBuilder()
                	.registerTypeAdapter(VMMProject.class, new VMMProjectDeserializer()).create();
                VMMProject project = gson.fromJson(projectJson, VMMProject.class);
    	        
    			String address = project.unitaddress;
    				if(!Utilities.isEmpty(project.unitcity)) address = address + ", " + project.unitcity;
    				if(!Utilities.isEmpty(project.unitstate)) address = address + ", " + project.unitstate;
    				if(!Utilities.isEmpty(project.unitzipcode)) address = address + ", " + project.unitzipcode;
    				if(Utilities.isEmpty(address.replace(",", "").replace(" ", "")))
    					address = "";
    				
        		project.address =  address;
                int indexToReplace = -1;
                for(int i =0; i< Global.getInstance().projectList.size(); i++)
    			{
                    VMMProject componentProject = Global.getInstance().projectList.get(i);
                    if(project.id.longValue() == componentProject.id.longValue())
                    {
                    	indexToReplace = i;
                    	break;
                    }
    			}
                if(indexToReplace == -1) {
                    Global.getInstance().projectList.add(project);
                }
                else {
                	Global.getInstance().projectList.set(indexToReplace, project);
                }

                // A newly appended project with no task entry keeps its server status until
                // loadTaskById stores its task.
                setProjectStatus();
                if(listMode == ProjectListModeProjects)
                    setiFilterProjectsBy(iFilterProjectsBy);
                else
                    setiFilterTasksBy(iFilterTasksBy);            
            }
            
        @Override
		public void failure(RetrofitError error) {
            if (dialog.isShowing())
                dialog.dismiss();
            error.printStackTrace();
            new CreateToast(getBaseContext(), "You are currently offline.\nYou must be connected to wifi or your cellular network to perform actions.");
		}
	});
    }
    
    /**
     * Fetches a single task and replaces the cached task with the same id, or appends it if none
     * matches.
     */
    public void loadTaskById(final String strProjectID, final String strTaskID) {
		
        TaskClient.getInstance().loadTaskByTaskID(UserPreferences.getInstance().getUser_token(), strProjectID, strTaskID, new Callback<Object>() {

        	@Override
			public void success(Object o, Response response) {
        		if (dialog.isShowing())
        			dialog.dismiss();
        		String taskJson;
                try {
                	taskJson = new Gson().toJson(o);
		        } catch (Exception e) {
		            e.printStackTrace();
                    new CreateToast(getBaseContext(),"Server side error. Please contact your customer support for more information.");
                    Crashlytics.log(Log.ERROR, TAG, "Push Notification Issue : Cannot retrieve Task detail by id.");
		            return;
		        }
                Gson gson = new GsonBuilder()
                	.registerTypeAdapter(VMMTask.class, new VMMTaskDeserializer()).create();
                VMMTask newTask = gson.fromJson(taskJson, VMMTask.class);
				// The map is keyed by the project id parsed as an int, the same key
				// loadProjectTasksForProjectID uses.
				ArrayList<VMMTask> globalTaskList = Global.getInstance().taskMap.get(Integer.parseInt(strProjectID));
				if(globalTaskList == null)
					globalTaskList = new ArrayList<VMMTask>();
				int index = -1;
				for(int i =0; i< globalTaskList.size(); i++)
				{
					VMMTask task = globalTaskList.get(i);
					if(Long.parseLong(strTaskID) == task.id.longValue())
					{
						index = i;
						break;
					}
				}
				if(index > -1)
					globalTaskList.set(index, newTask);
				else
					globalTaskList.add(newTask);
				// If the project is not in Global's list, the task is stored but setProjectStatus
				// never reads it.
				Global.getInstance().taskMap.put(Integer.parseInt(strProjectID), globalTaskList);
                // setProjectStatus filters the stored list again, so a task updated to Pending is
                // removed from it.
                setProjectStatus();
                if(listMode == ProjectListModeProjects)
                	setiFilterProjectsBy(iFilterProjectsBy);
                else
                	setiFilterTasksBy(iFilterTasksBy);
            }
			
        @Override
			public void failure(RetrofitError error) {
	            if (dialog.isShowing())
	                dialog.dismiss();
	            error.printStackTrace();
	            new CreateToast(getBaseContext(), "You are currently offline.\nYou must be connected to wifi or your cellular network to perform actions.");
	            Crashlytics.log(Log.ERROR, TAG, "Push Notification Issue : Cannot retrieve Task detail by id.");
			}
		});
    }

    public void loadUserSettingsByToken(String strUserToken) {

        UserClient.getInstance().getUserSettingsByToken(strUserToken, new Callback<Object>() {

            @Override
            public void success(Object o, Response response) {
                Map<String, Object> mapObj = (Map<String, Object>) o;
                
                // An empty map is only logged; the settings keep their previous values.
                if(mapObj.size()==0){
                    Log.d(TAG, "Error in loading user settings");
                }
                else{
                	// Each group has its own try, so a bad service-window value does not stop the
                	// custom fields. parseBoolean yields true only for the text true, in any
                	// letter case.
                	try
                	{
                		Global.getInstance().userSetting.punch_list_editable_service_window = Boolean.parseBoolean(mapObj.get("punch_list_editable_service_window").toString());
                	} catch(Exception e){
                		e.printStackTrace();
                	}
                	try
                	{
                		// Within this group a failure skips the remaining fields, which keep their
                		// previous values.
                		Global.getInstance().userSetting.wo_custom_field1 = Utilities.getActualStringFromMap(mapObj.get("wo_custom_field1"));
                		Global.getInstance().userSetting.wo_custom_field2 = Utilities.getActualStringFromMap(mapObj.get("wo_custom_field2"));
                		Global.getInstance().userSetting.wo_custom_field3 = Utilities.getActualStringFromMap(mapObj.get("wo_custom_field3"));
                		Global.getInstance().userSetting.wo_custom_field4 = Utilities.getActualStringFromMap(mapObj.get("wo_custom_field4"));
                		Global.getInstance().userSetting.wo_custom_field5 = Utilities.getActualStringFromMap(mapObj.get("wo_custom_field5"));
                		Global.getInstance().userSetting.wo_custom_field6 = Utilities.getActualStringFromMap(mapObj.get("wo_custom_field6"));
                	} catch(Exception e)
                	{
                		e.printStackTrace();
                	}
                	Crashlytics.log(Log.INFO, "ProjectListActivity", "User Settings Downloaded");
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                retrofitError.printStackTrace();
                Crashlytics.log(Log.ERROR, "ProjectListActivity", "Failed to Download User Settings");
            }
        });
    }
}
