/*
 * Serializable cart line with goods id, size, count, picture, name and two prices, plus a dbid and
 * a public markDelete flag.
 */
package com.cydaren.model;

import java.io.Serializable;

public class ShopcartGoods implements Serializable {
	private static final long serialVersionUID = -5594040714487250503L;
	private long dbid;
	private long comid;
	private String size;
	/**
	 * count is multiplied by xjPrice in ShopcartGoodsList.totalMoney.
	 */
	private int count;
	private String pic;
	private String name;
	private float marketPrice;
	private float xjPrice;
	/**
	 * Public and mutable, and starts false. No code in this class reads it.
	 */
	public boolean markDelete = false;
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public long getComid() {
		return comid;
	}

	public void setComid(long comid) {
		this.comid = comid;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setDbId(long dbid) {
		this.dbid = dbid;
	}
	
	public long getDbId() {
		return dbid;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public void setXjPrice(float xjPrice) {
		this.xjPrice = xjPrice;
	}

	public float getXjPrice() {
		return xjPrice;
	}

	public void setMarketPrice(float marketPrice) {
		this.marketPrice = marketPrice;
	}

	public float getMarketPrice() {
		return marketPrice;
	}

	/**
	 * Builds a one-line debug string that leaves out name and labels dbid as id.
	 */
	public String dump() {
		return "id:" + dbid + " comid:" + comid + " size:" + size + " count:" + count + " pic:" + pic + " marketPrice:" + marketPrice + " xjPr:" + xjPrice;
	}
}
