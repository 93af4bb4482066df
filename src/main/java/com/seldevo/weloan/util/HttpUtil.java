/*
 * Checks for a connected active network before a request, telling the user with a centered toast
 * when there is none.
 */
package com.seldevo.weloan.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.Toast;

public class HttpUtil {

	/**
	 * 检查网络是否连接, 未连接时提示用户
	 */
	public static boolean checkNetState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no default network, which also counts as
		// offline.
		if (info != null && info.isConnected()) {
			return true;
		}
		Toast toast = Toast.makeText(context, "网络不可用,请检查您的网络设置", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		return false;
	}
}
