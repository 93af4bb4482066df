/*
 * Shows the server's about-us page in a WebView, loaded from RequestURL.aboutUsURL, under a
 * toolbar whose custom title view reads 关于我们. Selecting the home item, which the toolbar's back
 * icon sends, finishes the activity.
 */
package com.seldevo.weloan;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import com.seldevo.weloan.util.RequestURL;

/**
 * 关于我们: 显示服务器上的介绍页面
 */
public class AboutUSActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);
		initToolbar();
		WebView webView = (WebView) findViewById(R.id.aboutus_webview);
		webView.loadUrl(RequestURL.aboutUsURL);
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The built-in title is hidden so that only the custom toolbar_title TextView shows a
		// title.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		TextView title = (TextView) findViewById(R.id.toolbar_title);
		title.setText("关于我们");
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
