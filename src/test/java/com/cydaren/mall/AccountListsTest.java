/*
 * Exercises the signed-in account lists (favourites, delivery addresses and coupons) against the
 * test server. Each screen is driven through Robolectric, and the tests check both what the list
 * shows and what the server holds afterwards. Every test runs the splash and signs in first,
 * because the lists load per user with userId and accessEncrypt. The lists fill from background
 * loads, so the tests wait for an adapter or a row count before reading rows.
 */
package com.cydaren.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydaren.model.Quan;
import com.cydaren.model.ShopcartGoods;
import com.cydaren.model.ShouhuoAddr;
import com.cydaren.provider.XjContentProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountListsTest extends MallTestCase {

	/**
	 * Asks the adapter for a fresh row at position and returns its child with the given id. Clicks
	 * on it work only because the adapter attaches listeners inside getView.
	 */
	private static View row(ListView list, int position, int id) {
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	@Test
	public void favouritesListOpenAndDelete() throws Exception {
		runSplash();
		signIn();
		// A user with no favourites must see the empty image before any favourites are added.
		MyFavActivity none = Robolectric.buildActivity(MyFavActivity.class).setup().get();
		waitFor(() -> none.findViewById(R.id.iv_no_fav).getVisibility() == View.VISIBLE);

		// Two favourites are added straight through the server API, so the next screen lists two
		// rows: goods 10 at 49 first, then goods 13 at 459.
		post("ADD_FAV", "userId", app.userId, "encrypt", app.accessEncrypt, "goodsId", "10", "curPr", "49");
		post("ADD_FAV", "userId", app.userId, "encrypt", app.accessEncrypt, "goodsId", "13", "curPr", "459");
		MyFavActivity fav = Robolectric.buildActivity(MyFavActivity.class).setup().get();
		waitFor(() -> fav.getListAdapter() != null);
		ListView list = fav.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("山野运动棒球帽", ((TextView) row(list, 0, R.id.nameTextView)).getText().toString());
		assertEquals("49元", ((TextView) row(list, 0, R.id.priceTextView)).getText().toString());
		assertEquals("在售", ((TextView) row(list, 0, R.id.saleStatTextView)).getText().toString());
		// A tap at position 1 must start the detail screen for the second favourite, id 13.
		list.performItemClick(null, 1, 1);
		assertEquals(13L, started(fav).getLongExtra("goods_id", 0));

		// Deleting removes the row on screen at once, after the prompt is confirmed; the server is
		// then polled until it lists one favourite.
		row(list, 0, R.id.btnDelete).performClick();
		confirm();
		assertEquals(1, fav.getListAdapter().getCount());
		waitFor(() -> {
			try {
				return post("GET_FAV", "userId", app.userId, "encrypt", app.accessEncrypt).getJSONArray("list").size() == 1;
			} catch (Exception e) {
				return false;
			}
		});
	}

	/**
	 * Walks the add-address form through each alert in the order the screen checks them: name,
	 * mobile, detail, province, city, district, email. One field is fixed at a time, then the form
	 * is saved and must finish with result code 1.
	 */
	private AddrAddActivity fillAddress(Intent intent) {
		AddrAddActivity add = Robolectric.buildActivity(AddrAddActivity.class, intent).setup().get();
		View save = add.findViewById(R.id.btn_save);
		assertEquals(add.getString(R.string.addr_add_alert_name_empty), alertAfter(save::performClick));
		((EditText) add.findViewById(R.id.edit_name)).setText("李四");
		((EditText) add.findViewById(R.id.edit_mobile)).setText("1380013800");
		// A ten-digit number fails the eleven-digit mobile rule; the next line adds a digit so it
		// passes.
		assertEquals(add.getString(R.string.addr_add_alert_mobile), alertAfter(save::performClick));
		((EditText) add.findViewById(R.id.edit_mobile)).setText("13800138001");
		assertEquals(add.getString(R.string.addr_add_alert_detail_empty), alertAfter(save::performClick));
		((EditText) add.findViewById(R.id.edit_detail)).setText("天河路1号");
		assertEquals(add.getString(R.string.addr_add_alert_sheng), alertAfter(save::performClick));
		// The city picker stays disabled until a province is chosen.
		assertFalse(add.findViewById(R.id.spinner_shi).isEnabled());
		add.findViewById(R.id.spinner_sheng).performClick();
		// The city and district lists depend on the province picked here, so the district at index
		// 1 is checked by its label.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(add.getString(R.string.addr_add_alert_shi), alertAfter(save::performClick));
		add.findViewById(R.id.spinner_shi).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(add.getString(R.string.addr_add_alert_qu), alertAfter(save::performClick));
		add.findViewById(R.id.spinner_qu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("天河区", ((TextView) add.findViewById(R.id.spinner_qu)).getText().toString());
		assertEquals(add.getString(R.string.addr_add_alert_email), alertAfter(save::performClick));
		((EditText) add.findViewById(R.id.edit_email)).setText("lisi@mall.test");
		save.performClick();
		// Saving runs in the background, so the test waits for the screen to finish before reading
		// its result.
		waitFor(add::isFinishing);
		assertEquals(1, shadowOf(add).getResultCode());
		return add;
	}

	@Test
	public void addressesAreManagedAndPicked() throws Exception {
		runSplash();
		signIn();
		AddrSelectActivity manage = Robolectric.buildActivity(AddrSelectActivity.class,
				new Intent(app, AddrSelectActivity.class).putExtra("isAddrManager", true)).setup().get();
		waitFor(() -> manage.getListAdapter() != null);
		assertEquals(1, manage.getListAdapter().getCount());
		manage.findViewById(R.id.btn_add_addr).performClick();
		Intent add = shadowOf(manage).getNextStartedActivityForResult().intent;
		fillAddress(add);
		// Feeding the add screen's result back must make the manager reload and show two rows.
		shadowOf(manage).receiveResult(add, 1, new Intent());
		waitFor(() -> manage.getListAdapter().getCount() == 2);

		ListView list = manage.getListView();
		// Edit on the new row passes the whole address as a Serializable extra named addr.
		row(list, 1, R.id.btn_edit).performClick();
		Intent edit = shadowOf(manage).getNextStartedActivityForResult().intent;
		assertEquals("李四", ((ShouhuoAddr) edit.getSerializableExtra("addr")).name);

		// Deleting row 0 removes the original address, leaving only the one just added, both on
		// screen and on the server.
		row(list, 0, R.id.btn_delete).performClick();
		confirm();
		waitFor(() -> manage.getListAdapter().getCount() == 1);
		assertEquals(1, post("GET_ADDR_LIST", "userId", app.userId, "encrypt", app.accessEncrypt).getJSONArray("list").size());

		long kept = post("GET_ADDR_LIST", "userId", app.userId, "encrypt", app.accessEncrypt).getJSONArray("list").getJSONObject(0).getLongValue("id");
		AddrSelectActivity pick = Robolectric.buildActivity(AddrSelectActivity.class,
				new Intent(app, AddrSelectActivity.class).putExtra("addrId", kept)).setup().get();
		waitFor(() -> pick.getListAdapter() != null);
		// With addrId matching a listed address, backing out returns that address as the result.
		pick.findViewById(R.id.title_back_btn).performClick();
		assertEquals(kept, ((ShouhuoAddr) shadowOf(pick).getResultIntent().getSerializableExtra("addr")).id);
		// Here addrId is 0, and tapping row 0 returns the only address left, the one added above.
		AddrSelectActivity tap = Robolectric.buildActivity(AddrSelectActivity.class,
				new Intent(app, AddrSelectActivity.class).putExtra("addrId", 0L)).setup().get();
		waitFor(() -> tap.getListAdapter() != null);
		tap.getListView().performItemClick(null, 0, 0);
		assertEquals("李四", ((ShouhuoAddr) shadowOf(tap).getResultIntent().getSerializableExtra("addr")).name);
	}

	/**
	 * orderMode true opens the list as a picker with a cancel-use button; false only browses, as
	 * the end of the next test checks.
	 */
	private QuanSelectActivity quans(boolean orderMode) {
		QuanSelectActivity q = Robolectric.buildActivity(QuanSelectActivity.class,
				new Intent(app, QuanSelectActivity.class).putExtra("orderMode", orderMode)).setup().get();
		waitFor(() -> q.getListAdapter() != null);
		return q;
	}

	@Test
	public void couponsAreAddedAndPickedByTheCartTotal() throws Exception {
		runSplash();
		signIn();
		ShopcartGoods g = new ShopcartGoods();
		g.setComid(7);
		g.setSize("41");
		g.setCount(1);
		g.setXjPrice(399f);
		new XjContentProvider(app).addShopcartGoods(g);

		QuanSelectActivity q = quans(true);
		assertEquals(2, q.getListAdapter().getCount());
		View add = q.findViewById(R.id.btn_add_quan);
		// An empty code and a code the server rejects each raise their own alert.
		assertEquals(q.getString(R.string.quan_select_alert_empty), alertAfter(add::performClick));
		((EditText) q.findViewById(R.id.quanEditText)).setText("Q400");
		assertEquals(q.getString(R.string.quan_select_alert_wrong_code), alertAfter(add::performClick));
		((EditText) q.findViewById(R.id.quanEditText)).setText("Q300");
		// Q300 is accepted, the list reloads to three rows and a toast confirms it.
		add.performClick();
		waitFor(() -> q.getListAdapter().getCount() == 3);
		assertEquals(q.getString(R.string.quan_select_add_success), ShadowToast.getTextOfLatestToast());

		ListView list = q.getListView();
		// The coupon just added is listed first.
		assertEquals("Q300", ((TextView) row(list, 0, R.id.quan_number)).getText().toString());
		// Row 2 cannot be used with this cart, so tapping it alerts instead of returning a coupon.
		assertEquals(q.getString(R.string.quan_select_alert_cannot_use), alertAfter(() -> list.performItemClick(null, 2, 2)));
		list.performItemClick(null, 0, 0);
		// A usable row returns the chosen coupon as a Serializable quan extra.
		assertEquals("Q300", ((Quan) shadowOf(q).getResultIntent().getSerializableExtra("quan")).cardNum);

		QuanSelectActivity none = quans(true);
		// Cancel-use finishes with result code 1 and returns no coupon.
		none.findViewById(R.id.btn_cancel_use).performClick();
		assertEquals(1, shadowOf(none).getResultCode());

		QuanSelectActivity browse = quans(false);
		assertEquals(View.GONE, browse.findViewById(R.id.btn_cancel_use).getVisibility());
		// In browse mode a tap does nothing: the screen stays open and keeps its rows.
		browse.getListView().performItemClick(null, 0, 0);
		assertFalse(browse.isFinishing());
		assertTrue(browse.getListAdapter().getCount() > 0);
	}

	@Test
	public void aCouponAddedAfterTheListFailedIsListed() throws Exception {
		runSplash();
		signIn();
		// Storing an address the server does not serve under GET_QUAN_AVAILABLE in the app
		// settings makes that request fail, as the alert below checks.
		app.getSettings().edit().putString("GET_QUAN_AVAILABLE", ApiUrl.API_LIST.replace("/apilist", "/missing")).commit();
		QuanSelectActivity q = Robolectric.buildActivity(QuanSelectActivity.class).setup().get();
		assertEquals(q.getString(R.string.alert_server_issue), latestAlert());
		((EditText) q.findViewById(R.id.quanEditText)).setText("Q300");
		q.findViewById(R.id.btn_add_quan).performClick();
		waitFor(() -> q.getListAdapter() != null);
		assertEquals("Q300", ((TextView) row(q.getListView(), 0, R.id.quan_number)).getText().toString());
	}
}
