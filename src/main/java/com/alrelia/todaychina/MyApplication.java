package com.alrelia.todaychina;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.LruCache;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.alrelia.todaychina.config.EnumActivity;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.alrelia.todaychina.model.Topic;
import com.alrelia.todaychina.util.DebugUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MyApplication extends Application{
	private static MyApplication instance;
	private Map<String, String> map = new HashMap<String, String>();
	//消息条目
	private int unreadNum = 0;
	
	private int curVersionCode;
	
	private ImageLoader imageLoader;
	//上一个Activity
	private EnumActivity fromActivity;
	//analysis的传入的数据（key,value 或 topic）
	private Object data;
	//analysis的intentType
	private int intentType;
	//当从analysis 跳入 tMain，被隐式跳转 返回
	private Topic topic;
	//有改变账号，进入tMain刷新一次
	private boolean changeAccount=false;
	
	//本地保存有push key
	private Set<String> pushKeys = new HashSet<String>();
	private HashMap<String, Integer> notifications=new HashMap<String, Integer>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			//获取版本号
			PackageInfo pInfo = getPackageManager()
					.getPackageInfo(getPackageName(), 0);
			curVersionCode = pInfo.versionCode;
			// 获取设备信息
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String deviceId = tm.getDeviceId();
			StringBuilder builder = new StringBuilder();
			builder.append(curVersionCode).append("/android");
			builder.append("/" + Build.VERSION.RELEASE);
			builder.append("/" + Build.MODEL);
			builder.append("/" + deviceId);
			// 获取未读消息条数
			UserSharedPrefs userSharedPrefs=new UserSharedPrefs(
					this);
			pushKeys = userSharedPrefs.getPushKeys();
			unreadNum = pushKeys.size();
			//设置Http Header UserAgent
			put("XUserAgent", builder.toString());
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("PackageManager", "NameNotFoundException");
		}
		instance = this;
		//开启debug模式
		DebugUtil.init(this);
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
	}

	public int getCurVersionCode() {
		return curVersionCode;
	}
	
	public void putPushKey(String pushKey){
		if(pushKeys.add(pushKey)){
			unreadNum++;
			UserSharedPrefs userSharedPrefs = new UserSharedPrefs(
					this);
			userSharedPrefs.openEditor();
			userSharedPrefs.setPushKeys(pushKeys);
			userSharedPrefs.closeEditor();
			sendNumBroadcast();
		}
	}
	public void putPushKey(String pushKey,int nid){
		if (!containPushKey(pushKey)) {
			putPushKey(pushKey);
			notifications.put(pushKey, nid);
		}
	}
	//setting 修改了账号，退出账号，换到新的账号前，
	public boolean isChangeAccount() {
		return changeAccount;
	}
	public void setChangeAccount(boolean changeAccount) {
		this.changeAccount = changeAccount;
	}
	
	public Integer getNotificationId(String key){
		return notifications.get(key);
	}
	
	public boolean removePushKey(String pushKey){
		if(pushKeys.remove(pushKey)){
			unreadNum--;
			UserSharedPrefs userSharedPrefs = new UserSharedPrefs(
					this);
			userSharedPrefs.openEditor();
			userSharedPrefs.setPushKeys(pushKeys);
			userSharedPrefs.closeEditor();
			sendNumBroadcast();
			return true;
		}
		return false;
	}
	//发送小红点数量更新广播
	public void sendNumBroadcast(){
		if(NewMainActivity.isForeground){
			Intent pushIntent=new Intent("com.alrelia.todaychina.MESSAGE_RECEIVED_ACTION");
	    	//设置为小红点数量更新推送
	    	pushIntent.putExtra("message","num_update");
			sendBroadcast(pushIntent);
		}
	}
	public boolean resetPushKey(){
		if(unreadNum>0){
			pushKeys.clear();
			unreadNum=0;
			notifications.clear();
			UserSharedPrefs userSharedPrefs = new UserSharedPrefs(
					this);
			userSharedPrefs.openEditor();
			userSharedPrefs.setPushKeys(pushKeys);
			userSharedPrefs.closeEditor();
			sendNumBroadcast();
			return true;
		}
		return false;
	}
	
	public boolean containPushKey(String pushKey){
		return pushKeys.contains(pushKey);
	}
	//获取未读消息条目
	public int getUnreadNum(){
		return unreadNum;
	}
	
    public static MyApplication getInstance() {
		return instance;
	}

	public void put(String key, String value) {
        map.put(key, value);
    }
    
    public String get(String key) {
        return map.get(key);
    }

	public void setIntentType(int intentType) {
		this.intentType = intentType;
	}
	public void setData(Object data) {
		this.data = data;
	}
	public Object getData() {
		return data;
	}
	public int getIntentType() {
		return intentType;
	}
	
	public ImageLoader getImageLoader() {
		if(imageLoader == null){
			RequestQueue mQueue = Volley.newRequestQueue(getApplicationContext());
			// change the image loader to allow the request url to be null
			imageLoader = new ImageLoader(mQueue, new BitmapCache()) {

				@Override
				public ImageContainer get(String requestUrl, ImageListener imageListener) {
					ImageContainer result = null;
					if(requestUrl == null){
						imageListener.onErrorResponse(null);
					}else{
						result = super.get(requestUrl, imageListener);
					}
					
					return result;
				}
				
			};
		}
		return imageLoader;
	}
	
	public boolean isLogin() {
		UserSharedPrefs userSharedPrefs = new UserSharedPrefs(
				MyApplication.this);
		String TGT = userSharedPrefs.getTGT();
		return !(TGT == null || TGT.equals(""));
	}

	public Topic getTopic() {
		return topic;
	}
	public void setTopic(Topic topic) {
		this.topic = topic;
	}

    public class BitmapCache implements ImageLoader.ImageCache {
        private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
            protected int sizeOf(String key,
                                 Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
        @Override
        public Bitmap getBitmap(String url) {
            return cache.get(url);
        }
        @Override
        public void putBitmap(String url,
                              Bitmap bitmap) {
            cache.put(url, bitmap);
        }
    }
	
	public void setFromActivity(EnumActivity fromActivity) {
		this.fromActivity = fromActivity;
	}
}
