/*
 * Checks order rules: ActivityHelper.toRequestString and ShopcartGoodsList.totalMoney over cart
 * rows, and Order.createFrom over a JSON order.
 */
package com.cydaren.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.cydaren.mall.util.ActivityHelper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class OrderRulesTest {

	private static ShopcartGoods goods(long comid, String size, int count, float price) {
		ShopcartGoods g = new ShopcartGoods();
		g.setComid(comid);
		g.setSize(size);
		g.setCount(count);
		g.setXjPrice(price);
		return g;
	}

	@Test
	public void theRequestStringSkipsDeletedRowsButKeepsPositions() {
		ShopcartGoods deleted = goods(2, "L", 1, 5f);
		ShopcartGoodsList list = new ShopcartGoodsList(new ArrayList<ShopcartGoods>(Arrays.asList(
				goods(1, "M", 2, 19.5f), deleted, goods(3, "42", 1, 5f))));
		deleted.markDelete = true;
		// Each kept row becomes index_comid_size_count, joined by commas; the deleted row 1 is
		// skipped, but row 3 keeps index 2. The total 19.5×2 + 5×1 + 5×1 = 49 shows that
		// totalMoney still counts the marked row.
		assertEquals("0_1_M_2,2_3_42_1", ActivityHelper.toRequestString(list));
		assertEquals(49f, list.totalMoney(), 0.001);
		list.get(0).markDelete = true;
		list.get(2).markDelete = true;
		// With every row deleted the result is null rather than an empty string, and an empty list
		// totals 0.
		assertNull(ActivityHelper.toRequestString(list));
		assertEquals(0f, new ShopcartGoodsList(new ArrayList<ShopcartGoods>()).totalMoney(), 0);
	}

	@Test
	public void anOrderIsReadWithItsItems() {
		Order o = Order.createFrom(JSON.parseObject("{\"OdrCode\":\"D1\",\"Stat\":1,\"StatText\":\"新订单\",\"TruePr\":\"99\","
				+ "\"items\":[{\"ComID\":\"7\",\"ComName\":\"跑鞋\",\"OnePr\":\"99\",\"TrueSize\":\"41\",\"ComCnt\":2,\"pic\":\"p\"}]}"));
		assertEquals("D1", o.orderCode);
		assertEquals(1, o.stat);
		// payMode and rcvrName are absent from the JSON, so they stay at 0 and null; the item's
		// string and int fields map to trueSize and comCount.
		assertEquals(0, o.payMode);
		assertNull(o.rcvrName);
		assertEquals(1, o.items.size());
		assertEquals("41", o.items.get(0).trueSize);
		assertEquals(2, o.items.get(0).comCount);
	}
}
