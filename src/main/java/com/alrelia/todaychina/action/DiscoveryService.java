package com.alrelia.todaychina.action;

import com.alrelia.mapapi.GeoPoint;

import java.io.File;

/**
 * The feed, comment, subscription, map time and account calls of the API server.
 */
public interface DiscoveryService {

	/**
	 * Every answer reaches the listener's onResponse or onErrorResponse.
	 */
	void getLastTopics(CustomResponseListener listener);

	void getMapMessage(CustomResponseListener listener);

	void getTenTopicsBefore(long time, CustomResponseListener listener);

	void getLastComments(String topicId, CustomResponseListener listener);

	void getCommentsBefore(String topicId, long time, CustomResponseListener listener);

	void addComment(String topicId, String content, CustomResponseListener listener);

	/**
	 * Asks for the imagery time and resolution of the tile at center; false when nothing was sent
	 * (zoom too low or the same tile as last time).
	 */
	boolean getTimeAndRes(int zoom, GeoPoint center, CustomResponseListener listener);

	void getFiveWeatherTime(String type, CustomResponseListener listener);

	void getAqiOfPoint(GeoPoint point, int zoom, int sIndex, CustomResponseListener listener);

	void addSubscription(String name, GeoPoint center, int zoom, double spanX, double spanY, CustomResponseListener listener);

	void deleteSubscription(String id, CustomResponseListener listener);

	void listSubscription(CustomResponseListener listener);

	void getSubscriptionDetail(String id, CustomResponseListener listener);

	void markSubscription(String id, CustomResponseListener listener);

	void setLike(String topicId, boolean isLike, CustomResponseListener listener);

	void modifyNickname(String nickName, CustomResponseListener listener);

	/**
	 * sex is displayed as 女 for 1 and 男 for any other value.
	 */
	void modifySex(int sex, CustomResponseListener listener);

	/**
	 * PersonalChangeActivity treats code 1001 as success and then keeps this file as the avatar.
	 */
	void modifyAvatar(File bitmapFile, CustomResponseListener listener);
}
