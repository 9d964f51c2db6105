/*
 * Plain holder for one history entry: the area name, its date and adminId. RecordAdapter reads the
 * name and date for display.
 */
package com.alrelia.todaychina.model;

/**
 * One row of the search history (table area).
 */
public class Collection {
	private String name;
	private String date;
	private String adminId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getAdminId() {
		return adminId;
	}

	public void setAdminId(String adminId) {
		this.adminId = adminId;
	}
}
