package com.seldevo.weloan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.seldevo.weloan.util.PayResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.BackendServer.Stage;

/** The identity fee and repaying, through the Alipay and WeChat stand-ins. */
public class PayTest extends BackendTest {

	private int userId;

	@Before
	public void setUp() {
		userId = loggedIn("13812345678").userId;
	}

	@After
	public void unpaid() {
		PayTask.setResultStatus("6001");
	}

	private void installWeChat() {
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
	}

	private void waitForOrders(final int count) throws Exception {
		waitFor(count + " orders", new Callable<Boolean>() {
			public Boolean call() {
				return server.orders.size() == count;
			}
		});
	}

	/** The kept order's payType, totalFee and channel. */
	private String order(int index) {
		BackendServer.Order order = server.orders.get(index);
		return order.payType + " " + order.totalFee + " " + order.channel;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The WeChat stand-in hands the prepay order on to the WeChat app. */
	private void assertSentToWeChat(Activity activity, BackendServer.Order order) {
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.tencent.mm", sent.getPackage());
		assertEquals(order.orderId, sent.getStringExtra("prepayId"));
		assertEquals("Sign=WXPay", sent.getStringExtra("packageValue"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theIdentityFeeIsPaidByAlipayOrWeChat() throws Exception {
		server.addLoan(userId, Stage.IDEN, 0, "5000");
		Activity activity = Robolectric.buildActivity(WXIdenActivity.class).setup().get();
		waitFor("the credit", () -> "￥5000".equals(text(activity, R.id.credit)));

		click(activity, R.id.toAliIden);
		waitForOrders(1);
		assertEquals("1 20 aliPay", order(0));
		PayTask.setResultStatus("9000");
		click(activity, R.id.toAliIden);
		waitFor("the screen to close", activity::isFinishing);
		assertTrue(activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getBoolean("isWXIden", false));

		Activity weChat = Robolectric.buildActivity(WXIdenActivity.class).setup().get();
		click(weChat, R.id.toWXIden);
		assertEquals("您尚未安装微信", ShadowToast.getTextOfLatestToast());
		installWeChat();
		click(weChat, R.id.toWXIden);
		waitForOrders(3);
		waitFor("the screen to close", weChat::isFinishing);
		assertSentToWeChat(weChat, server.orders.get(2));
	}

	@Test
	public void alipayAnswersOtherThanPaidKeepTheScreen() throws Exception {
		Activity activity = Robolectric.buildActivity(WXIdenActivity.class).setup().get();
		String[][] answers = {{"8000", "订单正在处理中,请稍后打开还款记录查看具体支付结果"}, {"4000", "支付失败"}, {"6001", null}};
		for (int i = 0; i < answers.length; i++) {
			ShadowToast.reset();
			PayTask.setResultStatus(answers[i][0]);
			click(activity, R.id.toAliIden);
			waitForOrders(i + 1);
			if (answers[i][1] != null) {
				waitForToast(answers[i][1]);
			} else {
				Thread.sleep(300);
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(null, ShadowToast.getTextOfLatestToast());
			}
			assertFalse(activity.isFinishing());
		}
		assertFalse(activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getBoolean("isWXIden", false));
		PayResult result = new PayResult("resultStatus={9000};memo={};result={out_trade_no=\"1\"}");
		assertEquals("9000", result.getResultStatus());
		assertEquals("out_trade_no=\"1\"", result.getResult());
	}

	@Test
	public void repayingShowsTheAmountsAndOrdersThePayment() throws Exception {
		server.addLoan(userId, Stage.REPAYING, 0, "3000");
		server.addRepayment(userId, "1000");
		Activity activity = Robolectric.buildActivity(MyReLoanActivity.class).setup().get();
		waitFor("the amounts", () -> "￥3000".equals(text(activity, R.id.needReloanNum)));
		assertEquals("￥1000", text(activity, R.id.yetReloanNum));

		type(activity, R.id.payNum, "500");
		click(activity, R.id.aliPay);
		waitForOrders(1);
		assertEquals("2 500 aliPay", order(0));

		installWeChat();
		click(activity, R.id.wxPay);
		waitForOrders(2);
		assertEquals("2 500 wxPay", order(1));
		waitFor("the screen to close", activity::isFinishing);
		assertSentToWeChat(activity, server.orders.get(1));
	}

	@Test
	public void theRepaymentAmountIsChecked() throws Exception {
		final Activity none;
		synchronized (server) { // a tap before the amounts have come
			none = Robolectric.buildActivity(MyReLoanActivity.class).setup().get();
			type(none, R.id.payNum, "100");
			click(none, R.id.aliPay);
			assertEquals("查询出错了,请稍后再试", ShadowToast.getTextOfLatestToast());
		}
		waitFor("the amounts", () -> "￥0".equals(text(none, R.id.needReloanNum)));
		click(none, R.id.aliPay);
		assertEquals("您目前没有欠款,无需还款", ShadowToast.getTextOfLatestToast());

		server.addLoan(userId, Stage.REPAYING, 0, "1000.30");
		server.addRepayment(userId, "100.10");
		Activity activity = Robolectric.buildActivity(MyReLoanActivity.class).setup().get();
		waitFor("the amounts", () -> "￥1000.30".equals(text(activity, R.id.needReloanNum)));
		String[][] cases = {{"", "请输入还款金额"}, {"0.00", "还款金额不能为0"}, {"900.21", "您目前欠款900.2元,无需还款900.21元"},
				{"900.20", "您尚未安装微信"}};
		for (String[] c : cases) {
			type(activity, R.id.payNum, c[0]);
			click(activity, R.id.wxPay);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		type(activity, R.id.payNum, "12.345");
		assertEquals("12.34", text(activity, R.id.payNum));
		assertEquals(2, server.requestCount());
	}
}
