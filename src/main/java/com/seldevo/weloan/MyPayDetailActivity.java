/*
 * Shows the signed-in user's repayment records as a paged list. onCreate sets up the toolbar,
 * binds a SimpleAdapter over dataList to the RefreshLayout and fetches page 1 at once. Each fetch
 * posts userId, page, timestamp and sign to the pay-detail URL through the app's Volley queue. A
 * reply with result 1 appends its records to dataList and advances currentPage, so the next fetch
 * asks for the following page. The RefreshLayout's load callback starts that next fetch after a
 * one-second delay, and each handled reply or error clears the loading flag.
 */
package com.seldevo.weloan;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevo.weloan.RefreshLayout.OnLoadListener;
import com.seldevo.weloan.util.MyApplication;
import com.seldevo.weloan.util.RequestSecurity;
import com.seldevo.weloan.util.RequestURL;
import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 还款记录
 * */
public class MyPayDetailActivity extends AppCompatActivity {

	/**
	 * Its loading flag is set at the start of each fetch and cleared when the reply or error is
	 * handled.
	 */
	private RefreshLayout refresh;
	private ListView listView;
	/**
	 * Backing rows for the adapter; each map holds the payTime and payMoney display strings, and
	 * new pages are appended after earlier ones.
	 */
	private ArrayList<HashMap<String, String>> dataList;
	private SimpleAdapter adapter;
	/**
	 * Page number sent with the next request; starts at 1 and rises only after a reply with result
	 * 1.
	 */
	private int currentPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mypay_detail);
		initToolbar();
		// Must run before initRefresh, which uses the refresh field assigned here.
		initListView();
		initRefresh();
	}

	/**
	 * 初始化toolbar
	 * */
	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		TextView title = (TextView) findViewById(R.id.toolbar_title);
		title.setText("还款记录");
		toolbar.setNavigationIcon(R.drawable.left_selector);
	}

	/**
	 * 初始化listview
	 * */
	private void initListView() {
		refresh = (RefreshLayout) findViewById(R.id.refreshLayout);
		listView = (ListView) findViewById(R.id.loan_list_template);

		dataList = new ArrayList<HashMap<String, String>>();
		adapter = new SimpleAdapter(this, dataList, R.layout.mypay_detail_temp,
				new String[] { "payTime", "payMoney" }, new int[] { R.id.payTime, R.id.payMoney });
		refresh.setListView(listView, adapter);
		// Page 1 is requested before the load and refresh listeners are attached.
		getPayDetail();
	}

	/**
	 * 获取还款数据
	 * */
	private void getPayDetail() {

		refresh.setLoading(true);
		StringRequest request = new StringRequest(Method.POST, RequestURL.getPayDetailDataURL, new Listener<String>() {

			@Override
			public void onResponse(String reponse) {

				try {

					JSONObject jsonObject = new JSONObject(reponse);
					String statusCode = jsonObject.optString("statusCode");
					if ("200".equals(statusCode)) {

						// Result 1 carries records, -1 signals an error and 2 means there is no
						// more data.
						int result = jsonObject.optInt("result");
						if (result == 1) {
							// Example: after pages 1 and 2 have loaded, currentPage is 3, so the
							// next fetch asks for page 3.
							currentPage++;
							// A missing record array throws JSONException, which lands in the
							// catch below and shows the json error toast.
							JSONArray jsonArray = jsonObject.getJSONArray("record");
							for (int i = 0; i < jsonArray.length(); i++) {

								JSONObject dataInfo = jsonArray.optJSONObject(i);
								String returnMoney = dataInfo.optString("returnMoney");
								String createTime = dataInfo.optString("createTime");
								HashMap<String, String> item = new HashMap<String, String>();
								item.put("payMoney", "还款金额: " + returnMoney);
								item.put("payTime", "还款时间: " + createTime);
								dataList.add(item);
							}

							// Redraws the list so the appended rows appear.
							adapter.notifyDataSetChanged();
							refresh.setLoading(false);

						} else if (result == -1) {
							refresh.setLoading(false);
							makeToast("出错了");
						} else if (result == 2) {
							refresh.setLoading(false);
							makeToast("没有新的数据了");

						}

					} else {

						refresh.setLoading(false);
						makeToast("权限校验失败");
					}

				} catch (JSONException e) {
					refresh.setLoading(false);
					makeToast("json出错");
				}
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				refresh.setLoading(false);
				makeToast(error.getMessage());
			}
		}) {
			// Volley asks for these body parameters, so currentPage is read when the request is
			// built for sending.
			protected Map<String, String> getParams() throws AuthFailureError {

				Map<String, String> params = new HashMap<String, String>();
				String timestamp = System.currentTimeMillis() + "";
				// The sign is built from the same userId, page and timestamp values that are sent
				// with it, so these parameters must stay in step.
				String sign = RequestSecurity.getInstance().md532Request(
						new String[] { "userId=" + MyApplication.getInstance().getUserId(), "page=" + currentPage },
						timestamp);
				params.put("timestamp", timestamp);
				params.put("sign", sign);
				params.put("userId", MyApplication.getInstance().getUserId() + "");
				params.put("page", currentPage + "");
				return params;
			}
		};

		MyApplication.getInstance().addToRequestQueue(request);
	}

	private void initRefresh() {

		refresh.setOnLoadingListener(new OnLoadListener() {

			@Override
			public void onload() {

				// Waits one second, then fetches the page held in currentPage.
				refresh.postDelayed(new Runnable() {

					@Override
					public void run() {

						getPayDetail();
					}
				}, 1000);
			}
		});

		refresh.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {

				// Pull-to-refresh only stops the spinner; the list is not reloaded or reset.
				refresh.setRefreshing(false);
			}
		});
	}

	/**
	 * show a toast
	 * */
	private void makeToast(String content) {

		Toast toast = Toast.makeText(MyPayDetailActivity.this, content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// The toolbar's navigation icon closes the screen; the event is still passed on to super.
		if (id == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
}
