/*
 * Home screen that wires each entry view in the layout to start its feature activity, under a
 * toolbar titled with the app name; it keeps no state beyond its two lookup tables.
 */
package com.seldevo.weloan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

/**
 * 首页: 打开各个功能界面
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * Paired by index with screens, so entries[i] opens screens[i]; the two arrays must keep the
	 * same order and length.
	 */
	private final int[] entries = {R.id.main_personal_loan, R.id.main_business_loan, R.id.main_my_loan,
			R.id.main_my_reloan, R.id.main_wx_iden, R.id.main_register, R.id.main_forget_pass, R.id.main_setting};
	private final Class<?>[] screens = {PersonalLoanActivity.class, BusinessLoanActivity.class, MyLoanActivity.class,
			MyReLoanActivity.class, WXIdenActivity.class, RegisterActivity.class, ForgetPassActivity.class,
			SettingCenterActivity.class};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initToolbar();
		for (int i = 0; i < entries.length; i++) {
			// Copied into a final local so that each anonymous listener keeps the class from its
			// own iteration.
			final Class<?> screen = screens[i];
			findViewById(entries[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(MainActivity.this, screen));
				}
			});
		}
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		TextView title = (TextView) findViewById(R.id.toolbar_title);
		title.setText(R.string.app_name);
	}
}
