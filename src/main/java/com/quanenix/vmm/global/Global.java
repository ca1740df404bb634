/*
 * Holds app-wide constants and one shared, eagerly created instance whose public, mutable fields
 * hold a current project, task, time segment, media list, task lists and user setting. Callers
 * reach the instance only through getInstance and then read or assign those fields directly.
 */
package com.quanenix.vmm.global;

import com.quanenix.vmm.models.VMMMedia;
import com.quanenix.vmm.models.VMMProject;
import com.quanenix.vmm.models.VMMTask;
import com.quanenix.vmm.models.VMMTimeSegment;
import com.quanenix.vmm.models.VMMUserSetting;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Global {
    public static final String appVersionNumber						= "3.9.5.0";
	public static final String CLIENT_ID							= "YOUR_CLIENT_ID";
	public static final String CLIENT_SECRET						= "YOUR_CLIENT_SECRET";

	public static final int DEFAULT_PHOTO_COMPRESSION_RATE 			= 100;
	public static final long requestTimeLimit                       = 300;
    public static final float PASSCODE_DURATIONSLIDEBAR_LIMIT       = 140;

    /**
     * Built when the class is first loaded, so getInstance never returns null and needs no lazy
     * check.
     */
    private static final Global _theInstance 						= new Global();

	// settings
	public boolean isLocked 										= false;	
	public int PASSCODE_DURATION_LINMIT 							= 540;
	
	public VMMProject currentProject;
	public VMMTask currentTask;
	
	public Integer taskIDUpdatedByVendor;
	
	public ArrayList<VMMProject> projectList;

	public LinkedHashMap<Integer, ArrayList<VMMTask>> taskMap 		= null;

	public ArrayList<VMMTimeSegment>  currentTimeSegmentList;
	public ArrayList<VMMMedia>  	  currentMediaList;

	public VMMTimeSegment  			  currentTimeSegment;
	public int						  currentTimeSegmentNumber		= 1;
    
	public VMMUserSetting userSetting								= new VMMUserSetting();
	
	/**
	 * Private so the static field above stays the only instance; it starts with an empty
	 * insertion-ordered task map and taskIDUpdatedByVendor at -1 rather than null.
	 */
	private Global() {
		super();
	    taskMap							= new LinkedHashMap<Integer, ArrayList<VMMTask>>();
		
		taskIDUpdatedByVendor			= -1;
	}
	
	public static Global getInstance() {
        return _theInstance;
    }
}
