/*
 * Holds every server endpoint as baseURL plus a path, so all requests go to one server.
 */
package com.seldevo.weloan.util;

/**
 * 服务器接口地址
 */
public class RequestURL {

	/** 服务器地址: 本机上的后台 */
	public static String baseURL = "http://localhost:18088/weloan/";

	/**
	 * These values are computed once, when the class loads; assigning a new baseURL later at
	 * runtime leaves them unchanged.
	 */
	public static String sendValidateCodeURL = baseURL + "sendValidateCode";
	public static String registerURL = baseURL + "register";
	public static String getResetPassURL = baseURL + "resetPass";
	public static String personalLoanURL = baseURL + "personalLoan";
	public static String businessLoanURL = baseURL + "businessLoan";
	public static String getPendingURL = baseURL + "pending";
	public static String getNeedIdenLoanURL = baseURL + "needIdenLoan";
	public static String getPendingLoanURL = baseURL + "pendingLoan";
	public static String getLoanedDetailURL = baseURL + "loanedDetail";
	public static String getPayDetailDataURL = baseURL + "payDetail";
	public static String getMyMoneyDataURL = baseURL + "myMoney";
	public static String getQueryCreditUrl = baseURL + "queryCredit";
	public static String getWXPayUrl = baseURL + "wxPay";
	public static String getAliPayUrl = baseURL + "aliPay";
	public static String suggestURL = baseURL + "suggest";
	/**
	 * This is a page that AboutUSActivity shows in a WebView, not a data endpoint.
	 */
	public static String aboutUsURL = baseURL + "aboutus.html";
}
