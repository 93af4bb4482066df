package com.seldevo.weloan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.seldevo.weloan.util.ImageUtil;
import com.seldevo.weloan.util.MyApplication;
import com.seldevo.weloan.util.RequestURL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

/** The settings: cache and logout; feedback; about us. */
public class SettingsTest extends BackendTest {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theCacheIsMeasuredAndCleared() throws Exception {
		File cache = new File(ImageUtil.getInstance().getDiskCacheDir(MyApplication.getInstance()));
		cache.mkdirs();
		Files.write(new File(cache, "per1.jpeg").toPath(), new byte[2048]);
		Files.write(new File(cache, "buss1.jpeg").toPath(), new byte[1024]);
		Activity activity = Robolectric.buildActivity(SettingCenterActivity.class).setup().get();
		assertEquals("3.00K", text(activity, R.id.cacheNum));
		click(activity, R.id.clearCache);
		assertEquals("0.00K", text(activity, R.id.cacheNum));
		assertEquals(0, cache.listFiles().length);
	}

	@Test
	public void logoutAsksAndClearsTheUser() throws Exception {
		Activity activity = Robolectric.buildActivity(SettingCenterActivity.class).setup().get();
		click(activity, R.id.logout);
		assertEquals("您尚未登录,无需退出账号", ShadowToast.getTextOfLatestToast());

		loggedIn("13812345678");
		click(activity, R.id.logout);
		Dialog question = ShadowDialog.getLatestDialog();
		assertEquals("确定要退出当前账号吗?", ((TextView) question.findViewById(R.id.dialog_content)).getText().toString());
		question.findViewById(R.id.cancle).performClick();
		assertTrue(MyApplication.getInstance().isLogin());

		click(activity, R.id.logout);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		assertFalse(MyApplication.getInstance().isLogin());
		assertEquals("您已成功退出账号", waitForDialog());
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm2).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void formatFileSizeBounds() {
		SettingCenterActivity activity = Robolectric.buildActivity(SettingCenterActivity.class).setup().get();
		long[] sizes = {1023, 1024, 1048575, 1048576, 1073741823, 1073741824, 1610612736};
		String[] shown = {"0.00K", "1.00K", "1024.00K", "1.00M", "1024.00M", "1.00G", "1.50G"};
		for (int i = 0; i < sizes.length; i++) {
			assertEquals(shown[i], activity.formatFileSize(sizes[i]));
		}
	}

	@Test
	public void feedbackIsSentWithTheUser() throws Exception {
		int userId = loggedIn("13812345678").userId;
		Activity settings = Robolectric.buildActivity(SettingCenterActivity.class).setup().get();
		click(settings, R.id.suggest);
		Activity activity = Robolectric.buildActivity(SuggestActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		click(activity, R.id.suggest_submit);
		assertEquals("请输入您的意见或建议", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.requestCount());

		type(activity, R.id.suggest_content, "希望增加还款提醒");
		click(activity, R.id.suggest_submit);
		waitForToast("提交成功,感谢您的反馈");
		assertTrue(activity.isFinishing());
		assertEquals(userId, server.feedbacks.get(0).userId);
		assertEquals("希望增加还款提醒", server.feedbacks.get(0).content);
	}

	@Test
	public void aboutUsLoadsTheBackEndsPage() throws Exception {
		Activity settings = Robolectric.buildActivity(SettingCenterActivity.class).setup().get();
		click(settings, R.id.aboutus);
		Activity activity = Robolectric.buildActivity(AboutUSActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.aboutus_webview);
		assertEquals(RequestURL.aboutUsURL, shadowOf(webView).getLastLoadedUrl());
		InputStream page = new URL(RequestURL.aboutUsURL).openStream();
		assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("关于微贷"));
		page.close();
	}
}
