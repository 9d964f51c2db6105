/*
 * Plain holder with no logic. Each field stays null until its setter runs, so readers must handle
 * missing values.
 */
package com.alrelia.todaychina.model;

/**
 * What a topic hands to ShareAction: title, text, link and picture.
 */
public class Share {
	private String title;
	private String content;
	private String url;
	private String picUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
}
