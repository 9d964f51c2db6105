/*
 * Fetches and deletes a user's saved map areas over HTTPS, using two chained requests for each
 * call and reporting the outcome to the caller's Handler. Each public method first POSTs the
 * target URL as "service" to the address read from UserSharedPrefs.getTGT(). It then sends the
 * returned body as the "ticket" query parameter on the real GET or DELETE, together with the
 * shared X-User-Agent header and a millisecond Timestamp. Every outcome arrives as one Message
 * whose Bundle holds an int "code" (1 success, 0 empty list, 2 failure) and a "message" text. The
 * two methods use different what values, so one Handler can tell them apart.
 */
package com.alrelia.todaychina.action;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.alrelia.todaychina.db.UserSharedPrefs;
import com.alrelia.todaychina.model.CollectionArea;
import com.alrelia.todaychina.util.DateUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectAction {

	private Context mContext;
	private UserSharedPrefs sp_user;
	/**
	 * Shared by all instances and built once, by the first constructor call that finds it null;
	 * later instances reuse that value for their headers.
	 */
	private static String XUserAgent = null;
	private static int curVersionCode = 1;
	private static String deviceId;

	public CollectAction(Context context) {
		mContext = context;
		sp_user = new UserSharedPrefs(mContext);
		if (CollectAction.XUserAgent == null) {
			PackageInfo pInfo;
			try {
				pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				curVersionCode = pInfo.versionCode;
				TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getDeviceId();
				// Version code, the literal android, OS release, device model and device id are
				// joined with slashes; versionCode 12 on release 4.4 gives a value beginning
				// 12/android/4.4/.
				StringBuilder builder = new StringBuilder();
				builder.append(curVersionCode).append("/android");
				builder.append("/" + android.os.Build.VERSION.RELEASE);
				builder.append("/" + android.os.Build.MODEL);
				builder.append("/" + deviceId);
				XUserAgent = builder.toString();
			} catch (PackageManager.NameNotFoundException e) {
				// XUserAgent is left null on this path, so the next constructed instance repeats
				// the lookup.
				curVersionCode = 999;
			}
		}
	}

	/**
	 * 获取收藏区域列表
	 * @param handler
	 */
	public void getCollectionAreas(final Handler handler) {
		// The first POST goes to this stored address, not to the service URL; url travels only as
		// the "service" body field.
		String locationStr = sp_user.getTGT();
		final String url = "https://api.mapservice.example/v1/favorite-by-user";
		RequestParams params = new RequestParams();
		params.addBodyParameter("service", url);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, locationStr, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The whole response body of the first request is used unchanged as the ticket for
				// the second.
				String ST = responseInfo.result;
				RequestParams params = new RequestParams();
				params.addQueryStringParameter("ticket", ST);
				params.addHeader("X-User-Agent", XUserAgent);
				// Stamped at send time as milliseconds since the epoch, so each request carries
				// its own value.
				params.addHeader("Timestamp", "" + System.currentTimeMillis());
				final String messageUrl = "https://api.mapservice.example/v1/favorite-by-user?";

				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.GET, messageUrl, params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String arg1) {
						int code = error.getExceptionCode();
						Bundle bundle = new Bundle();
						// An exception code of 0 selects the network-connection text and any other
						// code selects the communication-error text; both report code 2.
						if (code == 0) {
							bundle.putString("message", "网络错误,请检查您的网络连接");
						} else {
							bundle.putString("message", "通讯错误,获取收藏列表失败");
						}
						bundle.putInt("code", 2);
						Message msg = new Message();
						msg.what = 1996619795;
						msg.setData(bundle);
						handler.sendMessage(msg);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						System.out.println(responseInfo.result);
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							List<CollectionArea> collectionAreas = new ArrayList<CollectionArea>();
							Bundle bundle = new Bundle();
							if (jsonObject != null) {
								try {
									// A total of zero or less reports code 0 without reading
									// favorites, and the bundle then holds no list.
									if (jsonObject.getInt("total") > 0) {
										// favorites is read as text and parsed again, which works
										// whether the server sends an array or a string holding
										// one.
										JSONArray jsonArray = new JSONArray(jsonObject.getString("favorites"));
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject json = jsonArray.getJSONObject(i);
											CollectionArea collection = new CollectionArea();
											collection.setId(json.getString("id"));
											collection.setName(json.getString("name"));
											collection.setRemark(json.getString("remark"));
											collection.setCreateTime(json.getLong("createTime"));
											String oldestDate = json.getString("oldestDate");

											// A JSON null reads back through getString as the text
											// "null", so it falls back to fixed text here instead
											// of being parsed as a long.
											if (oldestDate != null && !"null".equals(oldestDate)) {
												collection.setOldestDate(DateUtil.toSlashedString(Long.valueOf(oldestDate)));
											} else {
												collection.setOldestDate("2013年");
											}
											String newestDate = json.getString("newestDate");
											if (newestDate != null && !"null".equals(newestDate)) {
												collection.setNewestDate(DateUtil.toSlashedString(Long.valueOf(newestDate)));
											} else {
												collection.setNewestDate("无");
											}
											// status, zoom, x and y are read strictly, so a
											// missing or non-numeric value throws and is caught
											// below.
											collection.setStatus(json.getInt("status"));
											collection.setZoom(json.getInt("zoom"));
											collection.setX(json.getDouble("x"));
											collection.setY(json.getDouble("y"));
											collectionAreas.add(collection);
										}
										bundle.putInt("code", 1);
										bundle.putString("message", "收藏列表获取成功");
										// ArrayList is Serializable, so the cast holds; callers
										// should read collectionAreas only when code is 1.
										bundle.putSerializable("collectionAreas", (Serializable) collectionAreas);
									} else {
										bundle.putInt("code", 0);
										bundle.putString("message", "收藏列表为空");
									}
								} catch (JSONException e) {
									e.printStackTrace();
									bundle.putInt("code", 2);
									bundle.putString("message", "通讯错误,获取收藏列表失败");
								}
							}
							Message msg = new Message();
							msg.what = 1996619795;
							msg.setData(bundle);
							handler.sendMessage(msg);
						} catch (JSONException e) {
							e.printStackTrace();
							Bundle bundle = new Bundle();
							bundle.putInt("code", 2);
							bundle.putString("message", "通讯错误,获取收藏列表失败");
							Message msg = Message.obtain(handler, 1996619795);
							msg.setData(bundle);
							msg.sendToTarget();
						}
					}
				});
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A failed first POST is reported exactly like a failed GET: code 2 under the same
				// what value, so the Handler cannot tell which step failed.
				int code = error.getExceptionCode();
				Bundle bundle = new Bundle();
				if (code == 0) {
					bundle.putString("message", "网络错误,请检查您的网络连接");
				} else {
					bundle.putString("message", "通讯错误,获取收藏列表失败");
				}
				bundle.putInt("code", 2);
				Message message = new Message();
				message.what = 1996619795;
				message.setData(bundle);
				handler.sendMessage(message);
			}
		});
	}

	/**
	 * 删除收藏
	 * @param id
	 * @param handler
	 */
	public void delateCollection(final String id, final Handler handler) {
		// Same two-step exchange as getCollectionAreas, with id appended to both the service URL
		// and the DELETE URL, so it must match the id parsed from the list.
		String locationStr = sp_user.getTGT();
		final String url = "https://api.mapservice.example/v1/favorite/" + id;
		RequestParams params = new RequestParams();
		params.addBodyParameter("service", url);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, locationStr, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String ST = responseInfo.result;
				RequestParams params = new RequestParams();
				params.addQueryStringParameter("ticket", ST);
				params.addHeader("X-User-Agent", XUserAgent);
				params.addHeader("Timestamp", "" + System.currentTimeMillis());
				final String Url = "https://api.mapservice.example/v1/favorite/" + id + "?";

				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.DELETE, Url, params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String arg1) {
						int code = error.getExceptionCode();
						Bundle bundle = new Bundle();
						if (code == 0) {
							bundle.putString("message", "网络错误,请检查您的网络连接");
						} else {
							bundle.putString("message", "通讯错误,删除收藏失败");
						}
						bundle.putInt("code", 2);
						Message msg = new Message();
						msg.what = 1996619796;
						msg.setData(bundle);
						handler.sendMessage(msg);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Any successful response counts as a deletion; the body is not read.
						Bundle bundle = new Bundle();
						bundle.putString("message", "删除收藏成功");
						bundle.putInt("code", 1);
						Message msg = new Message();
						msg.what = 1996619796;
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				});
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Failure of the first POST reports like failure of the DELETE, code 2 under this
				// method's own what value.
				int code = error.getExceptionCode();
				Bundle bundle = new Bundle();
				if (code == 0) {
					bundle.putString("message", "网络错误,请检查您的网络连接");
				} else {
					bundle.putString("message", "通讯错误,删除收藏失败");
				}
				bundle.putInt("code", 2);
				Message message = new Message();
				message.what = 1996619796;
				message.setData(bundle);
				handler.sendMessage(message);
			}
		});
	}

}
