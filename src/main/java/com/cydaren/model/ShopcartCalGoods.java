/*
 * Getter/setter bean for one goods line of a cart calculation result.
 * ShopcartCalculateModel.parseJSON sets its id, both prices and spic, but not size.
 */
package com.cydaren.model;

public class ShopcartCalGoods {
	private long id;
	private float marketPrice;
	private float xjPrice;
	private String spic;
	private String size;
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public float getMarketPrice() {
		return marketPrice;
	}
	public void setMarketPrice(float marketPrice) {
		this.marketPrice = marketPrice;
	}
	public float getXjPrice() {
		return xjPrice;
	}
	public void setXjPrice(float xjPrice) {
		this.xjPrice = xjPrice;
	}
	public String getSpic() {
		return spic;
	}
	public void setSpic(String spic) {
		this.spic = spic;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
}
