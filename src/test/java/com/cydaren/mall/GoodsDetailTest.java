/*
 * Exercises the goods detail screen and the screens it links to against the seeded test server. It
 * covers the fields filled from a goods record, adding sizes to the cart, favourites that need a
 * signed-in user, the image gallery and its way back, topic goods in a grid, and the web topic
 * screen's link handling. The tests treat the detail's progress dialog being hidden as the sign
 * that loading has ended, whether it succeeded or failed.
 */
package com.cydaren.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.cydaren.adapter.ZhuantiGoodsAdapter;
import com.cydaren.model.GoodsDetailModel;
import com.cydaren.provider.XjContentProvider;
import com.cydaren.webkitbridge.JavaScriptInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class GoodsDetailTest extends MallTestCase {

	private GoodsDetailActivity openDetail(long id) {
		GoodsDetailActivity detail = Robolectric.buildActivity(GoodsDetailActivity.class,
				new Intent(app, GoodsDetailActivity.class).putExtra("goods_id", id)).setup().get();
		waitFor(() -> detail.bDialogHidden);
		return detail;
	}

	@Test
	public void theDetailShowsTheGoodsAndAddsSizesToTheCart() throws Exception {
		runSplash();
		GoodsDetailActivity detail = openDetail(1);
		assertEquals("疾风男子运动速干T恤", text(detail, R.id.text_goods_name));
		assertEquals("99.0元", text(detail, R.id.text_goods_cydaren_pr));
		assertEquals("199.0元", text(detail, R.id.text_goods_market_pr));
		assertEquals("10元", text(detail, R.id.text_goods_delivery_pr));
		// Each size is followed by a slash, the last one included.
		assertEquals("S/M/L/XL/", text(detail, R.id.text_goods_chima));
		assertEquals("疾风", text(detail, R.id.text_brand));
		// Goods 1 gives two property rows and three children in the gallery hint layout.
		assertEquals(2, ((LinearLayout) detail.findViewById(R.id.property_table)).getChildCount());
		assertEquals(3, ((LinearLayout) detail.findViewById(R.id.gallery_hint_layout)).getChildCount());

		// Picking size item 1 (M) twice leaves one cart row, yet the cart number shows 2, so a
		// repeated size merges into the existing row.
		for (int i = 0; i < 2; i++) {
			detail.findViewById(R.id.btn_add_shopcart).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		}
		XjContentProvider provider = new XjContentProvider(app);
		assertEquals(1, provider.getShopcartGoods().size());
		assertEquals("M", provider.getShopcartGoods().get(0).getSize());
		assertEquals("2", text(detail, R.id.shopcart_num_text));
		// The positive button of the dialog left open after adding leads to the cart.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		assertEquals(ShopcartActivity.class.getName(), started(detail).getComponent().getClassName());

		((Gallery) detail.findViewById(R.id.gallery1)).performItemClick(null, 0, 0);
		// Clicking an image in the gallery opens GoodsGalleryActivity.
		assertEquals(GoodsGalleryActivity.class.getName(), started(detail).getComponent().getClassName());
	}

	@Test
	public void anUnknownOrUnloadedGoodsLeavesTheScreenUnfilledAndItsButtonsIdle() throws Exception {
		runSplash();
		signIn();
		// An id the server does not know leaves the name empty, and with the server stopped even a
		// known id fails to load. In both cases neither the cart nor the favourite button may open
		// a dialog, since no goods were loaded.
		GoodsDetailActivity unknown = openDetail(999);
		assertEquals("", text(unknown, R.id.text_goods_name));
		server.stop();
		GoodsDetailActivity unloaded = openDetail(1);
		for (GoodsDetailActivity detail : new GoodsDetailActivity[] {unknown, unloaded}) {
			ShadowAlertDialog.reset();
			detail.findViewById(R.id.btn_add_shopcart).performClick();
			detail.findViewById(R.id.btn_add_fav).performClick();
			assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		}
		server.start();
	}

	@Test
	public void favouritesNeedASignedInUserAndReachTheServer() throws Exception {
		runSplash();
		GoodsDetailActivity signedOut = openDetail(3);
		// Without signIn, the favourite button sends the user to SigninActivity instead.
		signedOut.findViewById(R.id.btn_add_fav).performClick();
		assertEquals(SigninActivity.class.getName(), started(signedOut).getComponent().getClassName());

		signIn();
		GoodsDetailActivity detail = openDetail(3);
		detail.findViewById(R.id.btn_add_fav).performClick();
		// The success message arrives after a request, so the wait polls the latest dialog's
		// message. Afterwards the favourites list read straight from the server must start with
		// goods 3.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& detail.getString(R.string.goods_detail_add_fav_suc).equals(
						String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(3, post("GET_FAV", "userId", app.userId, "encrypt", app.accessEncrypt)
				.getJSONArray("list").getJSONObject(0).getIntValue("id"));
	}

	@Test
	public void theGalleryFollowsTheSelectionAndGoesBackToTheSameGoods() {
		runSplash();
		GoodsDetailActivity detail = openDetail(7);
		((Gallery) detail.findViewById(R.id.gallery1)).performItemClick(null, 0, 0);
		Intent intent = started(detail);
		// The gallery title shows the position counted from 1 and the total, so it starts at 1/3.
		GoodsGalleryActivity gallery = Robolectric.buildActivity(GoodsGalleryActivity.class, intent).setup().get();
		waitFor(() -> "1/3".equals(text(gallery, R.id.textTitle)));
		assertEquals("跃动男子运动跑鞋", text(gallery, R.id.nameTextView));
		assertEquals("399.0元", text(gallery, R.id.priceTextView));
		((Gallery) gallery.findViewById(R.id.gallery1)).setSelection(2);
		// Selecting index 2 must turn the title to 3/3.
		waitFor(() -> "3/3".equals(text(gallery, R.id.textTitle)));
		gallery.findViewById(R.id.btn_go_detail).performClick();
		Intent back = started(gallery);
		assertEquals(7L, ((GoodsDetailModel) back.getSerializableExtra("goods")).getId());
		// The detail rebuilt from the gallery's intent receives the whole GoodsDetailModel under
		// "goods". It shows the name at once, and its dialog is already hidden without any
		// waiting.
		GoodsDetailActivity again = Robolectric.buildActivity(GoodsDetailActivity.class, back).setup().get();
		assertEquals("跃动男子运动跑鞋", text(again, R.id.text_goods_name));
		assertTrue(again.bDialogHidden);
	}

	@Test
	public void aTopicShowsItsGoods() {
		runSplash();
		ZhuantiGoodsActivity topic = Robolectric.buildActivity(ZhuantiGoodsActivity.class,
				new Intent(app, ZhuantiGoodsActivity.class).putExtra("zhuanti_id", 2L).putExtra("zhuanti_name", "跑鞋专场")).setup().get();
		GridView grid = (GridView) topic.findViewById(R.id.gridView1);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		assertEquals("跃动男子运动跑鞋", ((ZhuantiGoodsAdapter) grid.getAdapter()).getList().get(0).getName());
		// Clicking position 1 of the topic grid opens goods 8.
		grid.performItemClick(null, 1, grid.getAdapter().getItemId(1));
		assertEquals(8L, started(topic).getLongExtra("goods_id", 0));
	}

	@Test
	public void aWebTopicOpensItsLinksNativelyAndWalksBackThroughItsHistory() {
		// The web page is served beside the API list, found by swapping the /apilist path.
		String url = ApiUrl.API_LIST.replace("/apilist", "/web/1.html");
		WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class,
				new Intent(app, WebviewActivity.class).putExtra("url", url)).setup().get();
		WebView view = (WebView) web.findViewById(R.id.webView1);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		WebViewClient client = shadowOf(view).getWebViewClient();
		// prod: links are turned into goods ids and search: links into a URL-decoded search title,
		// both returning true. Other http links return false and load in the view. A load error
		// switches the view to the bundled loaderr.html asset.
		assertTrue(client.shouldOverrideUrlLoading(view, "prod:13"));
		assertEquals(13L, started(web).getLongExtra("goods_id", 0));
		assertTrue(client.shouldOverrideUrlLoading(view, "search:%E5%B8%90%E7%AF%B7"));
		assertEquals("帐篷", started(web).getStringExtra("search_title"));
		assertFalse(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/other.html"));
		client.onReceivedError(view, -2, "down", url);
		assertEquals("file:///android_asset/html/loaderr.html", shadowOf(view).getLastLoadedUrl());

		// the page's script calls the bridge the activity registers
		((JavaScriptInterface) shadowOf(view).getJavascriptInterface("mall")).jumpToGood("14");
		// The id string given to the bridge arrives as the long goods_id 14.
		assertEquals(14L, started(web).getLongExtra("goods_id", 0));

		// When the view has history, back goes back in the web view once instead of finishing the
		// activity.
		shadowOf(view).setCanGoBack(true);
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertFalse(web.isFinishing());
	}
}
