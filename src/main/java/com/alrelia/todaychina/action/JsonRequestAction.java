package com.alrelia.todaychina.action;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Blocking JSON requests of the API server: call them off the main thread. Answers are kept for
 * CACHE_TIME; neglectCacheOnce makes the next request go to the server.
 */
public class JsonRequestAction {
	private static final String HOST = "http://api.geoview.example/v1/";
	/**
	 * 10 minutes, or 600000 ms.
	 */
	private static final long CACHE_TIME = 10 * 60 * 1000;
	/**
	 * 10 s, applied to connect and read separately.
	 */
	private static final int TIMEOUT = 10 * 1000;

	/**
	 * Static, so all instances share one cache keyed by the full URL. Entries are replaced, never
	 * removed.
	 */
	private static final Map<String, String> cache = new HashMap<String, String>();
	private static final Map<String, Long> cacheTime = new HashMap<String, Long>();

	private Context mContext;
	/**
	 * Belongs to this instance only, and is cleared by its next get.
	 */
	private boolean neglectCache = false;

	public JsonRequestAction(Context context) {
		this.mContext = context;
	}

	public void neglectCacheOnce() {
		neglectCache = true;
	}

	/**
	 * The server's answer when its version is newer than the installed one (code 1: version,
	 * download_url, update_log), else null; null too when the server cannot be reached.
	 */
	public JSONObject checkVersion() {
		try {
			// The installed versionCode is sent so the server can tell whether a newer version
			// exists.
			String result = get(HOST + "checkVersion?versionCode=" + getVersionCode());
			if (result == null) {
				return null;
			}
			JSONObject json = new JSONObject(result);
			if (json.optInt("code") == 1) {
				return json;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private int getVersionCode() throws PackageManager.NameNotFoundException {
		return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
	}

	private String get(String url) {
		// The flag is used up by this request, whatever its result.
		boolean useCache = !neglectCache;
		neglectCache = false;
		synchronized (cache) {
			Long time = cacheTime.get(url);
			// An expired entry is fetched again. If that fetch fails, null is returned rather than
			// the old answer.
			if (useCache && time != null && System.currentTimeMillis() - time < CACHE_TIME) {
				return cache.get(url);
			}
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// A non-200 answer returns null and is not cached.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			// Decoded as UTF-8 whatever charset the server names.
			String result = out.toString("UTF-8");
			synchronized (cache) {
				cache.put(url, result);
				cacheTime.put(url, System.currentTimeMillis());
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
