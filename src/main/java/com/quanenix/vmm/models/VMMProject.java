/*
 * Data record for one project, combining identifiers, unit location text, status strings,
 * coordinates and money figures. It can be built from every field at once (as
 * VMMProjectDeserializer does), copied from another instance, printed as JSON via Gson, and
 * recreated from an Android Parcel through CREATOR, which reads values back in one fixed sequence.
 * Every instance field is public and mutable, and the class derives no field from another.
 */
package com.quanenix.vmm.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class VMMProject implements Parcelable {
	
	public Integer id;
	public Integer company_id;
	public Integer user_id;
	public Integer client_id;
	public Integer building_id;
	public Integer lease_id;
	public Integer portfolio_id;
	public Integer unit_id;
	public Integer work_order_number;
	
	public String name; 
	public String description; 
	/**
	 * VMMProjectDeserializer fills address by joining unitaddress, unitcity, unitstate and
	 * unitzipcode; nothing in this class keeps it in step when those parts change.
	 */
	public String address; 	
	public String unitaddress; 		
	public String unitcity; 	
	public String unitstate; 		
	public String unitzipcode;			
	public String status;
	public String tenant_name; 
	public String managername; 
	public String project_type; 
	public String settings; 
	public String vacancy; 
	public String stage; 
	public String created_at; 
	public String updated_at;
	public String date_submitted;
	public String turnover_date;
	
	/**
	 * The deserializer reads unitLat and unitLng from the JSON keys unitlatitude and
	 * unitlongitude.
	 */
	public Double unitLat;
	public Double unitLng;
	public Double cost;
	public Double retail;
	public Double profit;
	public Double margin;
	public Double security_deposit_held;
	public Double pet_fee_deposit_held;
	public Double security_deposit_refund;
	public Double pet_deposit_left;
	public Double labor_cost;
	public Double material_cost;
	
	public Boolean is_open;

	/**
	 * Forty positional arguments, many sharing a type, so swapping two Strings or two Doubles
	 * compiles and silently stores values in the wrong fields; keep call sites in the exact
	 * declared order.
	 */
	public VMMProject (Integer id, Integer company_id, Integer user_id, 
					  Integer client_id, 
					  Integer building_id, 
					  Integer lease_id, 
					  Integer portfolio_id, 
					  Integer unit_id,
					  Integer work_order_number, 
					  String name, 
					  String description, 
					  String address, 
					  String unitaddress, 
					  String unitcity, 
					  String unitstate, 
					  String unitzipcode, 
					  String status, 
					  String tenant_name, 
					  String managername, 
					  String project_type, 
					  String settings, 
					  String vacancy, 
					  String stage, 
					  String created_at, 
					  String updated_at,
					  String date_submitted,
					  String turnover_date,
					  Double unitLat, 
					  Double unitLng,
					  Double cost,
					  Double retail,
					  Double profit,
					  Double margin,
					  Double security_deposit_held,
					  Double pet_fee_deposit_held,
					  Double security_deposit_refund,
					  Double pet_deposit_left,
					  Double labor_cost,
					  Double material_cost,
					  Boolean is_open) {
		
		super();
		
		this.id = id;
		this.company_id = company_id;
		this.user_id = user_id;
		this.client_id = client_id;
		this.building_id = building_id;
		this.lease_id = lease_id;
		this.portfolio_id = portfolio_id;
		this.unit_id = unit_id;
		this.work_order_number = work_order_number;
		this.name = name;
		this.description = description;
		this.address = address;
		this.unitaddress = unitaddress;
		this.unitcity = unitcity;
		this.unitstate = unitstate;
		this.unitzipcode = unitzipcode;
		this.status = status;
		this.tenant_name = tenant_name;
		this.managername = managername;
		this.project_type = project_type;
		this.settings = settings;
		this.vacancy = vacancy;
		this.stage = stage;
		this.created_at = created_at;
		this.updated_at = updated_at;
		this.date_submitted = date_submitted;
		this.turnover_date = turnover_date;
		
		this.unitLat = unitLat;
		this.unitLng = unitLng;
		this.cost = cost;
		this.retail = retail;
		this.profit = profit;
		this.margin = margin;
		this.security_deposit_held = security_deposit_held;
		this.pet_fee_deposit_held = pet_fee_deposit_held;
		this.security_deposit_refund = security_deposit_refund;
		this.pet_deposit_left = pet_deposit_left;
		this.labor_cost = labor_cost;
		this.material_cost = material_cost;
		
		this.is_open = is_open;
	}
	
	/**
	 * Copies every field reference; since all fields are immutable Integer, String, Double or
	 * Boolean values, later assignments on the copy leave proj unchanged. Passing null throws
	 * NullPointerException on the first read.
	 */
	public VMMProject (VMMProject proj)
	{
		this.id = proj.id;
		this.company_id = proj.company_id;
		this.user_id = proj.user_id;
		this.client_id = proj.client_id;
		this.building_id = proj.building_id;
		this.lease_id = proj.lease_id;
		this.portfolio_id = proj.portfolio_id;
		this.unit_id = proj.unit_id;
		this.work_order_number = proj.work_order_number;
		this.name = proj.name;
		this.description = proj.description;
		this.address = proj.address;
		this.unitaddress = proj.unitaddress;
		this.unitcity = proj.unitcity;
		this.unitstate = proj.unitstate;
		this.unitzipcode = proj.unitzipcode;
		this.status = proj.status;
		this.tenant_name = proj.tenant_name;
		this.managername = proj.managername;
		this.project_type = proj.project_type;
		this.settings = proj.settings;
		this.vacancy = proj.vacancy;
		this.stage = proj.stage;
		this.created_at = proj.created_at;
		this.updated_at = proj.updated_at;
		this.date_submitted = proj.date_submitted;
		this.turnover_date = proj.turnover_date;
		
		this.unitLat = proj.unitLat;
		this.unitLng = proj.unitLng;
		this.cost = proj.cost;
		this.retail = proj.retail;
		this.profit = proj.profit;
		this.margin = proj.margin;
		this.security_deposit_held = proj.security_deposit_held;
		this.pet_fee_deposit_held = proj.pet_fee_deposit_held;
		this.security_deposit_refund = proj.security_deposit_refund;
		this.pet_deposit_left = proj.pet_deposit_left;
		this.labor_cost = proj.labor_cost;
		this.material_cost = proj.material_cost;
		this.is_open = proj.is_open;
	}
	
	@Override
	public String toString() {
		
		// Gson reflects over the instance fields; under its default settings fields holding null
		// are left out of the JSON, and CREATOR is skipped because Gson ignores static fields.
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return json;
	}

	/**
	 * Returns 0 because no field is a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
	
	/**
	 * Android looks up this static CREATOR field by name to rebuild instances from a Parcel;
	 * newArray returns an array whose slots are all null.
	 */
	public static final Parcelable.Creator<VMMProject> CREATOR
	        = new Parcelable.Creator<VMMProject>() {
	    
		public VMMProject createFromParcel(Parcel in) {
	        return new VMMProject(in);
	    }
	
	    public VMMProject[] newArray(int size) {
	        return new VMMProject[size];
	    }
	};
	
	/**
	 * Consumes nine ints, eighteen strings, twelve doubles and one final int in exactly this
	 * sequence, because a Parcel stores no field names; any parcel given here has to hold the same
	 * types in the same sequence, or later values shift into the wrong fields.
	 */
	private VMMProject(Parcel in) {
		
		// readInt returns a primitive, so the Integer fields are never null after this
		// constructor, unlike with the main constructor, which accepts null.
		id = in.readInt();
		company_id = in.readInt();
		user_id = in.readInt();
		client_id = in.readInt();
		building_id = in.readInt();
		lease_id = in.readInt();
		portfolio_id = in.readInt();
		unit_id = in.readInt();
		work_order_number = in.readInt();
		name = in.readString();
		description = in.readString();
		address = in.readString();
		unitaddress = in.readString();
		unitcity = in.readString();
		unitstate = in.readString();
		unitzipcode = in.readString();
		status = in.readString();
		tenant_name = in.readString();
		managername = in.readString();
		project_type = in.readString();
		settings = in.readString();
		vacancy = in.readString();
		stage = in.readString();
		created_at = in.readString();
		updated_at = in.readString();
		date_submitted = in.readString();
		turnover_date = in.readString();
		
		unitLat = in.readDouble();
		unitLng = in.readDouble();
		cost = in.readDouble();
		retail = in.readDouble();
		profit = in.readDouble();
		margin = in.readDouble();
		security_deposit_held = in.readDouble();
		pet_fee_deposit_held = in.readDouble();
		security_deposit_refund = in.readDouble();
		pet_deposit_left = in.readDouble();
		labor_cost = in.readDouble();
		material_cost = in.readDouble();
				
		// is_open arrives as an int; any nonzero value, such as 1 or -1, becomes true and 0
		// becomes false.
		is_open = in.readInt() != 0;
	}
}
