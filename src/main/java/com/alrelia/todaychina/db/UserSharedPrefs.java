package com.alrelia.todaychina.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrelia.mapapi.GeoPoint;

import java.util.HashSet;
import java.util.Set;

/**
 * The account and the user's state. Setters only stage changes: they need openEditor before and
 * closeEditor after, or nothing is stored.
 */
public class UserSharedPrefs {
	/**
	 * Null until openEditor is called. A setter or closeEditor called before that throws
	 * NullPointerException.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences sp;

	public UserSharedPrefs(Context context) {
		sp = context.getSharedPreferences("sp_user", Context.MODE_PRIVATE);
	}

	public void openEditor() {
		// Each call starts a new batch. Changes staged on the previous editor and not yet
		// committed are lost.
		editor = sp.edit();
	}

	public void closeEditor() {
		// commit writes synchronously and returns only after the file is saved.
		editor.commit();
	}

	/**
	 * The CAS ticket-granting ticket URL; empty when logged out.
	 */
	public String getTGT() {
		return sp.getString("TGT", "");
	}

	public void setTGT(String TGT) {
		editor.putString("TGT", TGT);
	}

	public String getUsername() {
		return sp.getString("username", "");
	}

	public void setUsername(String username) {
		editor.putString("username", username);
	}

	public String getPassword() {
		return sp.getString("password", "");
	}

	public void setPassword(String password) {
		editor.putString("password", password);
	}

	/**
	 * The JSESSIONID the password reset steps send back.
	 */
	public String getSessionId() {
		return sp.getString("sessionId", "");
	}

	public void setSessionId(String sessionId) {
		editor.putString("sessionId", sessionId);
	}

	public String getUserId() {
		return sp.getString("userId", "");
	}

	public void setUserId(String userId) {
		editor.putString("userId", userId);
	}

	public String getUserPhone() {
		return sp.getString("userPhone", "");
	}

	public void setUserPhone(String userPhone) {
		editor.putString("userPhone", userPhone);
	}

	public String getUserEmail() {
		return sp.getString("userEmail", "");
	}

	public void setUserEmail(String userEmail) {
		editor.putString("userEmail", userEmail);
	}

	public String getUserNickname() {
		return sp.getString("userNickname", "");
	}

	public void setUserNickname(String userNickname) {
		editor.putString("userNickname", userNickname);
	}

	/**
	 * Path of the avatar picture; empty means the default head image.
	 */
	public String getUser_picture() {
		return sp.getString("user_picture", "");
	}

	public void setUser_picture(String user_picture) {
		editor.putString("user_picture", user_picture);
	}

	public int getSex() {
		// 0 when never set.
		return sp.getInt("sex", 0);
	}

	public void setSex(int sex) {
		editor.putInt("sex", sex);
	}

	public boolean getHasLogin() {
		return sp.getBoolean("hasLogin", false);
	}

	public void setHasLogin(boolean hasLogin) {
		editor.putBoolean("hasLogin", hasLogin);
	}

	/**
	 * Keys of the unread pushes; a copy, so changing it does not change what is stored.
	 */
	public Set<String> getPushKeys() {
		// Copied in both directions. The set from getStringSet must not be modified, and the
		// stored set must not follow later changes to the caller's set.
		return new HashSet<String>(sp.getStringSet("pushKeys", new HashSet<String>()));
	}

	public void setPushKeys(Set<String> pushKeys) {
		editor.putStringSet("pushKeys", new HashSet<String>(pushKeys));
	}

	/**
	 * The map centre saved when the main screen was left; null until one is saved.
	 */
	public GeoPoint getLocation() {
		// Both coordinates are stored as text because SharedPreferences has no double type. If
		// either is missing, this returns null.
		String lon = sp.getString("location_lon", null);
		String lat = sp.getString("location_lat", null);
		if (lon == null || lat == null) {
			return null;
		}
		return new GeoPoint(Double.parseDouble(lon), Double.parseDouble(lat));
	}

	public void setLocation(GeoPoint location) {
		// Longitude and latitude are staged together, so one commit saves a matching pair.
		editor.putString("location_lon", String.valueOf(location.getLongitude()));
		editor.putString("location_lat", String.valueOf(location.getLatitude()));
	}
}
