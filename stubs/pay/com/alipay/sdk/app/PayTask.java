/*
 * Stand-in for the Alipay SDK's PayTask, which can't be had here (a billing service).
 * It pays nothing: pay() answers the result string of a payment the user did not make,
 * resultStatus 6001. Only a test's own call to setResultStatus gives another answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static String resultStatus = "6001";

	public PayTask(Activity activity) {
	}

	/** For tests only: the resultStatus that the next payments answer. */
	public static void setResultStatus(String status) {
		resultStatus = status;
	}

	/** Answers at once, in Alipay's result format, for the order in orderInfo. */
	public String pay(String orderInfo, boolean showLoading) {
		return "resultStatus={" + resultStatus + "};memo={};result={" + orderInfo + "}";
	}
}
