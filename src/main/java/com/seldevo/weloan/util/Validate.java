/*
 * Stateless singleton of form checks. Each pattern uses String.matches, which must match the whole
 * input, so surrounding spaces make a check fail.
 */
package com.seldevo.weloan.util;

/**
 * 用户输入的校验
 */
public class Validate {

	private static Validate instance = new Validate();

	public static Validate getInstance() {
		return instance;
	}

	/** 11位手机号, 以1开头 */
	public boolean validatePhone(String phone) {
		return phone.matches("1\\d{10}");
	}

	/** 18位身份证号(最后一位可为X)或15位旧身份证号 */
	public boolean validataIdNum(String idNum) {
		return idNum.matches("\\d{17}[\\dXx]|\\d{15}");
	}

	/** 带区号的座机号, 如010-12345678 */
	public boolean validateFixPhone(String fixPhone) {
		// The hyphen is optional: 010-12345678 and 01012345678 both pass, while 12345678 fails for
		// lacking the leading 0.
		return fixPhone.matches("0\\d{2,3}-?\\d{7,8}");
	}

	/** 16到19位银行卡号 */
	public boolean validateBankAccount(String account) {
		return account.matches("\\d{16,19}");
	}

	/** 6位短信验证码 */
	public boolean validateCode(String code) {
		return code.matches("\\d{6}");
	}

	/** 密码最少6个字符 */
	public boolean validatePass(String pass) {
		return pass.length() >= 6;
	}

	/** 金额是不为0的数字 */
	public boolean checkMoneyIsNot0(String money) {
		try {
			// 0 and 0.00 both give false, as does text that is not a number; negative amounts
			// pass.
			return Double.parseDouble(money) != 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
