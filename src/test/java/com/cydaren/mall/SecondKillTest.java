/*
 * Covers second-kill sales end to end: the session list, its countdown timers, the detail screen
 * and the order confirmation with its check code, all against the MallServer seed. openList and
 * openDetail wait until the activity's bDialogHidden flag is set before reading any views. List
 * rows follow the seed order, sessions first and then each session's goods in order, and
 * openDetail relies on that to turn a session and goods index into a row index. The order test
 * depends on the sign-in state held in the app and on the check code the server issues for each
 * user.
 */
package com.cydaren.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydaren.mall.util.MyCountDownTimer;
import com.cydaren.model.SecondKillGoodsItem;
import com.cydaren.model.ShopcartGoods;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

public class SecondKillTest extends MallTestCase {

	/**
	 * Reads from a row view rather than an activity, because the rows are built at run time inside
	 * one layout.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private SecondKillListActivity openList() {
		SecondKillListActivity list = Robolectric.buildActivity(SecondKillListActivity.class).setup().get();
		// Rows are added only after the request returns, so reading before the flag is set would
		// find an empty layout.
		waitFor(() -> list.bDialogHidden);
		return list;
	}

	@Test
	public void theListShowsTheSessionsNotOverWithTheirStatesAndRules() {
		runSplash();
		SecondKillListActivity list = openList();
		LinearLayout rows = (LinearLayout) list.findViewById(R.id.linearLayout1);
		assertEquals(3, rows.getChildCount());
		View running = rows.getChildAt(0);
		assertEquals("跃动男子运动跑鞋", text(running, R.id.name));
		assertEquals("秒杀价：99.0元", text(running, R.id.cydaren_price));
		assertEquals("市场价：599.0元", text(running, R.id.market_price));
		assertEquals("限量10件", text(running, R.id.initcountId));
		assertEquals(list.getString(R.string.secondkilllist_beginSecondKill), text(running, R.id.textKillState));
		// The second row shows the sold-out state and the third the not-yet-begun state, in seed
		// order.
		assertEquals(list.getString(R.string.second_kill_allSaled), text(rows.getChildAt(1), R.id.textKillState));
		assertEquals(list.getString(R.string.secondkilllist_willBegin), text(rows.getChildAt(2), R.id.textKillState));
		// The expected text is formatted in the Asia/Shanghai zone, and the seed's begin value is
		// used as seconds added to now: (now / 1000 + begin) * 1000 gives milliseconds. Only the
		// first eight characters, "MM-dd HH", are compared, so a minute rolling over between the
		// two clocks cannot fail the check.
		SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		long begin = server.seed.getJSONArray("secondKill").getJSONObject(1).getLongValue("begin");
		assertTrue(text(rows.getChildAt(2), R.id.textTime).startsWith("本场："
				+ f.format(new Date((System.currentTimeMillis() / 1000 + begin) * 1000)).substring(0, 8)));

		// The rule tab replaces the rows with one TextView holding the rule text, and switching
		// back rebuilds all three rows.
		list.findViewById(R.id.textRuleSelect).performClick();
		assertEquals(list.getString(R.string.second_kill_rule_text), ((TextView) rows.getChildAt(0)).getText().toString());
		list.findViewById(R.id.textKillSelect).performClick();
		assertEquals(3, rows.getChildCount());

		rows.getChildAt(0).performClick();
		// The first row hands over the goods id, session id, sale price and sold count as extras.
		Intent detail = started(list);
		assertEquals(7L, detail.getLongExtra("goods_id", 0));
		assertEquals(1, detail.getIntExtra("changci_id", 0));
		assertEquals(99f, detail.getFloatExtra("sKPrice", 0), 0);
		assertEquals(3L, detail.getLongExtra("saledCount", 0));

		// With the session array emptied, a reopened list shows the not-found layout.
		server.seed.getJSONArray("secondKill").clear();
		SecondKillListActivity none = openList();
		assertEquals(View.VISIBLE, none.findViewById(R.id.not_find_layout).getVisibility());
	}

	@Test
	public void theCountdownShowsTimeLeftThenTurnsOnSaleThenOver() {
		runSplash();
		SecondKillListActivity list = openList();
		View running = ((LinearLayout) list.findViewById(R.id.linearLayout1)).getChildAt(0);
		// Advancing 1.1 s lets the timer tick at least once; the pattern accepts any seconds,
		// since the exact time left depends on when the seed was built.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(text(running, R.id.textDownTime), text(running, R.id.textDownTime).matches("0小时59分\\d+秒"));
		// An OK result reloads the list and replaces the row views; the old row's text must then
		// stop changing, which shows its timer was stopped.
		list.onActivityResult(1, Activity.RESULT_OK, null);
		waitFor(() -> ((LinearLayout) list.findViewById(R.id.linearLayout1)).getChildAt(0) != running);
		String left = text(running, R.id.textDownTime);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(left, text(running, R.id.textDownTime));

		// A timer built by hand with a 2000 ms span and 1000 ms step turns the state to the
		// on-sale text and enables it after 2.1 s; 61 s later, past the item's end set one minute
		// out, it shows the ended text, hides the countdown and disables itself.
		SecondKillGoodsItem item = new SecondKillGoodsItem();
		item.setEndTime(System.currentTimeMillis() + 60000);
		TextView downTime = new TextView(list);
		TextView state = new TextView(list);
		state.setEnabled(false);
		new MyCountDownTimer(list, 2000, 1000, false, downTime, state, item).start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(list.getString(R.string.secondkilllist_beginSecondKill), state.getText().toString());
		assertTrue(state.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(list.getString(R.string.secondkilllist_endSecondKill), state.getText().toString());
		assertEquals(View.GONE, downTime.getVisibility());
		assertFalse(state.isEnabled());
	}

	private SecondKillDetailActivity openDetail(int session, int goods) {
		SecondKillListActivity list = openList();
		int index = 0;
		// The row index is the goods count of all earlier sessions plus the goods index; with two
		// goods in session 0, openDetail(1, 0) clicks row 2.
		for (int s = 0; s < session; s++) {
			index += server.seed.getJSONArray("secondKill").getJSONObject(s).getJSONArray("goods").size();
		}
		((LinearLayout) list.findViewById(R.id.linearLayout1)).getChildAt(index + goods).performClick();
		SecondKillDetailActivity detail = Robolectric.buildActivity(SecondKillDetailActivity.class, started(list)).setup().get();
		waitFor(() -> detail.bDialogHidden);
		return detail;
	}

	@Test
	public void theDetailEnablesBuyingOnlyWhileRunningWithStock() throws Exception {
		runSplash();
		SecondKillDetailActivity sold = openDetail(0, 1);
		// Sold-out goods and upcoming sessions both leave the add button disabled.
		assertFalse(sold.findViewById(R.id.btn_add_shopcart).isEnabled());
		SecondKillDetailActivity upcoming = openDetail(1, 0);
		assertFalse(upcoming.findViewById(R.id.btn_add_shopcart).isEnabled());

		SecondKillDetailActivity detail = openDetail(0, 0);
		assertEquals("跃动男子运动跑鞋", text(detail.getWindow().getDecorView(), R.id.text_goods_name));
		assertEquals("99.0元", text(detail.getWindow().getDecorView(), R.id.text_goods_cydaren_pr));
		assertEquals("10件", text(detail.getWindow().getDecorView(), R.id.initCount_id));
		assertTrue(detail.findViewById(R.id.btn_add_shopcart).isEnabled());
		detail.findViewById(R.id.btn_add_fav).performClick();
		// While signed out, the favourite button goes to SigninActivity.
		assertEquals(SigninActivity.class.getName(), started(detail).getComponent().getClassName());

		detail.findViewById(R.id.btn_add_shopcart).performClick();
		// Buying brings up a size chooser; item 1 puts size "41" into the order goods at the sale
		// price.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent order = started(detail);
		assertEquals(SecondKillOrderConfirmActivity.class.getName(), order.getComponent().getClassName());
		ShopcartGoods g = (ShopcartGoods) order.getSerializableExtra("shopcartGoods");
		assertEquals("41", g.getSize());
		assertEquals(99f, g.getXjPrice(), 0);
		assertEquals(1, order.getIntExtra("changci_id", 0));
	}

	private SecondKillOrderConfirmActivity confirmScreen(Intent order) {
		SecondKillOrderConfirmActivity c = Robolectric.buildActivity(SecondKillOrderConfirmActivity.class, order).setup().get();
		// The screen is ready once the pay button shows and the server has issued a code for the
		// user; app.userId must parse as an int here.
		waitFor(() -> c.findViewById(R.id.btn_huodaofukuan).getVisibility() == View.VISIBLE
				&& server.checkCode(Integer.parseInt(app.userId)) != null);
		return c;
	}

	@Test
	public void anOrderNeedsTheRightCheckCode() throws Exception {
		runSplash();
		ShopcartGoods g = new ShopcartGoods();
		g.setComid(7);
		g.setSize("41");
		g.setXjPrice(99f);
		g.setName("跃动男子运动跑鞋");
		// The extras are built by hand the way the detail screen sends them; signed out, the
		// confirm screen goes straight to sign-in.
		Intent order = new Intent(app, SecondKillOrderConfirmActivity.class).putExtra("changci_id", 1).putExtra("shopcartGoods", g);
		SecondKillOrderConfirmActivity signedOut = Robolectric.buildActivity(SecondKillOrderConfirmActivity.class, order).setup().get();
		Intent signin = started(signedOut);
		assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());

		SigninActivity signinForm = Robolectric.buildActivity(SigninActivity.class, signin).setup().get();
		((EditText) signinForm.findViewById(R.id.signin_username)).setText("13800138000");
		((EditText) signinForm.findViewById(R.id.signin_password)).setText("123456");
		signinForm.findViewById(R.id.btn_login).performClick();
		waitFor(signinForm::isFinishing);
		// After sign-in, the form forwards to the confirm screen with the original extras, so the
		// order carries on.
		Intent back = started(signinForm);
		assertEquals(SecondKillOrderConfirmActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(7L, ((ShopcartGoods) back.getSerializableExtra("shopcartGoods")).getComid());
		assertEquals(1, back.getIntExtra("changci_id", 0));
		SecondKillOrderConfirmActivity c = confirmScreen(back);
		assertEquals("109.0元", text(c.getWindow().getDecorView(), R.id.txt_need_pay));
		assertEquals("张三", text(c.getWindow().getDecorView(), R.id.addr_name_textview));
		String first = server.checkCode(Integer.parseInt(app.userId));
		((EditText) c.findViewById(R.id.et_authcode)).setText(first.equals("0000") ? "1111" : "0000");
		c.findViewById(R.id.btn_huodaofukuan).performClick();
		assertEquals("验证码错误", latestAlert());

		// Tapping the code image asks for a new code; the test waits until the server's code
		// changes, then enters the new one.
		c.findViewById(R.id.imgcheckingCode).performClick();
		waitFor(() -> !first.equals(server.checkCode(Integer.parseInt(app.userId))));
		((EditText) c.findViewById(R.id.et_authcode)).setText(server.checkCode(Integer.parseInt(app.userId)));
		c.findViewById(R.id.btn_huodaofukuan).performClick();
		waitFor(c::isFinishing);
		assertEquals(OrderSuccessActivity.class.getName(), started(c).getComponent().getClassName());
		// The sold count was 3 in the list extras, so a successful order raises it to 4 in the
		// seed.
		assertEquals(4, server.seed.getJSONArray("secondKill").getJSONObject(0).getJSONArray("goods").getJSONObject(0).getIntValue("saledCount"));

		// A second seed user is signed in through the API; on their confirm screen the address
		// fields are filled in by hand.
		app.saveUserInfo("2", "runner@mall.test", post("REQUEST_ENCRYPT", "loginname", "runner@mall.test", "password", "abcd").getString("encrypt"));
		app.loadUser();
		SecondKillOrderConfirmActivity form = confirmScreen(order);
		((EditText) form.findViewById(R.id.edit_name)).setText("王五");
		((EditText) form.findViewById(R.id.edit_mobile)).setText("13600136000");
		((EditText) form.findViewById(R.id.edit_detail)).setText("西湖路2号");
		((EditText) form.findViewById(R.id.edit_email)).setText("wangwu@mall.test");
		// Each spinner opens a list dialog, and its first entry is taken.
		for (int id : new int[] {R.id.spinner_sheng, R.id.spinner_shi, R.id.spinner_qu}) {
			form.findViewById(id).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		}
		// The chooser dialogs are AlertDialogs too, so resetting keeps latestAlert from returning
		// one of them.
		ShadowAlertDialog.reset();
		form.findViewById(R.id.btn_huodaofukuan).performClick();
		assertEquals(form.getString(R.string.addr_add_alert_authcode_empty), latestAlert());
	}
}
