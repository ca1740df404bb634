/*
 * Data holder with no behaviour: one boolean and six string fields, all public, so whatever fills
 * Global.userSetting sets them directly.
 */
package com.quanenix.vmm.models;

/**
 * The user's settings, read from the server by ProjectListActivity.loadUserSettingsByToken and held
 * in Global.userSetting.
 */
public class VMMUserSetting {

	public boolean punch_list_editable_service_window;

	public String  wo_custom_field1;
	public String  wo_custom_field2;
	public String  wo_custom_field3;
	public String  wo_custom_field4;
	public String  wo_custom_field5;
	public String  wo_custom_field6;
}
