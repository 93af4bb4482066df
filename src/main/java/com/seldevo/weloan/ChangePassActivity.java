/*
 * Lets a logged-in user change their password by phone verification. The stored phone number is
 * shown masked and locked, a send button asks the server for an SMS code, and a submit button
 * posts the new password digest together with that code. Both requests are form POSTs carrying a
 * timestamp and a sign built from the same fields, and both go on the shared application request
 * queue. The isSendCode flag, set only by a successful send, gates submission. A 60-second
 * CountDown locks the send button after each successful send, and onDestroy cancels it.
 */
package com.seldevo.weloan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevo.weloan.util.HttpUtil;
import com.seldevo.weloan.util.MyApplication;
import com.seldevo.weloan.util.RequestSecurity;
import com.seldevo.weloan.util.RequestURL;
import com.seldevo.weloan.util.Validate;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassActivity extends AppCompatActivity {
	private EditText phone;
	private EditText password;
	private EditText repeatPass;
	private EditText validateCode;
	private Button sendBtn;
	private Button registerBtn;
	private CountDown timer;
	/**
	 * Becomes true only after the server confirms a code was sent (result "1") and is never reset,
	 * so it stays true for the rest of this screen's life.
	 */
	boolean isSendCode=false;

	/**
	 * Unmasked phone used by the send-code request; it is read after the listeners are bound,
	 * which works because the listeners only read it on click.
	 */
	private String sysPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the registration layout; initView relabels its hints and the submit button for
		// this screen.
		setContentView(R.layout.activity_register);

		initToolbar();
		initView();
		initSendValidateCode();
		initRegister();
		sysPhone=MyApplication.getInstance().getPhone();
		HttpUtil.checkNetState(this);
	}

	private void initToolbar(){
		Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		TextView toobarTitle=(TextView)findViewById(R.id.toolbar_title);
		toobarTitle.setText("修改密码");
		toolbar.setNavigationIcon(R.drawable.left_selector);

	}
	//初始化界面控件
	private void initView(){
		phone=(EditText)findViewById(R.id.register_phone);
		// This local shadows the field, so the masking below changes only the displayed text,
		// never the phone sent to the server.
		String sysPhone=MyApplication.getInstance().getPhone();
		// Keeps the first three and last four of eleven consecutive digits, e.g. 13812345678
		// becomes 138****5678; text without such a run is shown unchanged.
		sysPhone=sysPhone.replaceAll("(\\d{3})\\d{4}(\\d{4})","$1****$2");
		phone.setText(sysPhone);
		phone.setEnabled(false);
		password=(EditText)findViewById(R.id.register_pass);
		password.setHint("请输入新密码");
		repeatPass=(EditText)findViewById(R.id.register_repass);
		repeatPass.setHint("确认新密码");
		validateCode=(EditText)findViewById(R.id.validate_code);
		sendBtn=(Button)findViewById(R.id.send_code_btn);
		registerBtn=(Button)findViewById(R.id.registerBtn);
		registerBtn.setText("修改密码");

		// Counts down 60000 ms in 1000 ms ticks; it is started only from a successful send
		// response.
		timer=new CountDown(60000, 1000);

	}
	//绑定发送验证码按钮的监听器
	private void initSendValidateCode(){
		sendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(HttpUtil.checkNetState(ChangePassActivity.this)){
					//检验手机号是否合法
					if(!Validate.getInstance().validatePhone(sysPhone)){
						makeToast("请正确输入手机号");
					}else{
						StringRequest stringRequest=new StringRequest(Request.Method.POST, RequestURL.sendValidateCodeURL, new Response.Listener<String>() {
							public void onResponse(String response) {
								try {
									JSONObject jsonObject=new JSONObject(response);
									String statusCode=jsonObject.optString("statusCode");
									// Only statusCode "200" counts as a processed request; result
									// values other than 1, -1 and -2 show no message at all.
									if("200".equals(statusCode)){
										String result=jsonObject.optString("result");
										if("1".equals(result)){
											// The timer starts only on success, so a failed send
											// leaves the button usable for a retry.
											timer.start();
											isSendCode=true;
											makeToast("发送成功,此验证码半小时内有效");
										}else if("-1".equals(result)){
											makeToast("服务器繁忙,请稍后再试");
										}else if("-2".equals(result)){
											makeToast("该手机号不存在");
										}
									}else{
										makeToast("参数校验失败");
									}
								} catch (JSONException e) {
									makeToast("服务器提了一个问题,请稍后再试");
								}

							}
						}, new Response.ErrorListener() {
							public void onErrorResponse(VolleyError volleyError) {
								makeToast("服务器繁忙,请稍后再试");
							}
						}){
							@Override
							protected Map<String, String> getParams() throws AuthFailureError {
								// The same timestamp goes into both the sign and the posted
								// fields, so they must come from this one value.
								String timestamp=System.currentTimeMillis()+"";
								// The seed repeats the posted phone and sendType pairs exactly, so
								// the sign covers the values the server receives.
								String seed[]={"phone="+sysPhone,"sendType=2"};
								String sign=RequestSecurity.getInstance().md532Request(seed, timestamp);

								HashMap<String, String> map=new HashMap<String,String>();
								map.put("phone", sysPhone);
								map.put("sendType","2");
								map.put("timestamp", timestamp);
								map.put("sign", sign);

								return map;
							}
						};
						MyApplication.getInstance().addToRequestQueue(stringRequest);
					}
				}
			}
		});
	}
	//绑定提交修改密码按钮的监听器
	private void initRegister(){
		registerBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(HttpUtil.checkNetState(ChangePassActivity.this)){
					final String validateNum=validateCode.getText().toString();
					String pass=password.getText().toString();
					String rePass=repeatPass.getText().toString();
					//检验手机号是否合法
					if(!Validate.getInstance().validatePhone(sysPhone)){
						makeToast("请正确输入手机号");
					}else if(!isSendCode){//验证码是否尚未发送
						makeToast("请先发送验证码");
					}else if(!Validate.getInstance().validateCode(validateNum.trim())){
						makeToast("请正确输入验证码");
					}else if(!Validate.getInstance().validatePass(pass.trim())){
						makeToast("请正确输入密码,密码最少为6个字符");
					}else if(!pass.trim().equals(rePass.trim())){
						makeToast("两次输入的密码不一致");
					}else{

						// Only the md532String digest of the trimmed password is posted and
						// signed, never the plain text.
						final String securityPass=RequestSecurity.getInstance().md532String(pass.trim());
						StringRequest stringRequest=new StringRequest(Request.Method.POST, RequestURL.getResetPassURL, new Response.Listener<String>() {
							@SuppressLint("InflateParams")
							public void onResponse(String response) {
								try {
									JSONObject jsonObject=new JSONObject(response);
									String statusCode=jsonObject.optString("statusCode");
									if("200".equals(statusCode)){
										String result=jsonObject.optString("result");
										if ("1".equals(result)) {
											View dialogView=getLayoutInflater().inflate(R.layout.dialog, null, false);
											TextView dialogContent=(TextView)dialogView.findViewById(R.id.dialog_content);
											dialogContent.setText("密码修改成功");
											LinearLayout pattern_2=(LinearLayout)dialogView.findViewById(R.id.dialog_pattern2);
											pattern_2.setVisibility(View.VISIBLE);
											Button confirm=(Button)dialogView.findViewById(R.id.confirm2);
											AlertDialog.Builder builder=new AlertDialog.Builder(ChangePassActivity.this);
											builder.setView(dialogView);
											final AlertDialog dialog=builder.create();
											// The dialog cannot be dismissed by back or outside
											// touches; the only way out is the confirm button,
											// which closes this screen.
											dialog.setCancelable(false);
											dialog.setCanceledOnTouchOutside(false);
											// A response can arrive after the user has left, so
											// the dialog is shown only while the activity is still
											// alive.
											if (!isFinishing()) {
												dialog.show();
											}
											confirm.setOnClickListener(new View.OnClickListener() {
												public void onClick(View arg0) {
													ChangePassActivity.this.finish();
												}
											});
										}else if("-1".equals(result)){
											makeToast("验证码错误");
										}else if("-2".equals(result)){
											makeToast("手机号不存在");
										}else{
											makeToast("服务器提了一个问题,请稍后再试");
										}

									}else{
										makeToast("参数校验失败");
									}
								} catch (JSONException e) {
									makeToast("服务器提了一个问题");
								}

							}
						}, new Response.ErrorListener() {
							public void onErrorResponse(VolleyError volleyError) {
								makeToast("服务器繁忙,请稍后再试");
							}
						}){
							@Override
							protected Map<String, String> getParams() throws AuthFailureError {
								String timestamp=System.currentTimeMillis()+"";
								// Re-reads the phone from the application instead of using the
								// field; this local shadows it.
								String sysPhone=MyApplication.getInstance().getPhone();
								// The seed lists the same phone, password digest and code values
								// that are posted below, so the sign matches the request body.
								String seed[]={"phone="+sysPhone,"password="+securityPass,"code="+validateNum};
								String sign=RequestSecurity.getInstance().md532Request(seed, timestamp);

								HashMap<String, String> map=new HashMap<String,String>();
								map.put("phone", sysPhone);
								map.put("password",securityPass);
								map.put("code", validateNum);
								map.put("timestamp", timestamp);
								map.put("sign", sign);

								return map;
							}
						};
						MyApplication.getInstance().addToRequestQueue(stringRequest);
					}
				}
			}
		});
	}
	//控制验证码发送时间的计时器类
	class CountDown extends CountDownTimer{

		/**
		 * Passes the total duration and tick interval straight to CountDownTimer.
		 */
		public CountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onFinish() {
			// Re-enables sending once the full interval has run out.
			sendBtn.setClickable(true);
			sendBtn.setText("发送验证码");
		}

		public void onTick(long millisUntilFinished) {
			// Each tick keeps the button locked and shows whole seconds left, e.g. 42800 ms shows
			// "42 s".
			sendBtn.setClickable(false);
			sendBtn.setText(millisUntilFinished/1000 + " s");

		}

	}

	//弹出Toast的方法
	private void makeToast(String content){
		Toast toast=Toast.makeText(this, content, Toast.LENGTH_SHORT);
		// Centers the toast on screen instead of the default bottom position.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's navigation icon reports android.R.id.home, so tapping it closes this
		// screen.
		if(item.getItemId()==android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the countdown so onTick and onFinish no longer touch the buttons after the
		// activity is destroyed.
		timer.cancel();
	}
}
