/*
 * Drives the register, forgotten-password and change-password screens through Robolectric against
 * the server. Each test types into the shared field ids, then checks the toasts or dialogs along
 * with what the server and the userInfo preferences hold afterwards. Steps that reach the server
 * wait on the main looper, while local validation toasts are read at once.
 */
package com.seldevo.weloan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.TextView;

import com.seldevo.weloan.util.MyApplication;
import com.seldevo.weloan.util.RequestSecurity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Register, reset a forgotten password, change the password, the user agreement. */
public class AccountTest extends BackendTest {

	/**
	 * Eleven digits starting with 1, so it passes validatePhone; its masked form is checked in the
	 * settings test.
	 */
	private static final String PHONE = "13812345678";

	/**
	 * Waits because this toast appears only once Volley's answer reaches the main looper.
	 */
	private void sendCode(Activity activity, String toast) throws Exception {
		click(activity, R.id.send_code_btn);
		waitForToast(toast);
	}

	/**
	 * The three screens share these ids, so one helper fills all of them.
	 */
	private void typePasswords(Activity activity, String code, String pass, String rePass) {
		type(activity, R.id.validate_code, code);
		type(activity, R.id.register_pass, pass);
		type(activity, R.id.register_repass, rePass);
	}

	@Test
	public void registerLogsTheNewUserIn() throws Exception {
		Activity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(activity, R.id.register_phone, PHONE);
		sendCode(activity, "发送成功,此验证码半小时内有效");
		// A successful send turns the button into a countdown in seconds, such as 59 s.
		assertTrue(((TextView) activity.findViewById(R.id.send_code_btn)).getText().toString().matches("\\d+ s"));
		// codeFor reads the code the server issued for this phone, so the typed code is the right
		// one.
		typePasswords(activity, server.codeFor(PHONE), "secret1", "secret1");
		((CheckBox) activity.findViewById(R.id.user_agreements_check)).setChecked(true);
		click(activity, R.id.registerBtn);

		assertEquals("注册成功", waitForDialog());
		SharedPreferences userInfo = activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		BackendServer.User user = server.user(PHONE);
		assertEquals(user.userId, userInfo.getInt("userId", 0));
		assertEquals(PHONE, userInfo.getString("phone", null));
		assertTrue(MyApplication.getInstance().isLogin());
		// The server record holds the typed password as md532String hashes it.
		assertEquals(RequestSecurity.getInstance().md532String("secret1"), user.password);

		// A second registration with the same phone is refused already at the code-sending step.
		Activity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(again, R.id.register_phone, PHONE);
		sendCode(again, "该手机号已注册,不能重复注册");
	}

	@Test
	public void theAgreementLinkShowsTheAgreement() {
		Activity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		click(activity, R.id.user_agreements_btn);
		// The intent the click started is used to build the agreement screen, which must show the
		// user_agreements string.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Activity agreement = Robolectric.buildActivity(UserAgreements.class, intent).setup().get();
		assertTrue(texts(agreement.getWindow().getDecorView()).contains(agreement.getString(R.string.user_agreements)));
	}

	@Test
	public void aForgottenPasswordIsResetAndTheUserLoggedIn() throws Exception {
		server.addUser(PHONE, "old");
		Activity activity = Robolectric.buildActivity(ForgetPassActivity.class).setup().get();
		// An unknown phone is refused before any code is sent.
		type(activity, R.id.register_phone, "13900000000");
		sendCode(activity, "该手机号不存在");

		type(activity, R.id.register_phone, PHONE);
		sendCode(activity, "发送成功,此验证码半小时内有效");
		typePasswords(activity, server.codeFor(PHONE), "newpass", "newpass");
		click(activity, R.id.registerBtn);

		assertEquals("密码重置成功,已为您自动登录", waitForDialog());
		assertTrue(MyApplication.getInstance().isLogin());
		assertEquals(server.user(PHONE).userId, MyApplication.getInstance().getUserId());
		assertEquals(RequestSecurity.getInstance().md532String("newpass"), server.user(PHONE).password);
	}

	@Test
	public void aLoggedInUserChangesThePasswordFromSettings() throws Exception {
		// With no login saved, change_pwd only shows a toast and starts nothing.
		Activity settings = Robolectric.buildActivity(SettingCenterActivity.class).setup().get();
		click(settings, R.id.change_pwd);
		assertEquals("您尚未登录,不能修改密码", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(settings).getNextStartedActivity());

		// After loggedIn, the same click opens the change screen with the phone masked to its
		// first three and last four digits.
		loggedIn(PHONE);
		click(settings, R.id.change_pwd);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(ChangePassActivity.class, intent).setup().get();
		assertEquals("138****5678", ((TextView) activity.findViewById(R.id.register_phone)).getText().toString());
		sendCode(activity, "发送成功,此验证码半小时内有效");
		typePasswords(activity, server.codeFor(PHONE), "changed", "changed");
		click(activity, R.id.registerBtn);

		assertEquals("密码修改成功", waitForDialog());
		assertEquals(RequestSecurity.getInstance().md532String("changed"), server.user(PHONE).password);
	}

	@Test
	public void theRegisterFormRefusesWhatItCannotSend() throws Exception {
		Activity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Ten digits fail validatePhone, so the toast is shown at once without a request.
		type(activity, R.id.register_phone, "2381234567");
		click(activity, R.id.send_code_btn);
		assertEquals("请正确输入手机号", ShadowToast.getTextOfLatestToast());

		type(activity, R.id.register_phone, PHONE);
		typePasswords(activity, "123456", "secret1", "secret1");
		click(activity, R.id.registerBtn);
		assertEquals("请先发送验证码", ShadowToast.getTextOfLatestToast());
		// Zero requests proves that both refusals happened on the device.
		assertEquals(0, server.requestCount());

		sendCode(activity, "发送成功,此验证码半小时内有效");
		String code = server.codeFor(PHONE);
		// Each row holds a code, a password, its repeat and the expected toast. Each row corrects
		// the previous row's bad value while the agreement stays unchecked, so the toasts show the
		// checks run in this order: code, length, match, agreement.
		String[][] cases = {
				{"12345", "secret1", "secret1", "请正确输入验证码"},
				{code, "short", "short", "请正确输入密码,密码最少为6个字符"},
				{code, "secret1", "secret2", "两次输入的密码不一致"},
				{code, "secret1", "secret1", "请查看用户协议并确认"}};
		for (String[] c : cases) {
			typePasswords(activity, c[0], c[1], c[2]);
			click(activity, R.id.registerBtn);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// There is still only one request, the code send, so none of the four rows reached the
		// server.
		assertEquals(1, server.requestCount());

		((CheckBox) activity.findViewById(R.id.user_agreements_check)).setChecked(true);
		// Picks a six-digit code that passes the local check but surely differs from the issued
		// one. The server refuses it and creates no user.
		typePasswords(activity, code.equals("000000") ? "000001" : "000000", "secret1", "secret1");
		click(activity, R.id.registerBtn);
		waitForToast("验证码错误");
		assertNull(server.user(PHONE));
	}
}
