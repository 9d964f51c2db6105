package com.alrelia.todaychina.model;

import java.io.Serializable;

/**
 * The area picked in the search: where the map goes and when its imagery was last updated.
 */
public class Information implements Serializable {
	/**
	 * Kept at 1 so a written instance still reads back after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	public double centerX;
	public double centerY;
	public int zoom;
	private String dateString;

	public String getDateString() {
		return dateString;
	}

	public void setDateString(String dateString) {
		this.dateString = dateString;
	}
}
