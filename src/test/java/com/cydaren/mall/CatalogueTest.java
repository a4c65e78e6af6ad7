/*
 * Drives the catalogue screens under Robolectric against the seeded test server: category levels,
 * brands, keyword search with paging and sorting, and the filter screens that hand a condition
 * back. Each test runs runSplash first, then builds an activity and waits for its background
 * request to fill an adapter. It then simulates a click, key or scroll and reads the Intent the
 * activity started. The SearchCondition stored under "search_cond" travels from screen to screen,
 * and most assertions inspect it.
 */
package com.cydaren.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.model.SearchCondition;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CatalogueTest extends MallTestCase {

	/**
	 * Waits until the screen either fills its list or has already started another activity. A leaf
	 * code skips the list and forwards straight to the goods list, as in the shoes case below, so
	 * waiting on the adapter alone would never end.
	 */
	private FenleiNavActivity openNav(Intent intent) {
		FenleiNavActivity nav = Robolectric.buildActivity(FenleiNavActivity.class, intent).setup().get();
		waitFor(() -> nav.getListAdapter() != null || shadowOf(nav).peekNextStartedActivity() != null);
		return nav;
	}

	@Test
	public void categoriesLeadThroughTheLevelsToTheGoodsList() {
		runSplash();
		FenleiActivity fenlei = Robolectric.buildActivity(FenleiActivity.class).setup().get();
		ListView list = fenlei.getListView();
		// The root list holds 8 entries, and position 0 opens BrandsActivity rather than a
		// category level.
		assertEquals(8, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(BrandsActivity.class.getName(), target(started(fenlei)));
		list.performItemClick(null, 1, 1);
		Intent clothes = started(fenlei);
		assertEquals("001000000", clothes.getStringExtra("code"));

		// Position 1 carries its code extra into the next level, which is expected to show 2
		// entries.
		FenleiNavActivity nav = openNav(clothes);
		assertEquals(2, nav.getListAdapter().getCount());
		nav.getListView().performItemClick(null, 0, 0);
		Intent tops = started(nav);
		assertEquals(FenleiNavActivity.class.getName(), target(tops));
		// The second-level pick opens another FenleiNavActivity, so the same helper is reused one
		// level deeper. The third pick ends at GoodsListActivity with catCode set to the leaf code
		// and gender set to male.
		FenleiNavActivity deeper = openNav(tops);
		deeper.getListView().performItemClick(null, 0, 0);
		Intent tees = started(deeper);
		assertEquals(GoodsListActivity.class.getName(), target(tees));
		SearchCondition cond = (SearchCondition) tees.getSerializableExtra("search_cond");
		assertEquals("001001001", cond.catCode);
		assertEquals(SearchCondition.GENDER_MALE, cond.gender);

		// This code is expected to have no children, so opening it starts GoodsListActivity at
		// once and passes the name extra on as search_title.
		Intent leaf = new Intent(app, FenleiNavActivity.class).putExtra("code", "002001000").putExtra("name", "跑步鞋")
				.putExtra("search_cond", new SearchCondition());
		FenleiNavActivity shoes = openNav(leaf);
		Intent direct = started(shoes);
		assertEquals(GoodsListActivity.class.getName(), target(direct));
		assertEquals("跑步鞋", direct.getStringExtra("search_title"));

		((EditText) fenlei.findViewById(R.id.searchInput)).setText("帐篷");
		// Searching from the category screen puts the typed text into goodsName of the condition
		// it starts the list with.
		fenlei.findViewById(R.id.btn_search).performClick();
		assertEquals("帐篷", ((SearchCondition) started(fenlei).getSerializableExtra("search_cond")).goodsName);
	}

	@Test
	public void aBrandOpensItsGoods() {
		runSplash();
		BrandsActivity brands = Robolectric.buildActivity(BrandsActivity.class).setup().get();
		GridView grid = (GridView) brands.findViewById(R.id.gridView1);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		assertEquals(4, grid.getAdapter().getCount());
		grid.performItemClick(null, 2, 2);
		Intent list = started(brands);
		assertEquals(3, ((SearchCondition) list.getSerializableExtra("search_cond")).brand);
		assertEquals("跃动", list.getStringExtra("search_title"));
	}

	/**
	 * Waits while the count is exactly 1, the interim state before the first page returns. Any
	 * other count covers both a filled page and an empty result.
	 */
	private GoodsListActivity openList(SearchCondition cond) {
		Intent intent = new Intent(app, GoodsListActivity.class).putExtra("search_cond", cond).putExtra("search_title", "t");
		GoodsListActivity activity = Robolectric.buildActivity(GoodsListActivity.class, intent).setup().get();
		waitFor(() -> activity.getListAdapter().getCount() != 1);
		return activity;
	}

	/**
	 * Fakes a scroll whose first visible item is 0 and whose visible count equals the total, so
	 * the last row counts as on screen. With 11 rows this calls onScroll(list, 0, 11, 11), and the
	 * list's listener asks for the next page.
	 */
	private static void scrollToEnd(GoodsListActivity activity) {
		ListView list = activity.getListView();
		int count = list.getAdapter().getCount();
		AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
		listener.onScroll(list, 0, count, count);
	}

	@Test
	public void searchPagesThroughTheMatchesAndSorts() {
		runSplash();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.searchInput)).setText("运动");
		search.findViewById(R.id.btn_search).performClick();
		SearchCondition cond = (SearchCondition) started(search).getSerializableExtra("search_cond");
		// Enter in the input starts the same search as the button. The null that follows shows
		// that one key press started exactly one activity.
		pressEnter(search.findViewById(R.id.searchInput));
		assertEquals(cond.goodsName, ((SearchCondition) started(search).getSerializableExtra("search_cond")).goodsName);
		assertNull(started(search));

		GoodsListActivity activity = openList(cond);
		ListView list = activity.getListView();
		assertEquals(11, list.getAdapter().getCount());
		assertEquals(7L, list.getAdapter().getItemId(0));
		// The first page gives 11 rows headed by id 7, and the next scroll brings 13. The scroll
		// after that ends at 12, one row fewer than while paging went on.
		scrollToEnd(activity);
		waitFor(() -> list.getAdapter().getCount() == 13);
		scrollToEnd(activity);
		waitFor(() -> list.getAdapter().getCount() == 12);

		// Sorting by price starts again from the first page, so the count returns to 11 and id 11
		// comes first.
		activity.findViewById(R.id.btn_order_by_pr).performClick();
		waitFor(() -> list.getAdapter().getCount() == 11);
		assertEquals(11L, list.getAdapter().getItemId(0));
		// The item id passed to the click is what arrives as goods_id.
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		assertEquals(11L, started(activity).getLongExtra("goods_id", 0));

		SearchCondition none = new SearchCondition();
		none.goodsName = "不存在的商品";
		// A name with no matches must show the not-found layout.
		GoodsListActivity empty = openList(none);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.not_find_layout).getVisibility());
	}

	@Test
	public void aFailedPageIsAskedForAgainAndAReplyFromBeforeASortIsDropped() {
		runSplash();
		SearchCondition cond = new SearchCondition();
		cond.goodsName = "运动";
		// created only, so no layout pages on by itself
		GoodsListActivity activity = Robolectric.buildActivity(GoodsListActivity.class, new Intent(app, GoodsListActivity.class)
				.putExtra("search_cond", cond).putExtra("search_title", "t")).create().get();
		ListView list = activity.getListView();
		waitFor(() -> list.getAdapter().getCount() == 11);
		// Taking "goods" out of the server seed makes the next page request fail with the
		// server-issue alert. Putting it back and scrolling again re-requests that page, reaching
		// 13.
		JSONArray goods = (JSONArray) server.seed.remove("goods");
		scrollToEnd(activity);
		assertEquals(activity.getString(R.string.alert_server_issue), latestAlert());
		server.seed.put("goods", goods);
		scrollToEnd(activity);
		waitFor(() -> list.getAdapter().getCount() == 13);

		// the last, empty page is still on its way when another order is picked
		scrollToEnd(activity);
		activity.findViewById(R.id.btn_order_by_pr).performClick();
		// Waits until no HttpRequestThread is alive, then drains the main looper so a late reply
		// would already have been handled. The list must still hold only the 11 price-sorted rows
		// starting with id 11.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof HttpRequestThread));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(11, list.getAdapter().getCount());
		assertEquals(11L, list.getAdapter().getItemId(0));
	}

	@Test
	public void theFilterScreenShowsAListsErrorAndStopsLoading() {
		runSplash();
		// Copies the stored GET_FAV value into GET_BRANDS so the brand request behaves like the
		// favourites one. With no signIn, that request is expected to come back with the re-login
		// message, which the screen must show before hiding its progress dialog.
		app.getSettings().edit().putString("GET_BRANDS", app.getSettings().getString("GET_FAV", "")).commit();
		GoodsListFilterActivity filter = Robolectric.buildActivity(GoodsListFilterActivity.class,
				new Intent(app, GoodsListFilterActivity.class).putExtra("search_cond", new SearchCondition())).setup().get();
		assertEquals("请重新登录", latestAlert());
		assertTrue(filter.bDialogHidden);
	}

	@Test
	public void theFilterScreenReturnsTheChosenConditionAndTheListReloads() {
		runSplash();
		SearchCondition cond = new SearchCondition();
		cond.goodsName = "运动";
		GoodsListActivity list = openList(cond);
		// The title's right button opens the filter screen for a result.
		list.findViewById(R.id.title_right_btn).performClick();
		Intent filterIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(GoodsListFilterActivity.class.getName(), target(filterIntent));

		GoodsListFilterActivity filter = Robolectric.buildActivity(GoodsListFilterActivity.class, filterIntent).setup().get();
		filter.findViewById(R.id.genderLayout).performClick();
		// Item 2 of the gender dialog gives GENDER_FEMALE.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		TextView brand = (TextView) filter.findViewById(R.id.tv_brand);
		// The brand choices depend on a request, so the click is repeated until a dialog actually
		// shows.
		waitFor(() -> {
			filter.findViewById(R.id.brandLayout).performClick();
			return ShadowAlertDialog.getLatestAlertDialog().isShowing();
		});
		// Item 1 of the brand dialog is 疾风, whose brand id is 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("疾风", brand.getText().toString());
		filter.findViewById(R.id.title_right_btn).performClick();
		Intent result = shadowOf(filter).getResultIntent();
		SearchCondition chosen = (SearchCondition) result.getSerializableExtra("search_cond");
		assertEquals(SearchCondition.GENDER_FEMALE, chosen.gender);
		assertEquals(1, chosen.brand);

		// Handing RESULT_OK and the chosen condition back makes the list reload. The filtered list
		// has fewer than 4 rows and starts with id 2.
		shadowOf(list).receiveResult(filterIntent, Activity.RESULT_OK, result);
		waitFor(() -> list.getListAdapter().getCount() < 4 && list.getListAdapter().getItemId(0) == 2);

		// Leaving through the back button sets no result intent.
		GoodsListFilterActivity back = Robolectric.buildActivity(GoodsListFilterActivity.class, filterIntent).setup().get();
		back.findViewById(R.id.title_back_btn).performClick();
		assertNull(shadowOf(back).getResultIntent());
	}

	@Test
	public void theSearchFilterDialogReturnsTheCheckedGenderFromPageZero() {
		// Starts from page 3 with male gender. Choosing radio3 and saving must return
		// GENDER_GENERIC with pageNum reset to 0.
		SearchCondition cond = new SearchCondition();
		cond.gender = SearchCondition.GENDER_MALE;
		cond.pageNum = 3;
		SearchFilterDialog dialog = Robolectric.buildActivity(SearchFilterDialog.class,
				new Intent(app, SearchFilterDialog.class).putExtra("search_cond", cond)).setup().get();
		dialog.findViewById(R.id.radio3).performClick();
		dialog.findViewById(R.id.btn_save).performClick();
		SearchCondition back = (SearchCondition) shadowOf(dialog).getResultIntent().getSerializableExtra("search_cond");
		assertEquals(SearchCondition.GENDER_GENERIC, back.gender);
		assertEquals(0, back.pageNum);
	}
}
