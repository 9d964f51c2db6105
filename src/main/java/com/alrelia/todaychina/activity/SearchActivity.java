/*
 * Lets the user look up an administrative area by name and then opens the map on it, keeping the
 * last ten choices as a search history in the local "area" table. As text is typed, the
 * AutoCompleteTextView's filter asks the region search service for matches on a worker thread, and
 * the same RegionalAdapter fills the visible list instead of a dropdown. Tapping a history row or
 * a search result stores nameAncestor and adminId and calls requestArea, which makes two chained
 * JSON requests and reports each outcome to UIHandler by message code. On success (1004) the
 * handler saves or refreshes the history row and starts NewMainActivity with the filled
 * Information.
 */
package com.alrelia.todaychina.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.NewMainActivity;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.action.CommonRequest;
import com.alrelia.todaychina.action.MapServiceImpl;
import com.alrelia.todaychina.adapter.RecordAdapter;
import com.alrelia.todaychina.db.DBhelper;
import com.alrelia.todaychina.model.Collection;
import com.alrelia.todaychina.model.Details;
import com.alrelia.todaychina.model.Information;
import com.alrelia.todaychina.util.DateUtil;
import com.alrelia.todaychina.view.PublishProgressDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class SearchActivity extends BaseActivity{

	@ViewInject(R.id.search_edit)
	AutoCompleteTextView search_edit;
	@ViewInject(R.id.search_back_img)
	ImageButton search_back_img;
	@ViewInject(R.id.listView_record)
	ListView listView_record;
	@ViewInject(R.id.textView_record)
    TextView textView_record;
	@ViewInject(R.id.btn_ok_search)
	Button btn_ok_search;

	private Dialog progressDialog;
	/**
	 * Filled across the two requestArea callbacks with the centre, zoom and image date, then
	 * passed whole to NewMainActivity.
	 */
	private Information information = new Information();
	private RegionalAdapter regionalAdapter;
	private RecordAdapter recordAdapter;
	private UIHandler uiHandler;

	private Context mcontext;

	CommonRequest commonRequest;
	Cursor c;
	SQLiteDatabase sd;
	DBhelper db;
	MapServiceImpl mapService;
	/**
	 * Set when a row is tapped and read later by the 1004 handler, so it must still match adminId
	 * when that message arrives.
	 */
	private String nameAncestor;
	private String adminId;
	private String name;
	private List<Collection> listColle;

	@Override
	protected int getLayoutId() {
		return R.layout.region_search;
	}

	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		this.mcontext = this;
		this.uiHandler = new UIHandler();
		this.regionalAdapter = new RegionalAdapter(this.mcontext);
		// Setting the adapter wires its filter to the typed text; a drop-down height of 0 hides
		// the popup, so matches only appear in listView_record, which shares the adapter.
		this.search_edit.setAdapter(this.regionalAdapter);
		this.search_edit.setDropDownHeight(0);
		// A threshold of 1 starts filtering from the first typed character.
		this.search_edit.setThreshold(1);

		this.listView_record.setAdapter(this.regionalAdapter);

		setListeners();
		db = new DBhelper(mcontext);
		sd = db.getReadableDatabase();
		// Sorting on the "time" column gives newest first, because the handler stores it as
		// "yyyy-MM-dd HH:mm:ss" text, which sorts in time order.
		c = sd.query("area", null, null, null, null, null, "time desc");

		commonRequest = CommonRequest.getInstance();
		mapService=new MapServiceImpl(mcontext);

		commonRequest.setErrorListener(new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				System.out.println("Error: . reason:" + error.getMessage() +"  "+error.networkResponse);
				uiHandler.sendEmptyMessage(1003);				
			}
		});

		// The visibility of textView_record doubles as the list mode flag: visible means the list
		// shows history rows, gone means it shows search results, and the item click handler
		// branches on it.
		if (c.getCount() != 0) {
			textView_record.setVisibility(View.VISIBLE);
			listColle = new ArrayList<Collection>();
			// 将数据库中的搜索记录添加至列表
			while (c.moveToNext()) {
				Collection c1 = new Collection();
				c1.setName(c
						.getString(c
								.getColumnIndex("name")));
				c1.setDate(c
						.getString(c
								.getColumnIndex("date")));
				c1.setAdminId(c
						.getString(c
								.getColumnIndex("adminId")));
				listColle.add(c1);
			}
			// Replaces the RegionalAdapter set just above, so the list starts with history
			// whenever the table has rows.
			listView_record
					.setAdapter(new RecordAdapter(SearchActivity.this,
							listColle));
		}
		c.close();
		sd.close();
	}

	private void setListeners() {
		search_back_img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				SearchActivity.this.finish();
			}
		});

		// 清除按钮,用来清除搜索框的内容
		btn_ok_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search_edit.setText("");
			}
		});
		// 选择监听
		listView_record.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// Indexes listColle or regionalAdapter.list by position, so the flag must agree
				// with whichever adapter the list view currently holds.
				if (textView_record.getVisibility() == View.VISIBLE) {
					nameAncestor = listColle.get(position).getName().toString();
					search_edit.setText(nameAncestor);
					adminId = listColle.get(position).getAdminId().toString();
					
					Log.e("adminId",adminId);
					if (adminId != null) {
						requestArea();
					}
				} else {
					// Builds the shown name by dropping commas from the ancestor names and
					// appending the name, e.g. "A,B," + "C" gives "ABC", matching what getView
					// displays.
					nameAncestor = regionalAdapter.list.get(position)
							.getNameAncestor().replaceAll(",", "")
							+ regionalAdapter.list.get(position).getName();
					// Setting the text also fires the TextWatcher below, which reloads history and
					// then switches back to search mode because the text is non-empty.
					search_edit.setText(nameAncestor);
					adminId = regionalAdapter.list.get(position).getAdminId();
					
					if (adminId != null) {
					     requestArea();
					 }
				}
			}
		});

		// AutoCompleteTextView的监听
		search_edit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			// Reloads the history before every edit and shows the history label if rows exist;
			// afterTextChanged then hides it again when the new text is not empty, so clearing the
			// box leaves the history showing.
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				db = new DBhelper(mcontext);
				sd = db.getReadableDatabase();
				c = sd.query("area", null, null, null, null, null, "time desc");
				if (c.getCount() != 0) {
					textView_record.setVisibility(View.VISIBLE);
					listColle = new ArrayList<Collection>();
					while (c.moveToNext()) {
						Collection c1 = new Collection();
						c1.setName(c.getString(c.getColumnIndex("name")));
						c1.setDate(c.getString(c.getColumnIndex("date")));
						c1.setAdminId(c.getString(c.getColumnIndex("adminId")));
						listColle.add(c1);
					}

					recordAdapter = new RecordAdapter(mcontext, listColle);
					listView_record.setAdapter(recordAdapter);
					recordAdapter.notifyDataSetChanged();
				}
				c.close();
				sd.close();
			}

			@SuppressLint("NewApi")
			public void afterTextChanged(Editable editable) {
				// Non-empty text puts the list back on the search adapter and enables the clear
				// button; empty text only greys the button out.
				if (editable.length() > 0) {
					textView_record.setVisibility(View.GONE);
					search_edit.setAdapter(regionalAdapter);
					search_edit.setDropDownHeight(0);
					search_edit.setThreshold(1);
					listView_record.setAdapter(regionalAdapter);
					regionalAdapter.notifyDataSetChanged();
					
					btn_ok_search.setClickable(true);
					btn_ok_search.setTextColor(Color.WHITE);
				}else{
					btn_ok_search.setClickable(false);
					btn_ok_search.setTextColor(Color.GRAY);
				}
			}

		});
	}

	class RegionalAdapter extends BaseAdapter implements Filterable {

		List<Details> list = new ArrayList<Details>();
		Context context;

		public RegionalAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			// A null list is allowed here because publishResults copies results.values, which
			// stays null when a lookup fails or returns no list.
			return list != null ? list.size() : 0;
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position + 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.region_search_item, null, false);
				holder.textView = (TextView) convertView
						.findViewById(R.id.region_text_item);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.textView.setText(list.get(position).getNameAncestor()
					.replaceAll(",", "")
					+ list.get(position).getName());
			convertView.setTag(holder);
			return convertView;
		}

		class ViewHolder {
			TextView textView;
		}

		private AddressFilter mFilter;

		public Filter getFilter() {
			if (mFilter == null) {
				mFilter = new AddressFilter();
			}
			return mFilter;
		}

		private class AddressFilter extends Filter {

			/**
			 * Runs on the Filter's worker thread, so it can block on future.get() until Volley
			 * answers without freezing the UI.
			 */
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results;
				if (constraint == null) {
					results = null;
				} else {
					results = new FilterResults();

					String url = "http://203.0.113.10:8084/mapsrv/services/rest/geoService/searchAreaList?_type=json&key=&name="
							+ URLEncoder.encode(constraint.toString());

					// 在过滤线程中同步等待请求结果
					RequestFuture<JSONObject> future = RequestFuture.newFuture();
					JsonObjectRequest request = new JsonObjectRequest(url,
							future, future);
					commonRequest.addRequest(request);
					try {

						JSONObject response = future.get();

						if (response != null) {

							// Only code "1" yields matches; code "0" posts 1001, and any parse or
							// network exception leaves an empty FilterResults with null values and
							// count 0.
							if ("1".equals(response.getString("code"))) {

								String liststr = response.getString("list");

								List<Details> details = new Gson()
										.fromJson(
												liststr,
												new TypeToken<List<Details>>() {
												}.getType());

								if (details != null) {
									results.values = details;
									results.count = details.size();
								}

							} else if ("0".equals(response.getString("code"))) {

								uiHandler.sendEmptyMessage(1001);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// A null constraint gives null results and leaves the current list untouched; an
				// empty result set still replaces the list and invalidates the view.
				if (constraint != null && results != null) {
					list = (List<Details>) results.values;
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			}
		}
	}

	/**
	 * Shows the loading dialog, fetches the area's centre, then chains a second request for the
	 * newest image time; only when both succeed does 1004 fire, and a failure in the first step
	 * posts 1002.
	 */
	private void requestArea() {
		uiHandler.sendEmptyMessage(1006);
		
		String url = "http://api.imagery.example/v1/search_area_byadminid?adminid="+adminId;
		String updateURL = "http://api.imagery.example/v1/getImgNewestTimeByCode?code="+adminId;
		commonRequest.requestJson(url,
				new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
										
						boolean has = response.has("obj");
						try {
							if (has) {
                                  JSONObject object = new JSONObject(response.getString("obj"));
								  String centerxy = object.getString("centerXY");
								  // centerXY holds two space-separated numbers, first X then Y.
								  String[] strings = centerxy.split(" ");
								  information.centerX = Double.valueOf(strings[0]);
								  information.centerY = Double.valueOf(strings[1]);
								  // The zoom comes from the adminId suffix: "110000" ends in
								  // "0000" and gets 6, "110100" ends in "00" and gets 10, "110101"
								  // gets 12.
								  if (adminId.endsWith("0000")) {
									information.zoom = 6;
								 } else if (adminId.endsWith("00")) {
									information.zoom = 10;
								 } else {
									information.zoom = 12;
						         }
								  
								  commonRequest.requestJson(updateURL, new Response.Listener<JSONObject>() {
									
									@Override
									public void onResponse(JSONObject response) {
                                              // optLong returns 0 when "time" is absent, so a
                                              // missing value and an explicit 0 both take the
                                              // placeholder text.
                                              long updateTime = response.optLong("time");
										
                                              if(updateTime==0){
                                            	  information.setDateString("暂无影像更新");
                                              }else{
                                            	  information.setDateString(DateUtil.toSlashedString(updateTime));
                                              }
                                              uiHandler.sendEmptyMessage(1004);
									}
								});
							} else {
								uiHandler.sendEmptyMessage(1002);
							}
						} catch (Exception e) {
							e.printStackTrace();
							uiHandler.sendEmptyMessage(1002);
						}
					}
				});
	}

	/**
	 * Turns the message codes into UI work on the thread that created it: 1006 opens the loading
	 * dialog, 1002 and 1003 close it and show an error toast, 1004 saves history and opens the
	 * map, and 1005 only closes the dialog.
	 */
	class UIHandler extends Handler {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 1006:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = PublishProgressDialog.createLoadingDialog(mcontext, "正在进行加载...");
				progressDialog.show();
				break;
			case 1003:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				toast("请检查您的网络...");
				break;
			case 1004:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sd = db.getWritableDatabase();
				// Looks up an existing history row for this adminId to choose between inserting a
				// new row and refreshing the old one.
				c = sd.query("area", null, "adminId = ?", new String[] {adminId}, null, null, null);
				Date date = new Date();
				if (c.getCount() == 0) {
					c.close();
					ContentValues values = new ContentValues();
					values.put("name", nameAncestor);
					values.put("date", information.getDateString());
					values.put("adminId", adminId);
					values.put("time", sdf.format(date));
					sd.insert("area", null, values);
					// 实现移除时间最久记录
                    c = sd.rawQuery("select count(*) from area", null);
                    c.moveToFirst();
                    long recordCount = c.getLong(0);
                    c.close();
                    // Keeps at most ten rows: when an insert brings the count to 11, the row with
                    // the smallest id, the oldest insert, is deleted, leaving 10.
                    if (recordCount > 10) {
	                    sd.execSQL("delete from area where id = (select min(id) from area)");
                    }
                    sd.close();
				} else {
					while (c.moveToNext()) {
						if (adminId.equalsIgnoreCase(c.getString(c.getColumnIndex("adminId")))) {
							ContentValues values = new ContentValues();
							values.put("date", information.getDateString());
							values.put("time", sdf.format(date));
							// Refreshes the stored image date and moves the row to the top of the
							// time-ordered history.
							sd.update("area", values, "adminId = ?", new String[] {adminId});
							sd.close();
						}
					}
					c.close();
				}
				Intent intent = new Intent();
				intent.setClass(SearchActivity.this, NewMainActivity.class);
				intent.putExtra("info", information);
				startActivity(intent);
				break;
			case 1002:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				toast("服务器维护中...");
				break;
			case 1005:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				break;
			}
		}
	}
}
