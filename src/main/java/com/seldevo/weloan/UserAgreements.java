/*
 * Shows the agreement text held by the activity_user_agreements layout, under a toolbar titled
 * 用户协议; no code loads the text. Selecting the home item finishes the activity.
 */
package com.seldevo.weloan;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * 用户协议
 */
public class UserAgreements extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_agreements);
		initToolbar();
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The default title is hidden because the custom toolbar_title view shows it.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		TextView title = (TextView) findViewById(R.id.toolbar_title);
		title.setText("用户协议");
		toolbar.setNavigationIcon(R.drawable.left_selector);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
