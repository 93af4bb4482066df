package com.seldevo.weloan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;

/** The repayment records, opened from the repayment screen's toolbar and paged by a pull-up. */
public class PayDetailTest extends BackendTest {

	private Activity activity;
	private RefreshLayout refresh;
	private ListView list;

	@Before
	public void setUp() {
		int userId = loggedIn("13812345678").userId;
		for (int i = 1; i <= 25; i++) {
			server.addRepayment(userId, String.valueOf(i * 100));
		}
	}

	private void open(Intent intent) throws Exception {
		activity = Robolectric.buildActivity(MyPayDetailActivity.class, intent).setup().get();
		refresh = (RefreshLayout) activity.findViewById(R.id.refreshLayout);
		list = (ListView) activity.findViewById(R.id.loan_list_template);
		waitFor("page 1", () -> list.getAdapter().getCount() == 10);
	}

	private void pullUpAndLoad(boolean scrollToBottom, int dy) {
		pullUp(refresh, list, scrollToBottom, dy);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void theRecordsArePagedUntilNoneAreLeft() throws Exception {
		Activity reLoan = Robolectric.buildActivity(MyReLoanActivity.class).setup().get();
		click(reLoan, R.id.toolbar_myreloan);
		open(shadowOf(reLoan).getNextStartedActivity());
		assertEquals(Arrays.asList("还款时间: " + server.repayments.get(0).createTime, "还款金额: 100"), row(list, 0));

		pullUpAndLoad(true, 100);
		waitFor("page 2", () -> list.getAdapter().getCount() == 20);
		pullUpAndLoad(true, 100);
		waitFor("page 3", () -> list.getAdapter().getCount() == 25);
		assertEquals("还款金额: 2500", row(list, 24).get(1));
		pullUpAndLoad(true, 100);
		waitForToast("没有新的数据了");
		assertEquals(25, list.getAdapter().getCount());
	}

	@Test
	public void onlyAPullUpAtTheBottomLoadsAndOnlyOnce() throws Exception {
		open(null);
		int asked = server.requestCount();
		// a tap at the bottom is no pull-up
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pullUp(refresh, list, true, 100);
		pullUp(refresh, list, true, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor("page 2", () -> list.getAdapter().getCount() == 20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Thread.sleep(200);
		assertEquals(asked + 1, server.requestCount());

		pullUpAndLoad(true, -100);
		pullUpAndLoad(true, 2);
		list.setSelection(0);
		pullUpAndLoad(false, 100);
		Thread.sleep(200);
		assertEquals(asked + 1, server.requestCount());
		assertEquals(20, list.getAdapter().getCount());
	}

	@Test
	public void aLayoutBuiltInCodeTellsAPullUpFromATinyMove() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RefreshLayout built = new RefreshLayout(activity);
		ListView rows = new ListView(activity);
		built.addView(rows);
		activity.setContentView(built);
		final int[] loads = {0};
		built.setOnLoadingListener(() -> loads[0]++);
		built.setListView(rows, new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"1", "2"}));
		pullUp(built, rows, true, 2);
		assertEquals(0, loads[0]);
		pullUp(built, rows, true, 100);
		assertEquals(1, loads[0]);
		assertEquals(3, rows.getAdapter().getCount());
	}
}
