/*
 * Data record for one task carrying a project_id: identifiers, flags, quantities, cost and charge
 * figures, free-text comments, dates and a status string. It can be built from every field, copied
 * field by field from another task, and printed as JSON through Gson. No field is derived from any
 * other here, so values such as total_cost, profit or owner_charge hold whatever the caller
 * passed. Global keeps lists of these in taskMap and a selected one in currentTask.
 */
package com.quanenix.vmm.models;

import com.google.gson.Gson;

public class VMMTask {

	public Integer id;
	public Integer project_id;
	public Integer category_id;
	public Integer list_order;
	public Integer vendor_id;

	public Boolean is_standardized;
	public Boolean is_flat_rate;
	public Boolean apply_cost_to_pet_fee;

	/**
	 * Boxed Doubles: arithmetic on a field left null throws NullPointerException when it is
	 * unboxed, so code reading these should check for null.
	 */
	public Double  quantity;
	public Double  labor_cost;
	public Double  material_cost;

	public Double  retail;
	public Double  margin;
	public Double  profit;
	public Double  total_cost;
	
	public Double  square_feet;
	public Double  linear_feet;
	
	public Double  total_retail;
	public Double  tenant_percentage;
	public Double  owner_percentage;
	public Double  tenant_charge;
	public Double  owner_charge;
	
	/**
	 * Dates and service window bounds are plain Strings, with no parsing or format check in this
	 * class.
	 */
	public String  description;
	public String  comments;
	public String  vendor_comments;
	public String  created_at;
	public String  updated_at;
	public String  turnover_comments;
	public String  start_date;
	public String  end_date;
	public String  service_window_from;
	public String  service_window_to;
	public String  status;

	/**
	 * Thirty-three positional arguments in runs of the same type (five Integers, three Booleans,
	 * fourteen Doubles, eleven Strings), so misordered arguments within a run compile silently;
	 * match the declared order exactly.
	 */
	public VMMTask(Integer id, Integer project_id, Integer category_id, Integer list_order, Integer vendor_id, 
			       Boolean is_standardized, Boolean is_flat_rate, Boolean apply_cost_to_pet_fee, 
			       Double  quantity, Double  labor_cost, Double material_cost,
			       Double  retail, Double margin, Double  profit, Double total_cost,  
			       Double square_feet, Double linear_feet,
			       Double total_retail, Double tenant_percentage, Double owner_percentage,
			       Double tenant_charge, Double owner_charge,
			       String  description, String comments, String vendor_comments, String created_at, String updated_at,
			       String turnover_comments, String start_date, String end_date, 
			       String service_window_from, String service_window_to, String status) {
		
		super();
		
		this.id = id;
		this.project_id = project_id;
		this.category_id = category_id;
		this.list_order = list_order;
		this.vendor_id = vendor_id;
		
		this.is_standardized = is_standardized;
		this.is_flat_rate = is_flat_rate;
		this.apply_cost_to_pet_fee = apply_cost_to_pet_fee;
		this.quantity = quantity;
		
		this.labor_cost = labor_cost;
		this.material_cost = material_cost;
		
		this.retail = retail;
		this.margin = margin;
		this.profit = profit;
		this.total_cost = total_cost;
	
		this.square_feet = square_feet;
		this.linear_feet = linear_feet;
		
		this.total_retail = total_retail;
		this.tenant_percentage = tenant_percentage;
		this.owner_percentage = owner_percentage;
		this.tenant_charge = tenant_charge;
		this.owner_charge = owner_charge;
		
		this.description = description;
		this.comments = comments;
		this.vendor_comments = vendor_comments;
		this.created_at = created_at;
		this.updated_at = updated_at;
		this.turnover_comments = turnover_comments;
		this.start_date = start_date;
		this.end_date = end_date;
		this.service_window_from = service_window_from;
		this.service_window_to = service_window_to;
		this.status = status;
	}
	
	/**
	 * Copies all thirty-three field references; because Integer, Boolean, Double and String are
	 * immutable, reassigning a field on the copy leaves task unchanged, so the copy can be edited
	 * while the original keeps its values. A null task throws NullPointerException.
	 */
	public VMMTask (VMMTask task)
	{
		this.id = task.id;
		this.project_id = task.project_id;
		this.category_id = task.category_id;
		this.list_order = task.list_order;
		this.vendor_id = task.vendor_id;
		
		this.is_standardized = task.is_standardized;
		this.is_flat_rate = task.is_flat_rate;
		this.apply_cost_to_pet_fee = task.apply_cost_to_pet_fee;
		this.quantity = task.quantity;
		
		this.labor_cost = task.labor_cost;
		this.material_cost = task.material_cost;
		
		this.retail = task.retail;
		this.margin = task.margin;
		this.profit = task.profit;
		this.total_cost = task.total_cost;

		this.square_feet = task.square_feet;
		this.linear_feet = task.linear_feet;
		
		this.total_retail = task.total_retail;
		this.tenant_percentage = task.tenant_percentage;
		this.owner_percentage = task.owner_percentage;
		this.tenant_charge = task.tenant_charge;
		this.owner_charge = task.owner_charge;
		
		this.description = task.description;
		this.comments = task.comments;
		this.vendor_comments = task.vendor_comments;
		this.created_at = task.created_at;
		this.updated_at = task.updated_at;
		this.turnover_comments = task.turnover_comments;
		this.start_date = task.start_date;
		this.end_date = task.end_date;
		this.service_window_from = task.service_window_from;
		this.service_window_to = task.service_window_to;
		this.status = task.status;
	}
	
	@Override
	public String toString() {
		
		// Gson serializes the instance fields by reflection; under its default settings null
		// fields are omitted, so a task built with null values prints without those keys.
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return json;
	}
}
