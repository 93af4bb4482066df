package com.seldevo.weloan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void eachHomeEntryOpensItsScreenWithItsTitle() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int[] entries = {R.id.main_personal_loan, R.id.main_business_loan, R.id.main_my_loan, R.id.main_my_reloan,
				R.id.main_wx_iden, R.id.main_register, R.id.main_forget_pass, R.id.main_setting};
		Class<?>[] screens = {PersonalLoanActivity.class, BusinessLoanActivity.class, MyLoanActivity.class,
				MyReLoanActivity.class, WXIdenActivity.class, RegisterActivity.class, ForgetPassActivity.class,
				SettingCenterActivity.class};
		String[] titles = {"个人申请贷款", "企业申请贷款", "我的借款", "我的还款", "身份认证", "新用户注册", "重置密码", "设置中心"};
		for (int i = 0; i < entries.length; i++) {
			((Button) main.findViewById(entries[i])).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], intent).setup().get();
			assertEquals(titles[i], ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
		}
	}
}
