/*
 * Stand-in for the WeChat SDK's factory, which can't be had here (a billing service).
 * The API it makes asks the PackageManager whether WeChat (com.tencent.mm) is installed, and
 * sendReq hands the payment request to that app in an Intent; nothing is paid here.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

	private static final String WX_PACKAGE = "com.tencent.mm";

	public static IWXAPI createWXAPI(final Context context, final String appId) {
		return new IWXAPI() {
			private String registeredAppId = appId;

			@Override
			public boolean registerApp(String appId) {
				registeredAppId = appId;
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean sendReq(PayReq req) {
				Intent intent = new Intent("com.tencent.mm.pay");
				intent.setPackage(WX_PACKAGE);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("registeredAppId", registeredAppId);
				intent.putExtra("appId", req.appId);
				intent.putExtra("partnerId", req.partnerId);
				intent.putExtra("prepayId", req.prepayId);
				intent.putExtra("packageValue", req.packageValue);
				intent.putExtra("nonceStr", req.nonceStr);
				intent.putExtra("timeStamp", req.timeStamp);
				intent.putExtra("sign", req.sign);
				context.startActivity(intent);
				return true;
			}
		};
	}
}
