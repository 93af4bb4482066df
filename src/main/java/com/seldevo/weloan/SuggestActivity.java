/*
 * Feedback form. On submit it rejects blank text and checks the network, then POSTs the user id
 * and the text with a timestamp and an MD5 signature through the shared Volley queue. The JSON
 * answer decides which toast is shown, and only an accepted submission closes the screen.
 */
package com.seldevo.weloan;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevo.weloan.util.HttpUtil;
import com.seldevo.weloan.util.MyApplication;
import com.seldevo.weloan.util.RequestSecurity;
import com.seldevo.weloan.util.RequestURL;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class SuggestActivity extends AppCompatActivity {

	private EditText content;
	private Button submitBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggest);
		initToolbar();
		content = (EditText) findViewById(R.id.suggest_content);
		submitBtn = (Button) findViewById(R.id.suggest_submit);
		initSubmit();
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		TextView title = (TextView) findViewById(R.id.toolbar_title);
		title.setText("意见反馈");
		toolbar.setNavigationIcon(R.drawable.left_selector);
	}

	private void initSubmit() {
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String suggestContent = content.getText().toString();
				// Whitespace-only text counts as empty and sends nothing, but the untrimmed text
				// is what gets signed and sent.
				if (suggestContent.trim().length() == 0) {
					makeToast("请输入您的意见或建议");
				} else if (HttpUtil.checkNetState(SuggestActivity.this)) {
					StringRequest request = new StringRequest(Request.Method.POST, RequestURL.suggestURL, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								// statusCode is compared as the string 200, and any other or
								// missing code is reported as a signature error. Within 200, only
								// result 1 succeeds; a missing result reads as 0 through optInt
								// and counts as a failure.
								if ("200".equals(jsonObject.optString("statusCode"))) {
									if (jsonObject.optInt("result") == 1) {
										makeToast("提交成功,感谢您的反馈");
										finish();
									} else {
										makeToast("提交失败,请稍后再试");
									}
								} else {
									makeToast("签名验证错误");
								}
							} catch (JSONException e) {
								makeToast("服务器繁忙,请稍后再试");
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							makeToast("服务器繁忙,请稍后再试");
						}
					}) {
						@Override
						protected Map<String, String> getParams() throws AuthFailureError {
							// One timestamp feeds both the signature and the timestamp parameter,
							// so the server can rebuild the signed string. For example, userId 7
							// and the text hi sign userId=7&content=hi&timestamp=... in exactly
							// that order.
							String timestamp = System.currentTimeMillis() + "";
							String sign = RequestSecurity.getInstance().md532Request(new String[]{
									"userId=" + MyApplication.getInstance().getUserId(), "content=" + suggestContent}, timestamp);
							Map<String, String> params = new HashMap<String, String>();
							params.put("userId", MyApplication.getInstance().getUserId() + "");
							params.put("content", suggestContent);
							params.put("timestamp", timestamp);
							params.put("sign", sign);
							return params;
						}
					};
					MyApplication.getInstance().addToRequestQueue(request);
				}
			}
		});
	}

	private void makeToast(String content) {
		Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
