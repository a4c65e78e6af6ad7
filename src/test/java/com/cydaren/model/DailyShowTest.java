/*
 * Checks how DailyShow splits its link into a protocol and data: only "goods:" and "search:" links
 * with exactly one colon are recognised, and any other link gets PROTO_NONE, with null data for
 * "page:3".
 */
package com.cydaren.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DailyShowTest {

	private static DailyShow show(String link) {
		return new DailyShow(1, "t", "c", link, "2026-01-01");
	}

	@Test
	public void readsOnlyGoodsAndSearchLinksWithOneColon() {
		assertEquals(DailyShow.PROTO_GOODS, show("goods:12").protocol);
		assertEquals("12", show("goods:12").protocolData);
		assertEquals(DailyShow.PROTO_SEARCH_NAME, show("search:跑鞋").protocol);
		assertEquals(DailyShow.PROTO_NONE, show("goods:1:2").protocol);
		assertEquals(DailyShow.PROTO_NONE, show("http://x").protocol);
		assertNull(show("page:3").protocolData);
	}
}
