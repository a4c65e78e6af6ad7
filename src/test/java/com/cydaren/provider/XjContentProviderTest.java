/*
 * Runs the provider under Robolectric: region lookups chain from province ids to cities to
 * districts, and cart rows written by one provider are read by the next, a repeated comid and size
 * adding to its row's count.
 */
package com.cydaren.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;

import com.cydaren.model.ShopcartGoods;
import com.cydaren.model.ShopcartGoodsList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XjContentProviderTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Only comid, size and count vary between rows; the name and both prices are fixed.
	 */
	private static ShopcartGoods goods(long comid, String size, int count) {
		ShopcartGoods g = new ShopcartGoods();
		g.setComid(comid);
		g.setSize(size);
		g.setCount(count);
		g.setName("goods " + comid);
		g.setXjPrice(99f);
		g.setMarketPrice(199f);
		return g;
	}

	@Test
	public void readsTheBundledRegions() {
		XjContentProvider provider = new XjContentProvider(context);
		Pair<Long[], String[]> sheng = provider.getSheng();
		assertTrue(sheng.first.length > 0);
		assertEquals(sheng.first.length, sheng.second.length);
		Pair<Long[], String[]> shi = provider.getShi(sheng.first[0]);
		assertTrue(shi.first.length > 0);
		Pair<Long[], String[]> qu = provider.getDiQu(shi.first[0]);
		assertTrue(qu.first.length > 0);
		provider.close();
	}

	@Test
	public void cartRowsSurviveASecondProviderAndCountsAddUp() {
		XjContentProvider first = new XjContentProvider(context);
		// The cart must start empty for the counts asserted below.
		assertEquals(0, first.getShopcartGoodsCount());
		first.addShopcartGoods(goods(7, "M", 1));
		first.close();

		XjContentProvider second = new XjContentProvider(context);
		// Same comid and size as before the close, so that row's count of 1 becomes 3 and the list
		// keeps two rows.
		second.addShopcartGoods(goods(7, "M", 2));
		second.addShopcartGoods(goods(8, "L", 1));
		ShopcartGoodsList list = second.getShopcartGoods();
		assertEquals(2, list.size());
		assertEquals(3, list.get(0).getCount());
		// Counts units over all rows, 3 + 1 = 4, not rows.
		assertEquals(4, second.getShopcartGoodsCount());
		second.close();
	}
}
