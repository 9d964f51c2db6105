package com.alrelia.todaychina.model;

/**
 * One area of searchAreaList's list, filled by Gson from its fields.
 */
public class Details {
	/**
	 * Field names must match the JSON keys exactly, since Gson maps by name.
	 */
	private String name;
	// Ancestor names separated by commas, e.g. "湖北省,武汉市,"
	private String nameAncestor;
	private String adminId;

	public String getName() {
		return name;
	}

	public String getNameAncestor() {
		return nameAncestor;
	}

	public String getAdminId() {
		return adminId;
	}
}
