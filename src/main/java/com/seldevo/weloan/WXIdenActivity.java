/*
 * Lets the user complete identity verification by paying a fixed fee through WeChat or Alipay, and
 * shows their credit amount. onCreate binds the views, fills the credit text from intent extras or
 * a signed POST request, then attaches one click handler per payment button. The WeChat path asks
 * the server for prepay fields, hands a PayReq to the WeChat app and closes the activity at once.
 * The Alipay path stores the server's order string in payInfo, runs the blocking PayTask on a new
 * thread and posts the result to mHandler. On success, mHandler marks the user as verified in the
 * "userInfo" preferences.
 */
package com.seldevo.weloan;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.seldevo.weloan.util.HttpUtil;
import com.seldevo.weloan.util.MyApplication;
import com.seldevo.weloan.util.PayResult;
import com.seldevo.weloan.util.RequestSecurity;
import com.seldevo.weloan.util.RequestURL;
import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WXIdenActivity extends AppCompatActivity {

	// 支付宝支付结果消息标识
	private static final int SDK_PAY_FLAG = 1;

	private Toolbar toolbar;
	private TextView toolbarTitle;
	Button wxIden;
	Button aliIden;
	TextView credit;
	/**
	 * Null until an Alipay order response succeeds; the response listener writes it just before
	 * starting the pay thread, and aliPayRunnable reads it on that thread.
	 */
	String payInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wx_iden);
		// initView must run before initCredit, initWXPay and initAliPay, because those three
		// dereference the button and text fields it assigns.
		initToolbar();
		initView();
		initCredit();
		initWXPay();
		initAliPay();
	}

	private void initToolbar() {
		// 初始化toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false); // 不显示title
		toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		toolbarTitle.setText("身份认证");
		// Taps on this navigation icon arrive as android.R.id.home in onOptionsItemSelected, which
		// finishes the activity.
		toolbar.setNavigationIcon(R.drawable.left_selector);
	}

	private void initView() {
		wxIden = (Button) findViewById(R.id.toWXIden);
		aliIden = (Button) findViewById(R.id.toAliIden);
		credit = (TextView) findViewById(R.id.credit);
	}

	private void initCredit() {
		Intent intent = getIntent();
		// A missing extra defaults to 0 and so triggers the network query; any value other than 0
		// or 1 leaves the credit text as the layout set it.
		int from = intent.getIntExtra("from", 0);
		if (from == 1) {
			String money = intent.getStringExtra("credit");
			try {
				// Keeps the text after the first colon, e.g. "额度:5000" gives "￥5000"; with no
				// colon indexOf returns -1, so the whole string is kept; a null extra throws
				// inside the try and shows "￥0".
				credit.setText("￥" + money.substring(money.indexOf(":") + 1));
			} catch (Exception e) {
				credit.setText("￥0");
			}

		} else if (from == 0) {
			// 请求网络，获取额度
			queryCredit();
		}
	}

	private void queryCredit() {
		// With no network the method returns without a request, and the credit text stays
		// unchanged.
		if (!HttpUtil.checkNetState(this)) {
			return;
		}
		StringRequest stringRequest = new StringRequest(Method.POST,
				RequestURL.getQueryCreditUrl, new Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							String statusCode = jsonObject
									.optString("statusCode");
							// Only statusCode "200" with result 1 updates the text; if "credit" is
							// missing, getString throws into the catch and the text also stays as
							// it was.
							if ("200".equals(statusCode)) {
								int result = jsonObject.optInt("result");
								if (result == 1) {
									String money = jsonObject
											.getString("credit");
									credit.setText("￥" + money);
								}
							}

						} catch (JSONException e) {

						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				String timestamp = System.currentTimeMillis() + "";
				// The sign covers the same "userId=..." string that is sent as a field, together
				// with the timestamp sent beside it; both values must stay in step with the map
				// entries below.
				String params = "userId=" + MyApplication.getInstance().getUserId();
				String sign = RequestSecurity.getInstance().md532Request(
						new String[] { params }, timestamp);
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", MyApplication.getInstance().getUserId() + "");
				map.put("timestamp", timestamp);
				map.put("sign", sign);
				return map;
			}
		};
		MyApplication.getInstance().addToRequestQueue(stringRequest);
	}

	private void initWXPay() {
		wxIden.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!HttpUtil.checkNetState(WXIdenActivity.this)) {
					return;
				}
				// A new API object is created and registered on every click, before the
				// installation check.
				final IWXAPI msgApi = WXAPIFactory.createWXAPI(
						WXIdenActivity.this, null);
				msgApi.registerApp("YOUR_WECHAT_APP_ID");
				// Without WeChat installed, only a toast is shown: no dialog and no order request.
				if (msgApi.isWXAppInstalled()) {
					final ProgressDialog progressDialog = new ProgressDialog(
							WXIdenActivity.this);
					progressDialog.setTitle("请稍等");
					progressDialog.setMessage("正在发起微信支付...");
					// The dialog cannot be dismissed by touching outside it; each response and
					// error path dismisses it itself.
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
					StringRequest request = new StringRequest(Method.POST,
							RequestURL.getWXPayUrl, new Listener<String>() {

								@Override
								public void onResponse(String response) {
									progressDialog.dismiss();
									try {
										JSONObject jsonObject = new JSONObject(
												response);
										String statusCode = jsonObject
												.optString("statusCode");
										if ("200".equals(statusCode)) {
											int result = jsonObject
													.optInt("result");
											if (result == 1) {
												// Each field is copied from the response key of the
												// matching name; optString yields an empty string
												// for a missing key, so the request is still sent.
												PayReq request = new PayReq();
												request.appId = jsonObject
														.optString("appid");
												request.partnerId = jsonObject
														.optString("partnerid");
												request.prepayId = jsonObject
														.optString("prepayid");
												request.packageValue = jsonObject
														.optString("package");
												request.nonceStr = jsonObject
														.optString("noncestr");
												request.timeStamp = jsonObject
														.optString("timestamp");
												request.sign = jsonObject
														.optString("sign");
												msgApi.sendReq(request);
												// The activity closes right after handing off to
												// WeChat, so it never sees the WeChat payment
												// outcome.
												WXIdenActivity.this.finish();
											} else {
												makeToast("请求订单失败,请稍后再试");
											}
										} else {
											makeToast("支付异常,请稍后再试");
										}
									} catch (JSONException e) {
										makeToast("软件提了一个小问题");
									}
								}
							}, new ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									progressDialog.dismiss();
									makeToast("服务器提了一个问题");
								}

							}) {
						@Override
						protected Map<String, String> getParams()
								throws AuthFailureError {
							Map<String, String> map = new HashMap<String, String>();
							String timestamp = System.currentTimeMillis() + "";
							String data1 = "userId="
									+ MyApplication.getInstance().getUserId();
							// Each signed "key=value" string repeats a value put into the map
							// below; changing payType or totalFee in only one place would make the
							// sign disagree with the sent fields.
							String data2 = "payType=" + 1;
							String data3 = "totalFee=" + 20;
							String sign = RequestSecurity.getInstance()
									.md532Request(
											new String[] { data1, data2, data3 },
											timestamp);
							map.put("timestamp", timestamp);
							map.put("sign", sign);
							map.put("userId", MyApplication.getInstance()
									.getUserId()
									+ "");
							map.put("payType", 1 + "");
							map.put("totalFee", 20 + "");
							return map;
						}
					};
					MyApplication.getInstance().addToRequestQueue(request);
				} else {
					makeToast("您尚未安装微信");
				}
			}
		});
	}

	private void initAliPay() {
		aliIden.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!HttpUtil.checkNetState(WXIdenActivity.this)) {
					return;
				}
				final ProgressDialog progressDialog = new ProgressDialog(
						WXIdenActivity.this);
				progressDialog.setTitle("请稍等");
				progressDialog.setMessage("正在发起支付宝支付...");
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				StringRequest request = new StringRequest(Method.POST,
						RequestURL.getAliPayUrl, new Listener<String>() {

							@Override
							public void onResponse(String response) {
								progressDialog.dismiss();
								try {
									JSONObject jsonObject = new JSONObject(
											response);
									String statusCode = jsonObject
											.optString("statusCode");
									if ("200".equals(statusCode)) {
										int result = jsonObject
												.optInt("result");
										if (result == 1) {
											// optString never returns null, so a missing
											// "orderInfo" stores an empty string and the pay
											// thread still runs.
											payInfo = jsonObject
													.optString("orderInfo");
											// PayTask.pay returns its result synchronously, so it
											// runs on a new thread rather than inside this
											// main-thread callback.
											Thread payThread = new Thread(
													aliPayRunnable);
											payThread.start();
										} else {
											makeToast("请求订单失败,请稍后再试");
										}
									} else {
										makeToast("支付异常,请稍后再试");
									}
								} catch (JSONException e) {
									makeToast("软件提了一个小问题");
								}
							}
						}, new ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
                                progressDialog.dismiss();
								makeToast("服务器提了一个问题");
							}

						}) {
					@Override
					protected Map<String, String> getParams()
							throws AuthFailureError {
						Map<String, String> map = new HashMap<String, String>();
						String timestamp = System.currentTimeMillis() + "";
						String data1 = "userId="
								+ MyApplication.getInstance().getUserId();
						String data2 = "payType=" + 1;
						String data3 = "totalFee=" + 20;
						String sign = RequestSecurity.getInstance()
								.md532Request(
										new String[] { data1, data2, data3 },
										timestamp);
						map.put("timestamp", timestamp);
						map.put("sign", sign);
						map.put("userId", MyApplication.getInstance()
								.getUserId()
								+ "");
						map.put("payType", 1 + "");
						map.put("totalFee", 20 + "");
						return map;
					}
				};
				MyApplication.getInstance().addToRequestQueue(request);
			}
		});
	}

	Runnable aliPayRunnable = new Runnable() {

		@Override
		public void run() {
			// Guards against the field still being null; after a successful order response it is
			// at least an empty string.
			if (payInfo != null) {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(WXIdenActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo, true);

				// The raw result string travels in msg.obj to mHandler, so the UI work in
				// handleMessage runs on the main thread and not on this pay thread.
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}

		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// PayResult parses the raw string from PayTask; only its resultStatus decides the
				// branch below.
				PayResult payResult = new PayResult(
						(String) msg.obj);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// 支付成功
					SharedPreferences userInfo = getSharedPreferences(
							"userInfo", MODE_PRIVATE);
					Editor editor = userInfo.edit();
					// commit writes the flag synchronously, so it is stored before updateUserInfo
					// runs and the activity finishes.
					editor.putBoolean("isWXIden", true);
					editor.commit();
					MyApplication.getInstance().updateUserInfo();
					WXIdenActivity.this.finish();
				} else {
					// "8000" and "6004" show the same pending message, "4000" and any unlisted
					// status both show the failure toast, and "6001" shows nothing.
					if (TextUtils.equals(resultStatus, "8000")) {
						makeToast("订单正在处理中,请稍后打开还款记录查看具体支付结果");
					} else if (TextUtils.equals(resultStatus, "4000")) {
						makeToast("支付失败");
					} else if (TextUtils.equals(resultStatus, "6001")) {
						// 用户中途取消
					} else if (TextUtils.equals(resultStatus, "6002")) {
						makeToast("网络连接出错");
					} else if (TextUtils.equals(resultStatus, "6004")) {
						makeToast("订单正在处理中,请稍后打开还款记录查看具体支付结果");
					} else {
						makeToast("支付失败");
					}
				}
				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * Shows a short toast centred on the screen; callers are the Volley listeners and mHandler,
	 * which all run on the main thread.
	 */
	private void makeToast(String content) {
		Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's home item closes the activity, and super is still called for every item.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
