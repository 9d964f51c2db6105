package com.alrelia.todaychina.model;

import com.alrelia.todaychina.util.DateUtil;

import org.json.JSONObject;

/**
 * One comment of a topic, as listed by discovery/listComment.
 */
public class Comment implements JsonParser {

	public String userName;
	public String avatarUrl;
	public String content;
	public long commentTime;
	public String pubTime;

	@Override
	public void fromJson(JSONObject jsonObject) {
		// A missing required key stops parsing at that field and leaves the later fields unset.
		// The error is only printed.
		try {
			userName = jsonObject.getString("author_nickname");
			// optString gives "" for an absent key, so author_picurl is the only key that may be
			// missing.
			avatarUrl = jsonObject.optString("author_picurl");
			// A JSON null comes back as the text "null"; no avatar then.
			if ("null".equals(avatarUrl)) {
				avatarUrl = "";
			}
			content = jsonObject.getString("comment");
			commentTime = jsonObject.getLong("comment_time");
			pubTime = DateUtil.toDiscoveryTimeString(commentTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
