/*
 * A singleton client builds GET URLs for a REST host (discovery topics, comments, likes, profile
 * edits, subscriptions, map tile times) and for a separate WMS host (air quality), and sends them
 * through one Volley queue with a shared header map. Authenticated calls use a two-level ticket
 * scheme: login stores a ticket-granting URL (TGT), and for each API name a service ticket is
 * POSTed for from that URL, cached in tickets, and appended as the ticket query parameter.
 * checkLogin syncs the TGT from preferences, clears cached tickets when it changes, and sets
 * isLogin and the Cookie header. Without login, some calls go out without a ticket, some open
 * LoginActivity, and the getST-with-param calls send nothing.
 */
package com.alrelia.todaychina.action;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.alrelia.mapapi.GeoPoint;
import com.alrelia.mapapi.utils.LogUtils;
import com.alrelia.todaychina.MyApplication;
import com.alrelia.todaychina.activity.LoginActivity;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.alrelia.todaychina.util.BBoxPos;
import com.alrelia.todaychina.util.DebugUtil;
import com.alrelia.todaychina.util.MercatorUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Built only through getInstance, which passes the application object as context; the constructor
 * stores itself in the static instance.
 */
public class DiscoveryServiceImpl implements DiscoveryService {
    RequestQueue mQueue;
    String host;
    Context mContext;
    CustomResponseListener defaultListener;
    /**
     * URL of the ticket-granting ticket, taken from the Location header of a successful login.
     * getST POSTs to it to obtain service tickets. It is volatile because login writes it while
     * parsing the response on Volley's network thread.
     */
    volatile String TGT;
    String sessionId;
    boolean isLogin;
    // filled on the main thread, cleared by a login's answer on Volley's network thread
    Map<String, String> tickets = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Shared by every MyJsonObjectRequest through getHeaders. The constructor puts XUserAgent into
     * it, and each checkLogin call rewrites Cookie.
     */
    Map<String, String> headers = new HashMap<String, String>();
    String XUserAgent;
    UserSharedPrefs userSharedPrefs;
    /**
     * Last value returned by getTimeSecond, in milliseconds, kept one second ahead of the clock.
     */
    long currentTime;

    public static DiscoveryServiceImpl instance;

    /**
     * The preferences object must exist before TGT is read from it. checkLogin then compares TGT
     * with that same preference value, so on construction it only clears tickets and sets isLogin
     * and the Cookie header; the alias branch needs a non-null in-memory TGT that differs from the
     * stored one.
     */
    private DiscoveryServiceImpl(Context context) {
        this.mContext = context;
        mQueue = Volley.newRequestQueue(mContext);
        defaultListener = new CustomResponseListener();
        host = "https://api.geoview.example/v1/";
        userSharedPrefs = new UserSharedPrefs(mContext);
        // The cast requires the application context to be MyApplication.
        XUserAgent = ((MyApplication) mContext.getApplicationContext()).get("XUserAgent");
        headers.put("XUserAgent", XUserAgent);
        TGT = userSharedPrefs.getTGT();
        checkLogin();
        instance = this;
    }

    /**
     * The first call constructs the object, and the constructor assigns instance, so later calls
     * return that same object.
     */
    public static DiscoveryServiceImpl getInstance() {
        if (instance == null) {
            return new DiscoveryServiceImpl(MyApplication.getInstance());
        } else {
            return instance;
        }
    }

    /**
     * Retries through a fresh login once if the TGT is refused.
     */
    private void getST(final String apiName, final Runnable runnable) {
        getST(apiName, runnable, true);
    }

    /** Gets a ticket, then runs the request; a refused TGT logs in again once, else the request goes out as it is. */
    private void getST(final String apiName, final Runnable runnable, final boolean relogin) {
        // POSTs to the TGT URL itself with the form field service set to the full API URL; the
        // plain-text response body is the service ticket.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, TGT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Cached under the API name so later calls for the same endpoint skip this round
                // trip until the map is cleared.
                tickets.put(apiName, response);
                if (runnable != null) {
                    runnable.run();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A non-null networkResponse means the server answered with an error status, such
                // as a rejected TGT, rather than failing to connect or timing out. Only that case
                // triggers a login.
                if (error.networkResponse != null && relogin) {
                    login(new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LogUtils.d("登录成功");
                            // Passes relogin false so a second refusal after the fresh login runs
                            // the request instead of logging in again.
                            getST(apiName, runnable, false);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // After a failed login the runnable still runs; its tickets lookup
                            // finds nothing stored for this name.
                            runnable.run();
                        }
                    });
                    // Runs right after the login is queued, before its answer arrives; it only
                    // logs the server's error body.
                    LogUtils.d(new String(error.networkResponse.data));
                } else {
                    runnable.run();
                }
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("service", host + apiName);
                return params;
            }
        };
        mQueue.add(stringRequest);
    }

    /**
     * Variant for the subscription calls. param is appended directly after the ticket value, so it
     * must start with "&" or be empty. When isLogin is false nothing is sent and the listener is
     * never called.
     */
    private void getST(final String apiName, final String param, final CustomResponseListener listener) {
        if (isLogin) {
            final String ticket = tickets.get(apiName);
            if (ticket == null) {
                StringRequest stringRequest = new StringRequest(Request.Method.POST, TGT, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        tickets.put(apiName, response);
                        String url = host + apiName + "?ticket=" + response + param;
                        new MyJsonObjectRequest(url, listener).send();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Unlike the Runnable variant, a ticket failure goes straight to the
                        // caller's listener, with no re-login.
                        listener.onErrorResponse(error);
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("service", host + apiName);
                        return params;
                    }
                };
                mQueue.add(stringRequest);
            } else {
                String url = host + apiName + "?ticket=" + ticket + param;
                new MyJsonObjectRequest(url, listener).send();
            }
        }
    }

    /**
     * Forces every later authenticated call to fetch a new service ticket.
     */
    public void clearTickets() {
        tickets.clear();
    }


    @Override
    public void getLastTopics(CustomResponseListener listener) {
        getTenTopicsBefore(getTimeSecond(), listener);
    }

    @Override
    public void getMapMessage(final CustomResponseListener listener) {
        String url = host + "discovery/listDiscovery";
        if (isLogin()) {
            String ticket = tickets.get("discovery/listDiscovery");
            if (ticket != null) {
                url += "?ticket=" + ticket + "&scanType=0" + "&hasContext=0&limit=10&time=" + getTimeSecond();
                LogUtils.d(url);
                new MyJsonObjectRequest(url, listener).send();
            } else {
                getST("discovery/listDiscovery", new Runnable() {
                    @Override
                    public void run() {
                        String ticket = tickets.get("discovery/listDiscovery");
                        String aurl = host + "discovery/listDiscovery?ticket=" + ticket + "&scanType=0" + "&hasContext=0&limit=10&time=" + getTimeSecond();
                        LogUtils.d(aurl);
                        new MyJsonObjectRequest(aurl, listener).send();
                    }
                });
            }
        }
    }

    /**
     * Tile row and column of the last getTimeAndRes request, used to skip repeated requests for
     * the same tile.
     */
    private int oldRow = 0;
    private int oldCol = 0;

    /**
     * After this, the next getTimeAndRes call sends again, unless its column is also 0 and its row
     * matches oldRow.
     */
    public void resetCol() {
        oldCol = 0;
    }

    /**
     * Converts a point and zoom into the tile bounding box and in-tile pixel used by
     * getAqiOfPoint.
     */
    MercatorUtil mercatorUtil = new MercatorUtil();

    public void login(Response.Listener<String> listener) {
        login(listener, null);
    }

    /**
     * POSTs the stored username and password as form fields to the CAS ticket endpoint.
     * errorListener is null when called through the one-argument overload.
     */
    public void login(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        StringRequest loginRequest =
                new StringRequest(Request.Method.POST, "https://sso.casportal.example/cas/v1/tickets", listener, errorListener) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        String userName = userSharedPrefs.getUsername();
                        String passWord = userSharedPrefs.getPassword();
                        params.put("username", userName);
                        params.put("password", passWord);
                        return params;
                    }

                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        // Any status below 300 is success. The Location header becomes the new TGT
                        // and is saved to preferences. The cached service tickets are cleared so
                        // later calls fetch tickets from the new TGT. isLogin is not changed here;
                        // the next checkLogin sees a matching non-empty TGT and sets it true.
                        if (response.statusCode < 300) {
                            Map<String, String> headers = response.headers;
                            TGT = headers.get("Location");
                            userSharedPrefs.openEditor();
                            userSharedPrefs.setTGT(TGT);
                            userSharedPrefs.closeEditor();
                            tickets.clear();
                        }
                        // Still delegates to StringRequest, so the listener receives the response
                        // body as a string.
                        return super.parseNetworkResponse(response);
                    }
                };
        mQueue.add(loginRequest);
    }

    @Override
    public void getTenTopicsBefore(final long time, final CustomResponseListener listener) {
        String url = host + "discovery/listDiscovery";
        if (isLogin()) {
            String ticket = tickets.get("discovery/listDiscovery");
            if (ticket == null) {
                getST("discovery/listDiscovery", new Runnable() {
                    @Override
                    public void run() {
                        String ticket = tickets.get("discovery/listDiscovery");
                        String aurl = host + "discovery/listDiscovery?ticket=" + ticket + "&scanType=0" + "&hasContext=0&limit=10&time=" + time;
                        new MyJsonObjectRequest(aurl, listener).send();
                    }
                });
                return;
            } else {
                url += "?ticket=" + ticket + "&scanType=0" + "&hasContext=0&limit=10&time=" + time;
            }
        } else {
            url += "?scanType=0&hasContext=0&limit=10&time=" + time;
        }
        new MyJsonObjectRequest(url, listener).send();
    }

    /**
     * Same three-path flow as getTenTopicsBefore, but with limit=2.
     */
    public void getTwoTopicsBefore(final long time, final CustomResponseListener listener) {
        String url = host + "discovery/listDiscovery";
        if (isLogin()) {
            String ticket = tickets.get("discovery/listDiscovery");
            if (ticket == null) {
                getST("discovery/listDiscovery", new Runnable() {
                    @Override
                    public void run() {
                        String ticket = tickets.get("discovery/listDiscovery");
                        String aurl = host + "discovery/listDiscovery?ticket=" + ticket + "&scanType=0" + "&hasContext=0&limit=2&time=" + time;
                        new MyJsonObjectRequest(aurl, listener).send();
                    }
                });
                return;
            } else {
                url += "?ticket=" + ticket + "&scanType=0" + "&hasContext=0&limit=2&time=" + time;
            }
        } else {
            url += "?scanType=0&hasContext=0&limit=2&time=" + time;
        }
        new MyJsonObjectRequest(url, listener).send();
    }

    @Override
    public void getLastComments(String topicId, CustomResponseListener listener) {
        getCommentsBefore(topicId, getTimeSecond(), listener);
    }


    @Override
    public void getCommentsBefore(final String topicId, final long time, final CustomResponseListener listener) {
        String url = host + "discovery/listComment";
        if (isLogin()) {
            String ticket = tickets.get("discovery/listComment");
            if (ticket == null) {
                getST("discovery/listComment", new Runnable() {
                    @Override
                    public void run() {
                        String ticket = tickets.get("discovery/listComment");
                        String aurl = host + "discovery/listComment?ticket=" + ticket + "&scanType=0&limit=10&hasContext=1&relativeId=" + topicId + "&time=" + time;
                        new MyJsonObjectRequest(aurl, listener).send();
                    }
                });
                return;
            } else {
                url += "?ticket=" + ticket + "&scanType=0&limit=10&hasContext=1&relativeId=" + topicId + "&time=" + time;
            }
        } else {
            url = host + "discovery/listComment?scanType=0&limit=10&hasContext=1&relativeId=" + topicId + "&time=" + time;
        }
        new MyJsonObjectRequest(url, listener).send();
    }

    @Override
    public void addComment(final String topicId, final String content, final CustomResponseListener listener) {
        String url = host + "discovery/addComment";
        if (isLogin()) {
            String ticket = tickets.get("discovery/addComment");
            if (ticket == null) {
                getST("discovery/addComment", new Runnable() {
                    @Override
                    public void run() {
                        String ticket = tickets.get("discovery/addComment");
                        String aurl = host + "discovery/addComment?ticket=" + ticket + "&relativeId=" + topicId + "&comment=" + content;
                        new MyJsonObjectRequest(aurl, listener).send();
                    }
                });
                return;
            } else {
                url += "?ticket=" + ticket + "&relativeId=" + topicId + "&comment=" + content;
            }
        } else {
            startLoginActivity();
            return;
        }
        new MyJsonObjectRequest(url, listener).send();
    }


    @Override
    public boolean getTimeAndRes(int zoom, GeoPoint center, CustomResponseListener listener) {
        // 20037508.342787 is the half-width of the Web Mercator plane in meters. Tile rows and
        // columns count from the top-left corner (-OriginX, +OriginY).
        double OriginX = -20037508.342787;
        double OriginY = 20037508.342787;
        double Radius = 20037508.342787;
        int mZoom = zoom + 1;
        if (mZoom < 10) {
            return false;
        }
        // Zoom levels are bucketed: 10 to 13 become 10, 14 to 16 become 14, and 17 or more stay as
        // they are.
        if (mZoom < 14) {
            mZoom = 10;
        } else if (mZoom < 17) {
            mZoom = 14;
        }
        // RZ is the width of one 256-pixel tile in meters: 156543.033928 meters per pixel at zoom
        // 0, halved per level. For zoom 9, mZoom is 10 and RZ = 156543.033928 / 1024 * 256 =
        // 39135.758482.
        double RZ = 156543.033928 / Math.pow(2, mZoom) * 256;
        double x = Radius * center.getLongitude() / 180.0d;
        // Spherical Mercator projection of latitude. For longitude 0 and latitude 0, x = 0 and y =
        // ln(tan(pi/4)) = 0, so at mZoom 10 both row and col are 20037508.342787 / 39135.758482 =
        // 512.
        double y = Math.log(Math.tan(Math.PI * (90.0d + center.getLatitude()) / 360.0d)) / Math.PI * Radius;
        int row = (int) (Math.abs(OriginY - y) / RZ);
        int col = (int) (Math.abs(OriginX - x) / RZ);
        // A pan that stays inside the same tile sends nothing.
        if (row == oldRow && col == oldCol) {
            return false;
        }
        String url = host + "getImgTimeAndRes?zoom=" + mZoom + "&maxrow=" + row + "&minrow=" + row + "&maxcol=" + col + "&mincol=" + col;
        new MyJsonObjectRequest(url, listener).send();
        // The tile is recorded only after a request is queued, so a skipped call never moves it.
        oldCol = col;
        oldRow = row;
        return true;
    }

    @Override
    public void getFiveWeatherTime(String type, CustomResponseListener listener) {
        String url = host + "getFiveWeatherTime?type=" + type;
        new MyJsonObjectRequest(url, listener).send();
    }

    @Override
    public void getAqiOfPoint(GeoPoint point, int zoom, int sIndex, CustomResponseListener listener) {
        BBoxPos bBoxPos = mercatorUtil.getBBoxPos(point, zoom);
        StringBuilder sb = new StringBuilder("http://map.geoview.example/geo-monitor/realearth/wms?REQUEST=GetFeatureInfo&INFO_FORMAT=application/json&EXCEPTIONS=application/json&FEATURE_COUNT=1&Srs=EPSG:900913&WIDTH=256&HEIGHT=256&BBOX=");
        sb.append(bBoxPos.left).append(',').append(bBoxPos.bottom).append(',').append(bBoxPos.right).append(',').append(bBoxPos.top);
        sb.append("&x=").append(bBoxPos.innerX).append("&y=").append(bBoxPos.innerY);
        sb.append("&Layers=realearth:air_aqi_china_").append(sIndex).append("&QUERY_LAYERS=realearth:air_aqi_china_").append(sIndex);
        String url = sb.toString();
        DebugUtil.logOne(url);
        new MyJsonObjectRequest(url, listener).send();
    }

    @Override
    public void addSubscription(String name, GeoPoint center, int zoom, double spanX, double spanY, CustomResponseListener listener) {
        StringBuilder builder = new StringBuilder();
        builder.append(center.getLongitude() - spanX / 2.0).append("%20").append(center.getLatitude() + spanY / 2.0);
        builder.append(",");
        builder.append(center.getLongitude() + spanX / 2.0).append("%20").append(center.getLatitude() - spanY / 2.0);
        String params = ("&name=" + name + "&type=3&res=400&x=" + center.getLongitude() + "&y=" + center.getLatitude() + "&zoom=" + zoom + "&coorString=" + builder.toString());

        System.out.println(params);
        getST("saveSubscription", params, listener);
    }

    @Override
    public void deleteSubscription(String id, CustomResponseListener listener) {
        String params = "&id=" + id;
        getST("unSubscription", params, listener);
    }

    @Override
    public void listSubscription(CustomResponseListener listener) {
        // Empty param, so the URL carries only the ticket.
        getST("getSubscriptionInfosByUser", "", listener);
    }

    @Override
    public void getSubscriptionDetail(String id, CustomResponseListener listener) {
        getST("getSubscriptionUpdateInfo", "&subscriptionId=" + id, listener);
    }

    @Override
    public void markSubscription(String id, CustomResponseListener listener) {
        getST("markSubscriptionUpdate", "&id=" + id, listener);
    }

    @Override
    public void setLike(final String topicId, final boolean isLike, final CustomResponseListener listener) {
        String apiName;
        if (isLike) {
            apiName = "discovery/addLike";
        } else {
            apiName = "discovery/deleteLike";
        }
        String url = host + apiName;
        if (isLogin()) {
            String ticket = tickets.get(apiName);
            if (ticket == null) {
                // apiName is assigned in two branches, so it is not effectively final; this final
                // copy lets the Runnable read it.
                final String key = apiName;
                getST(apiName, new Runnable() {
                    @Override
                    public void run() {
                        String ticket = tickets.get(key);
                        String aurl = host + key + "?ticket=" + ticket + "&relativeId=" + topicId + "&relativeType=1";
                        new MyJsonObjectRequest(aurl, listener).send();
                    }
                });
                return;
            } else {
                url += "?ticket=" + ticket + "&relativeId=" + topicId + "&relativeType=1";
            }
        } else {
            startLoginActivity();
            return;
        }
        new MyJsonObjectRequest(url, listener).send();
    }

    @Override
    public void modifyNickname(final String nickName, final CustomResponseListener listener) {
        String url = host + "user/editNickname";
        if (isLogin()) {
            String ticket = tickets.get("user/editNickname");
            if (ticket != null) {
                url += "?ticket=" + ticket + "&nickname=" + nickName;
                LogUtils.d(url);
                new MyJsonObjectRequest(url, listener).send();
            } else {
                getST("user/editNickname", new Runnable() {
                    @Override
                    public void run() {
                        String ticket = tickets.get("user/editNickname");
                        String aurl = host + "user/editNickname?ticket=" + ticket + "&nickname=" + nickName;
                        LogUtils.d(aurl);
                        new MyJsonObjectRequest(aurl, listener).send();
                    }
                });
            }
        } else {
            startLoginActivity();
        }
    }

    @Override
    public void modifySex(final int sex, final CustomResponseListener listener) {
        String url = host + "user/editSex";
        if (isLogin()) {
            String ticket = tickets.get("user/editSex");
            if (ticket != null) {
                url += "?ticket=" + ticket + "&sex=" + sex;
                LogUtils.d(url);
                new MyJsonObjectRequest(url, listener).send();
            } else {
                getST("user/editSex", new Runnable() {
                    @Override
                    public void run() {
                        String ticket = tickets.get("user/editSex");
                        String aurl = host + "user/editSex?ticket=" + ticket + "&sex=" + sex;
                        LogUtils.d(aurl);
                        new MyJsonObjectRequest(aurl, listener).send();
                    }
                });
            }
        } else {
            startLoginActivity();
        }
    }

    @Override
    public void modifyAvatar(final File bitmapFile, final CustomResponseListener listener) {
        String url = host + "user/editPic";
        if (isLogin()) {
            String ticket = tickets.get("user/editPic");
            if (ticket != null) {
                HttpUtils httpUtils = new HttpUtils();
                RequestParams params = new RequestParams();
                params.addHeader("XUserAgent", XUserAgent);
                params.addQueryStringParameter("ticket", ticket);
                LogUtils.d(ticket);
                LogUtils.d(url);
                params.addBodyParameter("upload", bitmapFile);
                httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            LogUtils.d(responseInfo.result);
                            // The response body is parsed into a JSONObject for the caller. A
                            // parse error is reported as a VolleyError, so callers handle one
                            // error type.
                            listener.onResponse(new JSONObject(responseInfo.result));
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onErrorResponse(new VolleyError(e));
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        e.printStackTrace();
                        LogUtils.d(e.getMessage() + " " + s + " code:" + e.getExceptionCode());
                        listener.onErrorResponse(new VolleyError(s));
                    }
                });
            } else {
                // After a ticket is fetched, the method calls itself. On a successful ticket fetch
                // it then takes the cached-ticket branch.
                getST("user/editPic", new Runnable() {
                    @Override
                    public void run() {
                        modifyAvatar(bitmapFile, listener);
                    }
                });
            }
        } else {
            startLoginActivity();
        }
    }

    public boolean isLogin() {
        return isLogin;
    }

    // 每次登录需要将userId存入首选项,才能重置jpush的alias
    public boolean checkLogin() {
        boolean flag = false;
        if (TGT == null || !TGT.equals(userSharedPrefs.getTGT())) {
            if (TGT != null) {
                JPushInterface.setAlias(mContext, userSharedPrefs.getUserId().replace("-", ""), new TagAliasCallback() {
                    @Override
                    public void gotResult(int code, String s, Set<String> set) {
                        // Both branches only print the result; a failed alias call is not retried.
                        if (code == 0) {
                            System.out.println("code" + code + " msg" + s);
                        } else {
                            System.out.println("code" + code + " msg" + s);
                        }
                    }
                });
                MyApplication.getInstance().setChangeAccount(true);
            }
            TGT = userSharedPrefs.getTGT();
            tickets.clear();
            flag = true;
        }
        // Logged in means a non-null, non-empty TGT.
        if (TGT != null && !TGT.equals("")) {
            isLogin = true;
        } else {
            isLogin = false;
        }
        sessionId = userSharedPrefs.getSessionId();

        // Rebuilt on every call, so requests made afterwards carry the current stored session id.
        headers.put("Cookie", "JSESSIONID=" + sessionId);
        return flag;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the context here is the application, not an
     * Activity.
     */
    public void startLoginActivity() {
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Returns the clock in milliseconds plus one second and holds that value until the clock
     * passes it. At now=5000 it returns 6000; at 5500 it still returns 6000; at 6001 it returns
     * 7001. Calls within the same window therefore get the same time, and the value never
     * decreases.
     */
    public long getTimeSecond() {
        if (System.currentTimeMillis() - currentTime > 0) {
            currentTime = (System.currentTimeMillis() + 1000);
        }
        return currentTime;
    }

    public CustomResponseListener getDefaultListener() {
        return defaultListener;
    }

    /**
     * A GET JsonObjectRequest that carries the shared headers and a fixed retry policy, and queues
     * itself on the shared queue.
     */
    class MyJsonObjectRequest extends JsonObjectRequest {

        public MyJsonObjectRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
            init();
        }

        public MyJsonObjectRequest(String url, CustomResponseListener customResponseListener) {
            // The custom listener handles both success and error callbacks.
            super(url, customResponseListener, customResponseListener);
            init();
            LogUtils.d(url);
        }


        private void init() {
            // A 10 second timeout with zero retries; with no retries, the 2.0 backoff multiplier
            // never applies.
            setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 2.0f)); //超时参数
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Returns the shared map itself rather than a copy, so header changes made by
            // checkLogin reach requests that have not been sent yet.
            return headers;
        }

        public void send() {
            mQueue.add(this);
        }
    }
}
