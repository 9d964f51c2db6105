/*
 * Plain bean with a get and set pair per field and no logic. Being Serializable, it can travel
 * whole in an Intent or Bundle.
 */
package com.alrelia.todaychina.model;

import java.io.Serializable;

/**
 * A favourite area of the user, as listed by favorite-by-user.
 */
public class CollectionArea implements Serializable {
	/**
	 * Serialized copies only read back into a class with the same serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * No setter validates anything. Unset fields keep Java defaults: null for the strings and 0
	 * for the numbers.
	 */
	private String id;
	private String name;
	private String remark;
	private long createTime;
	private String oldestDate;
	private String newestDate;
	private int status;
	private int zoom;
	private double x;
	private double y;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getOldestDate() {
		return oldestDate;
	}

	public void setOldestDate(String oldestDate) {
		this.oldestDate = oldestDate;
	}

	public String getNewestDate() {
		return newestDate;
	}

	public void setNewestDate(String newestDate) {
		this.newestDate = newestDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}
}
