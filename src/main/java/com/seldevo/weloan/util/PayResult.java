/*
 * Splits a raw payment answer on semicolons and keeps the text between the braces of resultStatus
 * and result. Other parts are ignored, and a part that is absent stays null.
 */
package com.seldevo.weloan.util;

/**
 * 支付宝返回的结果: resultStatus={...};memo={...};result={...}
 */
public class PayResult {

	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		for (String part : rawResult.split(";")) {
			if (part.startsWith("resultStatus={")) {
				// Cuts at the last closing brace, so resultStatus={ab} gives ab.
				resultStatus = part.substring("resultStatus={".length(), part.lastIndexOf("}"));
			} else if (part.startsWith("result={")) {
				result = part.substring("result={".length(), part.lastIndexOf("}"));
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
