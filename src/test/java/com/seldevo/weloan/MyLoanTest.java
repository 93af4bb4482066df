package com.seldevo.weloan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.BackendServer.Stage;

/** The four tabs of my loans, paged by a pull-up, and 去认证. */
public class MyLoanTest extends BackendTest {

	private static ListView list(AppCompatActivity activity, int page) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment.getArguments().getInt(MyLoanActivity.PageFragment.ARG_PAGE) == page && fragment.getView() != null) {
				return (ListView) fragment.getView().findViewById(R.id.loan_list_template);
			}
		}
		return null;
	}

	private static void waitForRows(final AppCompatActivity activity, final int page, final int rows) throws Exception {
		waitFor(rows + " rows in tab " + page, new Callable<Boolean>() {
			public Boolean call() {
				ListView list = list(activity, page);
				return list != null && list.getFooterViewsCount() == 0 && list.getAdapter().getCount() == rows;
			}
		});
	}

	@Test
	public void theTabsShowEachStageAndAPullUpLoadsTheNextPage() throws Exception {
		int userId = loggedIn("13812345678").userId;
		for (int i = 0; i < 11; i++) {
			server.addLoan(userId, Stage.REVIEW, i == 10 ? 1 : 0, null);
		}
		BackendServer.Loan iden = server.addLoan(userId, Stage.IDEN, 0, "5000");
		server.addLoan(userId, Stage.PAYOUT, 3, "8000");
		server.addLoan(userId, Stage.PAYOUT, 4, "6000");
		server.addLoan(userId, Stage.REPAYING, 0, "3000");
		server.addLoan(userId + 1, Stage.REPAYING, 0, "9999");

		AppCompatActivity activity = Robolectric.buildActivity(MyLoanActivity.class).setup().get();
		TabLayout tabs = (TabLayout) activity.findViewById(R.id.myloan_tab);
		assertEquals("等待审核", tabs.getTabAt(0).getText());
		assertEquals("等待还款", tabs.getTabAt(3).getText());
		waitForRows(activity, 0, 10);
		ListView pending = list(activity, 0);
		assertEquals(Arrays.asList("申请时间:" + server.loans.get(0).applyTime, "借款编号:WL000001", "待审核"), row(pending, 0));

		pullUp((RefreshLayout) pending.getParent(), pending, true, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitForRows(activity, 0, 11);
		assertEquals("未通过", row(pending, 10).get(2));
		// past the end: the footer shows while page 3 is asked for, then goes, and no row is added
		synchronized (server) {
			pullUp((RefreshLayout) pending.getParent(), pending, true, 100);
			assertEquals(12, pending.getAdapter().getCount());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(12, pending.getAdapter().getCount());
		}
		waitForRows(activity, 0, 11);

		((ViewPager) activity.findViewById(R.id.myloan_viewpager)).setCurrentItem(3);
		waitForRows(activity, 2, 2);
		assertEquals(Arrays.asList("申请时间:" + server.loans.get(12).applyTime, "借款编号:WL000013", "可借款:8000", "待放款"), row(list(activity, 2), 0));
		assertEquals("被拒绝", row(list(activity, 2), 1).get(3));
		waitForRows(activity, 3, 1);
		assertEquals("应还款:3000", row(list(activity, 3), 0).get(2));

		waitForRows(activity, 1, 1);
		ListView idening = list(activity, 1);
		assertEquals("可借款:5000", row(idening, 0).get(2));
		idening.getAdapter().getView(0, null, idening).findViewById(R.id.toIden).performClick();
		assertTrue(activity.isFinishing());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Activity wxIden = Robolectric.buildActivity(WXIdenActivity.class, intent).setup().get();
		assertEquals("￥5000", ((TextView) wxIden.findViewById(R.id.credit)).getText().toString());
	}
}
