/*
 * Shows how much of the user's loan is still owed and already repaid, and lets the user repay a
 * typed amount through Alipay or WeChat. On create it posts a signed query whose reply fills
 * shouldPay and alreadyPay; both pay buttons check the typed amount against those values before
 * posting a signed order request for the same amount. The WeChat reply becomes a PayReq that is
 * handed to the WeChat app, and then the screen closes. The Alipay reply's order string goes into
 * payInfo, aliPayRunnable pays with it on a worker thread, and mHandler reads the result string on
 * the main thread. No repayment passes the checks until the amount query has answered.
 */
package com.seldevo.weloan;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.seldevo.weloan.util.HttpUtil;
import com.seldevo.weloan.util.MyApplication;
import com.seldevo.weloan.util.PayResult;
import com.seldevo.weloan.util.RequestSecurity;
import com.seldevo.weloan.util.RequestURL;
import com.seldevo.weloan.util.Validate;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReLoanActivity extends AppCompatActivity {
	private Button aliPay;// 支付宝还款
	private Button wxPay;// 微信还款
	private EditText payNum;// 还款金额
	private TextView needReloan;// 需还金额
	private TextView yetReloan;// 已还金额
	private TextView myReloan;// toolbar上面的还款记录

	/**
	 * Both hold the server's amount strings exactly as sent; they stay null until getMyMoneyData's
	 * reply succeeds, and checkHasDept relies on that null to refuse payment early.
	 */
	private String shouldPay;
	private String alreadyPay;

	/**
	 * 服务器返回的支付宝订单信息
	 */
	String payInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myreloan);
		// The order matters: initToolbar assigns myReloan before initMyReloanClick uses it, and
		// initView finds both pay buttons before initAliPay and initWXPay attach listeners to
		// them.
		initToolbar();
		getMyMoneyData();
		initMyReloanClick();
		initView();
		initAliPay();
		initWXPay();
	}

	/**
	 * 初始化toolbar
	 */
	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		TextView title = (TextView) findViewById(R.id.toolbar_title);
		title.setText("我的还款");
		myReloan = (TextView) findViewById(R.id.toolbar_myreloan);
		myReloan.setVisibility(View.VISIBLE);
		myReloan.setText("还款记录");
		toolbar.setNavigationIcon(R.drawable.left_selector);
	}

	/**
	 * 初始化界面上的部件
	 */
	private void initView() {
		payNum = (EditText) findViewById(R.id.payNum);
		aliPay = (Button) findViewById(R.id.aliPay);
		wxPay = (Button) findViewById(R.id.wxPay);

		payNum.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 小数点后最多保留两位
				String ss = s.toString();
				// The substring starts at the first dot and keeps it, so a length over 3 means
				// more than two decimals; for "12.345" it is ".345", length 4, and the final
				// character is deleted to give "12.34". The delete fires afterTextChanged again,
				// which re-checks the shorter text.
				if (ss.contains(".")) {
					ss = ss.substring(ss.indexOf("."));
					if (ss.length() > 3) {
						s.delete(s.toString().length() - 1, s.toString()
								.length());
					}
				}
			}
		});
	}

	/**
	 * 验证用户输入的信息
	 * 
	 * @param money
	 *            用户输入的金额
	 * @return true表示验证通过，false表示还款有问题
	 */
	private boolean checkUserPay(String money) {
		// Checks run in a fixed order: known and non-zero debt, then empty input, then a non-zero
		// amount via Validate, then the remaining debt. Each failure shows its own toast, and
		// checkNeedPay shows the toast for the last check.
		boolean result = false;
		if (checkHasDept()) {
			if (money.trim().length() == 0) {
				makeToast("请输入还款金额");
			} else if (Validate.getInstance().checkMoneyIsNot0(money)) {
				if (checkNeedPay(money)) {
					result = true;
				}
			} else {
				makeToast("还款金额不能为0");
			}
		}
		return result;
	}

	/**
	 * 调用微信预生成订单，并付款的方法
	 */
	private void initWXPay() {
		wxPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (HttpUtil.checkNetState(MyReLoanActivity.this)) {
					final String money = payNum.getText().toString();
					if (checkUserPay(money)) {
						// 将该app注册到微信
						final IWXAPI msgApi = WXAPIFactory.createWXAPI(
								MyReLoanActivity.this, null);
						// The app is registered with the WeChat SDK before the install check, and
						// the same msgApi later sends the PayReq.
						msgApi.registerApp("YOUR_WX_APP_ID");
						if (msgApi.isWXAppInstalled()) {
							final ProgressDialog progressDialog = new ProgressDialog(
									MyReLoanActivity.this);
							progressDialog.setTitle("请稍等");
							progressDialog.setMessage("正在发起微信支付...");
							// The dialog cannot be dismissed by an outside touch; both Volley
							// callbacks dismiss it.
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.show();
							StringRequest request = new StringRequest(
									Request.Method.POST, RequestURL.getWXPayUrl,
									new Response.Listener<String>() {
										@Override
										public void onResponse(String response) {
											progressDialog.dismiss();
											try {
												JSONObject jsonObject = new JSONObject(
														response);
												String statusCode = jsonObject
														.optString("statusCode");
												// An order is used only when statusCode is the
												// string "200" and result is 1; each other outcome
												// gets its own toast.
												if ("200".equals(statusCode)) {
													if (jsonObject
															.optInt("result") == 1) {
														PayReq request = new PayReq();
														request.appId = jsonObject
																.optString("appid");// 应用id
														request.partnerId = jsonObject
																.optString("partnerid");// 商户号
														request.prepayId = jsonObject
																.optString("prepayid");// 预支付订单id
														request.packageValue = jsonObject
																.optString("package");// 扩展字段
														request.nonceStr = jsonObject
																.optString("noncestr");// 随机字符串
														request.timeStamp = jsonObject
																.optString("timestamp");// 时间戳
														request.sign = jsonObject
																.optString("sign");// 签名
														msgApi.sendReq(request);// 发起支付
														// The activity closes as soon as the request is
														// handed to WeChat, without waiting for the payment
														// outcome.
														finish();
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
									}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(
												VolleyError arg0) {
											progressDialog.dismiss();
											makeToast("服务器提了一个问题");
										}
									}) {
								@Override
								protected Map<String, String> getParams()
										throws AuthFailureError {
									Map<String, String> map = new HashMap<String, String>();
									// One timestamp string is both signed and posted. The signed
									// strings repeat the posted userId, payType and totalFee
									// values, so the sign is computed over exactly the fields that
									// are sent.
									String timestamp = System
											.currentTimeMillis() + "";
									String sign = RequestSecurity.getInstance()
											.md532Request(
													new String[] {
															"userId="
																	+ MyApplication
																			.getInstance()
																			.getUserId(),
															"payType=2",
															"totalFee="
																	+ money },
													timestamp);
									map.put("timestamp", timestamp);
									map.put("sign", sign);
									map.put("userId",
											MyApplication.getInstance()
													.getUserId() + "");
									map.put("payType", "2");
									map.put("totalFee", money);
									return map;
								}
							};
							// Requests go on the app-wide Volley queue, which delivers both
							// callbacks on the main thread, so the dialog and toasts can be
							// touched there.
							MyApplication.getInstance().addToRequestQueue(
									request);
						} else {
							makeToast("您尚未安装微信");
						}
					}
				}
			}
		});
	}

	/**
	 * 调用支付宝预生成订单，并付款的方法
	 */
	private void initAliPay() {
		aliPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (HttpUtil.checkNetState(MyReLoanActivity.this)) {
					final String money = payNum.getText().toString();
					if (checkUserPay(money)) {
						final ProgressDialog progressDialog = new ProgressDialog(
								MyReLoanActivity.this);
						progressDialog.setTitle("请稍等");
						progressDialog.setMessage("正在发起支付宝支付...");
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();

						StringRequest request = new StringRequest(
								Request.Method.POST, RequestURL.getAliPayUrl,
								new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {
										progressDialog.dismiss();
										try {
											JSONObject jsonObject = new JSONObject(
													response);
											String statusCode = jsonObject
													.optString("statusCode");
											if ("200".equals(statusCode)) {
												if (jsonObject
														.optInt("result") == 1) {
													// payInfo is set before the thread starts, so the
													// runnable sees this order string.
													payInfo = jsonObject
															.optString("orderInfo");
													// PayTask.pay blocks until the Alipay flow ends, so
													// it runs off the main thread and reports back
													// through mHandler.
													Thread payThread = new Thread(
															aliPayRunnable);
													payThread.start();
												} else {
													makeToast("请求订单失败,请稍后再试");
												}
											} else {
												makeToast("签名验证失败");
											}
										} catch (JSONException e) {
											makeToast("软件提了一个小问题");
										}
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError arg0) {
										progressDialog.dismiss();
										makeToast("服务器提了一个问题");
									}
								}) {
							@Override
							protected Map<String, String> getParams()
									throws AuthFailureError {
								Map<String, String> map = new HashMap<String, String>();
								String timestamp = System.currentTimeMillis()
										+ "";
								String sign = RequestSecurity.getInstance()
										.md532Request(
												new String[] {
														"userId="
																+ MyApplication
																		.getInstance()
																		.getUserId(),
														"payType=2",
														"totalFee=" + money },
												timestamp);
								map.put("timestamp", timestamp);
								map.put("sign", sign);
								map.put("userId", MyApplication.getInstance()
										.getUserId() + "");
								map.put("payType", "2");
								map.put("totalFee", money);
								return map;
							}
						};
						MyApplication.getInstance().addToRequestQueue(request);
					}
				}
			}
		});
	}

	/**
	 * 获取应还金额和已还金额信息
	 */
	private void getMyMoneyData() {
		needReloan = (TextView) findViewById(R.id.needReloanNum);
		yetReloan = (TextView) findViewById(R.id.yetReloanNum);
		// Without a network no query is sent, and shouldPay stays null, so every later pay tap
		// stops in checkHasDept.
		if (HttpUtil.checkNetState(MyReLoanActivity.this)) {
			StringRequest request = new StringRequest(Request.Method.POST,
					RequestURL.getMyMoneyDataURL, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								String statusCode = jsonObject
										.optString("statusCode");
								if ("200".equals(statusCode)) {
									if (jsonObject.optInt("result") == 1) {
										// getString throws when a key is missing, which lands in
										// the catch below and leaves the stored amounts unchanged.
										String shouldPayMoney = jsonObject
												.getString("shouldPayMoney");
										String alreadyPayMoney = jsonObject
												.getString("alreadyPayMoney");
										shouldPay = shouldPayMoney;
										alreadyPay = alreadyPayMoney;
										needReloan.setText("￥"
												+ shouldPayMoney);
										yetReloan.setText("￥"
												+ alreadyPayMoney);
									} else {
										makeToast("查询出错了,请稍后再试");
									}
								} else {
									makeToast("签名验证错误");
								}
							} catch (JSONException e) {
								makeToast("服务器提了一个问题");
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError arg0) {
						}
					}) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					Map<String, String> map = new HashMap<String, String>();
					String timestamp = System.currentTimeMillis() + "";
					// Unlike the order requests, this sign covers only the userId pair.
					String sign = RequestSecurity.getInstance().md532Request(
							new String[] { "userId="
									+ MyApplication.getInstance().getUserId() },
							timestamp);
					map.put("timestamp", timestamp);
					map.put("sign", sign);
					map.put("userId", MyApplication.getInstance().getUserId()
							+ "");
					return map;
				}
			};
			MyApplication.getInstance().addToRequestQueue(request);
		}
	}

	/**
	 * 还款记录按钮监听
	 */
	private void initMyReloanClick() {
		myReloan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The record screen opens only when the network check passes.
				if (HttpUtil.checkNetState(MyReLoanActivity.this)) {
					Intent intent = new Intent();
					intent.setClass(MyReLoanActivity.this,
							MyPayDetailActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * 验证是否有欠款
	 * 
	 * @return true表示有欠款，false表示没有欠款
	 */
	private boolean checkHasDept() {
		boolean result = true;
		// The amounts are not known until the query has answered with them.
		if (shouldPay == null) {
			makeToast("查询出错了,请稍后再试");
			return false;
		}
		// A server value such as "0.00" parses to 0 and counts as no debt.
		double allDept = Double.parseDouble(shouldPay);// 应还款的总金额
		if (allDept == 0) {
			makeToast("您目前没有欠款,无需还款");
			result = false;
		}
		return result;
	}

	/**
	 * 根据本地保存的用户还款信息，验证本次还款信息是否有存在问题
	 * 
	 * @param money
	 *            用户输入的金额
	 * @return true表示本次的还款信息没有问题，false表示有问题
	 */
	private boolean checkNeedPay(String money) {
		boolean result = true;
		// Only reached after checkHasDept, so shouldPay is known to be non-null here; alreadyPay
		// comes from the same reply.
		double allDept = Double.parseDouble(shouldPay);// 应还款的总金额
		double yetPay = Double.parseDouble(alreadyPay);// 已还款的总金额
		double pay = Double.parseDouble(money);// 当前还款的总金额
		// Compared in decimal, so an owed amount with cents is not cut short by double rounding.
		BigDecimal owed = BigDecimal.valueOf(allDept).subtract(BigDecimal.valueOf(yetPay));
		// Example: shouldPay "1000.50" and alreadyPay "200.25" leave owed 800.25; paying 800.26 is
		// rejected, while paying exactly 800.25 passes because equality is allowed.
		if (owed.compareTo(BigDecimal.valueOf(pay)) < 0) {
			makeToast("您目前欠款" + owed + "元,无需还款" + pay + "元");
			result = false;
		}
		return result;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				PayResult payResult = new PayResult((String) msg.obj);

				payResult.getResult();

				String resultStatus = payResult.getResultStatus();

				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					finish();// 直接结束此页面
				} else {
					if (TextUtils.equals(resultStatus, "8000")) {
						makeToast("订单正在处理中,请稍后打开还款记录查看具体支付结果");
					}
					else if (TextUtils.equals(resultStatus, "4000")) {
						makeToast("支付失败");
					}
					/* 用户中途取消 */
					else if (TextUtils.equals(resultStatus, "6001")) {

					}
					else if (TextUtils.equals(resultStatus, "6002")) {
						makeToast("网络连接出错");
					}
					/* 支付结果未知 */
					else if (TextUtils.equals(resultStatus, "6004")) {
						makeToast("订单正在处理中,请稍后打开还款记录查看具体支付结果");
					}
					/* 其他的 */
					else {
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
	 * 发起支付宝支付线程
	 */
	Runnable aliPayRunnable = new Runnable() {
		@Override
		public void run() {
			// 构造PayTask 对象
			if (payInfo != null) {
				PayTask alipay = new PayTask(MyReLoanActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo, true);
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}

		}
	};

	/**
	 * 弹出消息提示方法
	 * 
	 * @param content
	 *            提示内容
	 */
	private void makeToast(String content) {
		Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		// Centered rather than shown at the default bottom position.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	// 这个是toolbar返回键的执行
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item is the toolbar navigation icon set in initToolbar; after finish the event
		// still goes to super.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
