/*
 * Covers the cart and order flow end to end. The cart is filled through the goods detail screen,
 * then the tests check the cart's rows and totals, the checkout gates, the order confirm screen's
 * sums with coupon and balance, order placing, and the order list, detail, cancel and delivery
 * screens. Cart rows live in the local XjContentProvider, so counts are checked there as well as
 * on screen, while orders, stock and balance are checked through the server. The sums traced below
 * rest on goods 1 at 99, goods 10 at 49, goods 7 at 399 and a balance of 50.
 */
package com.cydaren.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydaren.model.Quan;
import com.cydaren.provider.XjContentProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CartOrdersTest extends MallTestCase {

	/** Puts pieces of the goods in the cart the way the detail screen does: its size picker. */
	private void addToCart(long goodsId, int sizeIndex, int pieces) {
		// The detail screen must finish loading before its add button is used, which is why the
		// test waits on bDialogHidden.
		GoodsDetailActivity detail = Robolectric.buildActivity(GoodsDetailActivity.class,
				new Intent(app, GoodsDetailActivity.class).putExtra("goods_id", goodsId)).setup().get();
		waitFor(() -> detail.bDialogHidden);
		// Each press opens the size picker and choosing sizeIndex adds one piece, so pieces
		// presses put in that many.
		for (int i = 0; i < pieces; i++) {
			detail.findViewById(R.id.btn_add_shopcart).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(sizeIndex);
		}
	}

	@Test
	public void theCartListsItsRowsAndTotalsAndDeletesThem() {
		runSplash();
		// With an empty cart, the cart nav item opens the nothing-in-cart screen, whose button
		// leads back to the category screen.
		FenleiActivity fenlei = Robolectric.buildActivity(FenleiActivity.class).setup().get();
		fenlei.findViewById(R.id.nav_shopcart_layout).performClick();
		Intent empty = started(fenlei);
		assertEquals(ShopcartNothActivity.class.getName(), target(empty));
		ShopcartNothActivity noth = Robolectric.buildActivity(ShopcartNothActivity.class, empty).setup().get();
		noth.findViewById(R.id.btn_go_shopping).performClick();
		assertEquals(FenleiActivity.class.getName(), target(started(noth)));

		// Two pieces of goods 1 in its second size and one piece of goods 10 in its first size
		// make two rows and three pieces.
		addToCart(1, 1, 2);
		addToCart(10, 0, 1);
		fenlei.findViewById(R.id.nav_shopcart_layout).performClick();
		Intent full = started(fenlei);
		assertEquals(ShopcartActivity.class.getName(), target(full));
		ShopcartActivity cart = Robolectric.buildActivity(ShopcartActivity.class, full).setup().get();
		ListView list = cart.getListView();
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("疾风男子运动速干T恤", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
		assertEquals("尺码：M", ((TextView) row.findViewById(R.id.sizeTextView)).getText().toString());
		assertEquals("数量：2", ((TextView) row.findViewById(R.id.numTextView)).getText().toString());
		// The total 247.0 is 2 × 99 + 49; the market total is 497.0, and the nav badge shows the
		// piece count, 3.
		assertEquals("247.0元", text(cart, R.id.xj_pr));
		assertEquals("497.0元", text(cart, R.id.txt_market_pr));
		assertEquals("共3件", text(cart, R.id.txt_shuliang));
		assertEquals("3", text(cart, R.id.shopcart_num_text));
		list.performItemClick(null, 1, 1);
		assertEquals(10L, started(cart).getLongExtra("goods_id", 0));

		// Deleting goods 1's row leaves goods 10 alone: the total becomes 49.0, the badge 1, and
		// one row remains in the provider.
		row.findViewById(R.id.btnDelete).performClick();
		confirm();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("49.0元", text(cart, R.id.xj_pr));
		assertEquals("1", text(cart, R.id.shopcart_num_text));
		assertEquals(1, new XjContentProvider(app).getShopcartGoodsCount());
		// Deleting the last row sends the user to the nothing-in-cart screen and closes the cart.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete).performClick();
		confirm();
		assertEquals(ShopcartNothActivity.class.getName(), target(started(cart)));
		assertTrue(cart.isFinishing());
	}

	@Test
	public void checkoutNeedsASignedInUserAndEnoughStock() throws Exception {
		runSplash();
		addToCart(9, 0, 2);
		ShopcartActivity cart = Robolectric.buildActivity(ShopcartActivity.class).setup().get();
		// While signed out, checkout goes to sign-in with backto set to BACKTO_ORDERCONFIRM.
		cart.findViewById(R.id.btnJiesuan).performClick();
		Intent signin = started(cart);
		assertEquals(SigninActivity.BACKTO_ORDERCONFIRM, signin.getIntExtra("backto", 0));

		signIn();
		// Once signed in, the stock check refuses with an alert naming the goods, the size and the
		// shortage, and nothing is started.
		cart.findViewById(R.id.btnJiesuan).performClick();
		assertTrue(latestAlert().contains("北极星运动篮球鞋 尺码:42 库存不足"));
		assertEquals(null, started(cart));

		// A fresh cart screen empties the cart; one piece of the other size then passes, and order
		// confirm opens after the background check.
		ShopcartActivity enough = Robolectric.buildActivity(ShopcartActivity.class).setup().get();
		enough.getListView().getAdapter().getView(0, null, enough.getListView()).findViewById(R.id.btnDelete).performClick();
		confirm();
		assertEquals(ShopcartNothActivity.class.getName(), target(started(enough)));
		addToCart(9, 1, 1);
		ShopcartActivity again = Robolectric.buildActivity(ShopcartActivity.class).setup().get();
		again.findViewById(R.id.btnJiesuan).performClick();
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(OrderConfirmActivity.class.getName(), target(started(again)));
	}

	/**
	 * The pay button is treated as visible only once loading is done, so after this wait the sums
	 * and address are on screen.
	 */
	private OrderConfirmActivity confirmScreen() {
		OrderConfirmActivity c = Robolectric.buildActivity(OrderConfirmActivity.class).setup().get();
		waitFor(() -> c.findViewById(R.id.btn_huodaofukuan).getVisibility() == View.VISIBLE);
		return c;
	}

	@Test
	public void orderConfirmShowsTheSumsAppliesCouponAndBalanceAndPlacesTheOrder() throws Exception {
		runSplash();
		signIn();
		addToCart(7, 1, 1);
		OrderConfirmActivity c = confirmScreen();
		assertEquals(1, ((android.view.ViewGroup) c.findViewById(R.id.goods_list)).getChildCount());
		assertEquals("1件", text(c, R.id.txt_shuliang));
		assertEquals("399.0元", text(c, R.id.txt_pay_money));
		assertEquals("409.0元", text(c, R.id.txt_need_pay));
		assertEquals("张三", text(c, R.id.addr_name_textview));
		c.findViewById(R.id.item_change_addr).performClick();
		assertEquals(AddrSelectActivity.class.getName(), target(started(c)));

		// A Q100 coupon returned with result 0 takes 10 off: the discount reads -10.0 and the
		// amount due 399.0.
		c.findViewById(R.id.item_use_quan).performClick();
		Intent quanIntent = shadowOf(c).getNextStartedActivityForResult().intent;
		assertEquals(QuanSelectActivity.class.getName(), target(quanIntent));
		Quan q = new Quan();
		q.cardNum = "Q100";
		shadowOf(c).receiveResult(quanIntent, 0, new Intent().putExtra("quan", q));
		waitFor(() -> "-10.0元".equals(text(c, R.id.txt_youhui_money)));
		assertEquals("399.0元", text(c, R.id.txt_need_pay));
		// ON_RESULT_CANCEL_SELECT drops the coupon and the amount due returns to 409.0; picking
		// the coupon again brings it back to 399.0.
		shadowOf(c).receiveResult(quanIntent, QuanSelectActivity.ON_RESULT_CANCEL_SELECT, null);
		waitFor(() -> "409.0元".equals(text(c, R.id.txt_need_pay)));
		shadowOf(c).receiveResult(quanIntent, 0, new Intent().putExtra("quan", q));
		waitFor(() -> "399.0元".equals(text(c, R.id.txt_need_pay)));

		// The balance item toggles. The first tap applies the 50 balance, 399 - 50 = 349.0, the
		// second gives it back, and the third leaves it on for the order.
		c.findViewById(R.id.item_account_balance).performClick();
		assertEquals("349.0元", text(c, R.id.txt_need_pay));
		c.findViewById(R.id.item_account_balance).performClick();
		assertEquals("399.0元", text(c, R.id.txt_need_pay));
		c.findViewById(R.id.item_account_balance).performClick();

		// Cash on delivery places the order, empties the local cart and opens the success screen
		// with the order code and the 349.0 still due; the server balance is then 0.
		c.findViewById(R.id.btn_huodaofukuan).performClick();
		waitFor(c::isFinishing);
		Intent success = started(c);
		assertEquals(0, new XjContentProvider(app).getShopcartGoodsCount());
		OrderSuccessActivity done = Robolectric.buildActivity(OrderSuccessActivity.class, success).setup().get();
		String code = success.getStringExtra("orderCode");
		assertEquals(done.getString(R.string.odr_suc_note, code), text(done, R.id.txt_note));
		assertEquals(done.getString(R.string.odr_suc_note1, "349.0"), text(done, R.id.txt_note_pay));
		done.findViewById(R.id.btn_go_review).performClick();
		assertEquals(MyOrderActivity.class.getName(), target(started(done)));
		assertEquals(0f, post("GET_ACC_BALANCE", "userId", app.userId, "encrypt", app.accessEncrypt).getFloatValue("balance"), 0.001);
	}

	@Test
	public void anOrderRefusedForAnExpiredSignInGoesToSignIn() throws Exception {
		runSplash();
		signIn();
		addToCart(7, 1, 1);
		OrderConfirmActivity c = confirmScreen();
		app.saveUserInfo(app.userId, app.userName, "stale");
		app.loadUser();
		c.findViewById(R.id.btn_huodaofukuan).performClick();
		waitFor(c::isFinishing);
		assertEquals(SigninActivity.class.getName(), target(started(c)));
		assertEquals(1, new XjContentProvider(app).getShopcartGoodsCount());
	}

	@Test
	public void withoutAnAddressTheFormIsCheckedAndAStockRaceIsRefused() throws Exception {
		runSplash();
		app.saveUserInfo("2", "runner@mall.test", post("REQUEST_ENCRYPT", "loginname", "runner@mall.test", "password", "abcd").getString("encrypt"));
		app.loadUser();
		addToCart(9, 0, 1);
		OrderConfirmActivity c = confirmScreen();
		assertEquals(View.VISIBLE, c.findViewById(R.id.addr_input_layout).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.item_account_balance).getVisibility());
		// The form is checked before ordering, and an empty name alerts first.
		c.findViewById(R.id.btn_huodaofukuan).performClick();
		assertEquals(c.getString(R.string.addr_add_alert_name_empty), latestAlert());
		((TextView) c.findViewById(R.id.edit_name)).setText("王五");
		((TextView) c.findViewById(R.id.edit_mobile)).setText("13600136000");
		((TextView) c.findViewById(R.id.edit_detail)).setText("西湖路2号");
		((TextView) c.findViewById(R.id.edit_email)).setText("wangwu@mall.test");
		c.findViewById(R.id.spinner_sheng).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		c.findViewById(R.id.spinner_shi).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		c.findViewById(R.id.spinner_qu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		// someone else buys the last pair first
		signIn();
		// The first user orders the last piece through the API, then user 2 is signed in again.
		post("ODR_MAKE", "userId", app.userId, "encrypt", app.accessEncrypt, "goods", "0_9_42_1", "name", "张三");
		app.saveUserInfo("2", "runner@mall.test", post("REQUEST_ENCRYPT", "loginname", "runner@mall.test", "password", "abcd").getString("encrypt"));
		app.loadUser();
		// Earlier dialogs are cleared so that latestAlert reads only the one raised next.
		ShadowAlertDialog.reset();
		// The server refuses on stock, and its message is shown as it was sent.
		c.findViewById(R.id.btn_huodaofukuan).performClick();
		assertEquals("库存不足，请修改购物车", latestAlert());

		// A fresh confirm screen checks stock as it loads, alerts, and closes once the alert is
		// confirmed.
		OrderConfirmActivity shortOfStock = confirmScreen();
		assertEquals(shortOfStock.getString(R.string.odr_con_alert_kucun), latestAlert());
		confirm();
		assertTrue(shortOfStock.isFinishing());
	}

	@Test
	public void myOrdersListDetailCancelAndDelivery() throws Exception {
		runSplash();
		signIn();
		MyOrderActivity none = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
		waitFor(() -> none.findViewById(R.id.no_order_layout).getVisibility() == View.VISIBLE);
		none.findViewById(R.id.btn_go_shopping).performClick();
		assertEquals(FenleiActivity.class.getName(), target(started(none)));

		// An order made through the API appears in the list as a new order with one item row.
		String code = post("ODR_MAKE", "userId", app.userId, "encrypt", app.accessEncrypt, "goods", "0_5_L_2",
				"name", "张三", "sheng", "北京市", "shi", "北京市", "qu", "海淀区", "detail", "中关村大街1号", "mobile", "13800138000").getString("odr_id");
		MyOrderActivity orders = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
		waitFor(() -> orders.getListAdapter() != null);
		View row = orders.getListAdapter().getView(0, null, orders.getListView());
		assertEquals(code, ((TextView) row.findViewById(R.id.orderCodeText)).getText().toString());
		assertEquals("新订单", ((TextView) row.findViewById(R.id.orderStatTextView)).getText().toString());
		assertEquals(1, ((android.view.ViewGroup) row.findViewById(R.id.orderItemLayout)).getChildCount());
		// A row tap opens the detail screen for a result, carrying the order code.
		orders.getListView().performItemClick(null, 0, 0);
		Intent detailIntent = shadowOf(orders).getNextStartedActivityForResult().intent;

		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, detailIntent).setup().get();
		waitFor(() -> code.equals(text(detail, R.id.txt_orderCode)));
		assertEquals("货到付款", text(detail, R.id.txt_orderPayMode));
		assertEquals("张三", text(detail, R.id.addr_name));
		// A new order shows the cancel button in the title bar.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.title_right_btn).getVisibility());
		// The delivery screen loads the carrier and a tracking number for the order.
		detail.findViewById(R.id.btn_view_delivery).performClick();
		Intent deliveryIntent = started(detail);
		MyOrderDeliveryActivity delivery = Robolectric.buildActivity(MyOrderDeliveryActivity.class, deliveryIntent).setup().get();
		waitFor(() -> text(delivery, R.id.txt_delivery_number).startsWith("SF"));
		assertEquals("顺丰速运", text(delivery, R.id.txt_delivery_firm));

		// The order is cancelled on the server behind the screen's back, so cancelling from the
		// stale detail fails with the server's message.
		post("CANCEL_ORDER", "userId", app.userId, "encrypt", app.accessEncrypt, "orderCode", code);
		detail.findViewById(R.id.title_right_btn).performClick();
		assertEquals("取消订单失败！", latestAlert());

		// The second order is opened from the list with startActivityForResult so that the list
		// can receive the detail's result.
		String second = post("ODR_MAKE", "userId", app.userId, "encrypt", app.accessEncrypt, "goods", "0_6_S_1", "name", "张三").getString("odr_id");
		Intent secondIntent = new Intent(app, OrderDetailActivity.class).putExtra("orderCode", second);
		orders.startActivityForResult(secondIntent, 0);
		OrderDetailActivity fresh = Robolectric.buildActivity(OrderDetailActivity.class, secondIntent).setup().get();
		waitFor(() -> second.equals(text(fresh, R.id.txt_orderCode)));
		// Cancelling finishes the detail with DO_CANCEL; once that result is fed back, the list
		// reloads to two rows with the newest, now cancelled, at the top.
		fresh.findViewById(R.id.title_right_btn).performClick();
		waitFor(fresh::isFinishing);
		assertEquals(OrderDetailActivity.DO_CANCEL, shadowOf(fresh).getResultCode());
		shadowOf(orders).receiveResult(secondIntent, OrderDetailActivity.DO_CANCEL, null);
		waitFor(() -> orders.getListAdapter().getCount() == 2 && "已取消".equals(((TextView) orders.getListAdapter()
				.getView(0, null, orders.getListView()).findViewById(R.id.orderStatTextView)).getText().toString()));
	}
}
