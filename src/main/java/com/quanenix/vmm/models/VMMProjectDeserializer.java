/*
 * Gson adapter that builds a VMMProject from one JSON object by reading each key separately, with
 * every read wrapped in its own try block so a missing key, JSON null or unconvertible value keeps
 * the default declared at the top instead of aborting. Once the unit address parts are known it
 * composes the full address string, and at the end it passes all values positionally to the
 * forty-argument VMMProject constructor.
 */
package com.quanenix.vmm.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.quanenix.vmm.data.Utilities;

import java.lang.reflect.Type;

public class VMMProjectDeserializer implements JsonDeserializer<VMMProject> {

	@Override
	public VMMProject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		
		// Stays null only until the single construction call at the end; the method never returns
		// null.
		VMMProject project 		 = null;

		// Unchecked cast: anything other than a JSON object throws ClassCastException out of
		// deserialize instead of using the defaults.
		JsonObject jo 			 = (JsonObject) json;

		// Integer ids default to 0, so the resulting project never carries a null id, even when
		// the JSON omits them.
		Integer id                 	   = 0; 	
		Integer company_id             = 0; 	
		Integer user_id                = 0;         
		Integer client_id        	   = 0;                	
		Integer building_id      	   = 0;                  	
		Integer lease_id 		       = 0; 	              
		Integer portfolio_id 	       = 0; 	              
		Integer unit_id 			   = 0;                  
		Integer work_order_number      = 0; 

		String name                  = ""; 
		String description           = ""; 
		String unitaddress           = ""; 				
		String unitcity              = ""; 
		String unitstate             = ""; 	
		String unitzipcode           = ""; 	
		String address           	 = ""; 	
		// Non-empty defaults apply when a key is absent: status "Pending", vacancy "Vacant", and
		// both timestamps set to the current time from Utilities.getCurrentDateTime.
		String status                = "Pending"; 	
		String tenant_name           = ""; 	
		String managername           = ""; 	
		String project_type          = ""; 
		String settings              = ""; 
		String vacancy               = "Vacant"; 
		String stage             	 = ""; 
		String created_at 			 = Utilities.getCurrentDateTime();
		String updated_at        	 = Utilities.getCurrentDateTime(); 
		String date_submitted    	 = ""; 
		String turnover_date     	 = ""; 
		
		Double unitLat               = 0.0; 
		Double unitLng               = 0.0; 
		Double cost           		 = 0.0; 			
		Double retail                = 0.0; 
		Double profit                = 0.0;		
		Double margin 				 = 0.0; 
		Double security_deposit_held 	    = 0.0; 
		Double pet_fee_deposit_held 		= 0.0; 
		Double security_deposit_refund      = 0.0; 
		Double pet_deposit_left             = 0.0; 
		Double labor_cost                   = 0.0; 
		Double material_cost                = 0.0;
		
		Boolean is_open                     = false;

		try {
			// jo.get returns null for a missing key, so the NullPointerException lands in the
			// catch; a numeric string such as "42" still parses because Gson's getAsInt falls back
			// to parsing the string, while "abc" throws NumberFormatException and keeps 0.
			id = jo.get("id").getAsInt();
		} catch (Exception ex) {
			id = 0;
		}

		try {
			company_id = jo.get("company_id").getAsInt();
		} catch (Exception ex) {
		}

		try {
			user_id = jo.get("user_id").getAsInt();
		} catch (Exception ex) {
		}
		
		try {
			client_id = jo.get("client_id").getAsInt();
		} catch (Exception ex) {
		}
		
		try {
			building_id = jo.get("building_id").getAsInt();
		} catch (Exception ex) {
		}

		try {
			lease_id = jo.get("lease_id").getAsInt();
		} catch (Exception ex) {
		}
		
		try {
			portfolio_id = jo.get("portfolio_id").getAsInt();
		} catch (Exception ex) {
		}
		
		try {
			unit_id = jo.get("unit_id").getAsInt();
		} catch (Exception ex) {
		}
		
		try {
			work_order_number = jo.get("work_order_number").getAsInt();
		} catch (Exception ex) {
		}
		
		try {
			name = Utilities.getActualString(jo.get("name").getAsString());				
		} catch (Exception ex) {
		}

		try {
			description = Utilities.getActualString(jo.get("description").getAsString());	
		} catch (Exception ex) {
		}

		try {
			unitaddress = Utilities.getActualString(jo.get("unitaddress").getAsString());	
		} catch (Exception ex) {
		}

		try {
			unitcity = Utilities.getActualString(jo.get("unitcity").getAsString());			
		} catch (Exception ex) {
		}
		
		try {
			unitstate = Utilities.getActualString(jo.get("unitstate").getAsString());		
		} catch (Exception ex) {
		}
		
		try {
			unitzipcode = Utilities.getActualString(jo.get("unitzipcode").getAsString());					
		} catch (Exception ex) {
		}
		
		// Built here, after the four parts are parsed, and never read from JSON. Example: "12 Elm
		// St", "Austin", "TX", "78701" give "12 Elm St, Austin, TX, 78701"; if all four keys are
		// missing the result is ", , , " because empty parts still get their separators.
		address = unitaddress + ", " + unitcity + ", " + unitstate + ", " + unitzipcode;
		
		try {
			status = Utilities.getActualString(jo.get("status").getAsString());					
		} catch (Exception ex) {
		}
		
		try {
			tenant_name = Utilities.getActualString(jo.get("tenant_name").getAsString());	
		} catch (Exception ex) {
		}
		
		try {
			managername = Utilities.getActualString(jo.get("managername").getAsString());	
		} catch (Exception ex) {
		}
		
		try {
			project_type = Utilities.getActualString(jo.get("project_type").getAsString());	
		} catch (Exception ex) {
		}

		try {
			settings = Utilities.getActualString(jo.get("settings").getAsString());			
		} catch (Exception ex) {
		}

		try {
			vacancy = Utilities.getActualString(jo.get("vacancy").getAsString());			
		} catch (Exception ex) {
		}

		try {
			stage = Utilities.getActualString(jo.get("stage").getAsString());			
		} catch (Exception ex) {
		}

		try {
			// Unlike the media adapter, a failed timestamp read needs no catch body here, because
			// the current time was already assigned as the default.
			created_at = Utilities.getActualString(jo.get("created_at").getAsString());	
		} catch (Exception ex) {
		}
		
		try {
			updated_at = Utilities.getActualString(jo.get("updated_at").getAsString());	
		} catch (Exception ex) {
		}
		
		try {
			date_submitted = Utilities.getActualString(jo.get("date_submitted").getAsString());	
		} catch (Exception ex) {
		}
		
		try {
			turnover_date = Utilities.getActualString(jo.get("turnover_date").getAsString());	
		} catch (Exception ex) {
		}
		
		try {
			// The JSON uses the keys unitlatitude and unitlongitude, which differ from the field
			// names unitLat and unitLng.
			unitLat = jo.get("unitlatitude").getAsDouble();	
		} catch (Exception ex) {
		}
		
		try {
			unitLng = jo.get("unitlongitude").getAsDouble();	
		} catch (Exception ex) {
		}
		
		try {
			cost = jo.get("cost").getAsDouble();	
		} catch (Exception ex) {
		}
		
		try {
			retail = jo.get("retail").getAsDouble();	
		} catch (Exception ex) {
		}
		
		try {
			profit = jo.get("profit").getAsDouble();	
		} catch (Exception ex) {
		}
		
		try {
			margin = jo.get("margin").getAsDouble();	
		} catch (Exception ex) {
		}
		
		try {
			security_deposit_held = jo.get("security_deposit_held").getAsDouble();	
		} catch (Exception ex) {
		}
		
		try {
			pet_fee_deposit_held = jo.get("pet_fee_deposit_held").getAsDouble();	
		} catch (Exception ex) {
		}
		
		try {
			security_deposit_refund = jo.get("security_deposit_refund").getAsDouble();	
		} catch (Exception ex) {
		}
		
		try {
			pet_deposit_left = jo.get("pet_deposit_left").getAsDouble();	
		} catch (Exception ex) {
		}
		
		try {
			labor_cost = jo.get("labor_cost").getAsDouble();	
		} catch (Exception ex) {
		}
		
		try {
			material_cost = jo.get("material_cost").getAsDouble();	
		} catch (Exception ex) {
		}

		try {
			// getAsBoolean on a JSON string parses it with Boolean.parseBoolean, so true or "true"
			// in any letter case gives true, while a numeric 1 gives false because "1" is not
			// "true".
			is_open = jo.get("is_open").getAsBoolean();	
		} catch (Exception ex) {
		}
		
		// Arguments are positional and must follow the constructor's exact order; address sits
		// between description and unitaddress, and unitLat and unitLng come before the money
		// figures.
		project = new VMMProject(id, company_id, user_id, 
								client_id, building_id, lease_id, portfolio_id, unit_id,
								work_order_number, name, description, address, unitaddress, 
								unitcity, unitstate, unitzipcode, status, tenant_name, managername, 
								project_type, settings, vacancy, stage, created_at, updated_at, date_submitted,
								turnover_date, 
								unitLat, unitLng, 
								cost, retail, profit, margin, security_deposit_held, pet_fee_deposit_held,
								security_deposit_refund, pet_deposit_left, labor_cost, material_cost, is_open);
		
		return project;
	}
	
}
