/*
 * Record of one search result, with prices and discount held as strings.
 */
package com.cydaren.model;

public class SearchGoodsItem {
	public long goodsId;
	public String name;
	public String marketPrice;
	public String xjPrice;
	public String picUrl;
	public String discount;
}
