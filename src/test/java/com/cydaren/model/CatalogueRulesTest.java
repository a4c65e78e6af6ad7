/*
 * Checks model rules that need no network: which search fields SearchCondition.genPair sends, how
 * GoodsDetailModel.parseJSON treats an error reply or bad JSON, and the extra loading row in
 * GoodsListAdapter.
 */
package com.cydaren.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cydaren.adapter.GoodsListAdapter;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogueRulesTest {

	@Test
	public void genPairSendsOnlyWhatIsSet() {
		SearchCondition cond = new SearchCondition();
		cond.goodsName = "跑鞋";
		cond.catCode = "";
		cond.pageNum = 2;
		List<NameValuePair> pairs = cond.genPair("c");
		StringBuilder names = new StringBuilder();
		for (NameValuePair p : pairs) {
			names.append(p.getName()).append(' ');
		}
		// The goods name gives comname, the empty catCode is left out, page 2 gives pagenum, and
		// channel comes from the argument.
		assertEquals("comname pagenum channel ", names.toString());
	}

	@Test
	public void goodsDetailStopsAtAnError() {
		// A non-zero errorCode stops parsing before name, though the JSON holds one, and text that
		// is not JSON gives null.
		GoodsDetailModel m = GoodsDetailModel.parseJSON("{\"errorCode\":1,\"errorMessage\":\"no\",\"name\":\"x\"}");
		assertEquals(1, m.getErrorCode());
		assertEquals("no", m.getErrorMessage());
		assertNull(m.getName());
		assertNull(GoodsDetailModel.parseJSON("not json"));
	}

	@Test
	public void theGoodsListKeepsItsLoadingRowWhileMorePagesMayCome() {
		GoodsListAdapter adapter = new GoodsListAdapter(RuntimeEnvironment.getApplication());
		ArrayList<SearchGoodsItem> page = new ArrayList<SearchGoodsItem>();
		page.add(new SearchGoodsItem());
		adapter.appendItem(page);
		// One item plus the loading row gives 2; setHasMore(false) drops that row, and after
		// ressetData the count is again 1.
		assertEquals(2, adapter.getCount());
		adapter.setHasMore(false);
		assertEquals(1, adapter.getCount());
		adapter.ressetData();
		assertEquals(1, adapter.getCount());
	}
}
