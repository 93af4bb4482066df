/*
 * Process-wide state. onCreate publishes the instance and loads the login fields from the userInfo
 * preferences, and a single Volley queue is made on first use and reused for every later request.
 */
package com.seldevo.weloan.util;

import android.app.Application;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * 全局Application: 保存登录用户的信息, 持有唯一的Volley请求队列
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	private RequestQueue requestQueue;

	private int userId;
	private String phone;
	private boolean isLogin;

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line runs.
		instance = this;
		updateUserInfo();
	}

	public static MyApplication getInstance() {
		return instance;
	}

	/**
	 * 从SharedPreferences重新读取用户信息
	 */
	public void updateUserInfo() {
		SharedPreferences preferences = getSharedPreferences("userInfo", MODE_PRIVATE);
		// With nothing saved, the user id is 0 and isLogin is false. Code that writes userInfo
		// must call this method again, or the getters keep returning the old values.
		userId = preferences.getInt("userId", 0);
		phone = preferences.getString("phone", "");
		isLogin = preferences.getBoolean("isLogin", false);
	}

	public int getUserId() {
		return userId;
	}

	public String getPhone() {
		return phone;
	}

	public boolean isLogin() {
		return isLogin;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(this);
		}
		requestQueue.add(request);
	}
}
