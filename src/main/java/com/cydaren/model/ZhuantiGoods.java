/*
 * A plain row of a topic's goods list. It is not Serializable, so it cannot go into an Intent
 * extra as it is.
 */
package com.cydaren.model;

/**
 * One goods of a topic; the price stays the server's text.
 */
public class ZhuantiGoods {
	private long id;
	private String name;
	private String pic;
	/**
	 * A String, so the price is shown exactly as sent and never used in arithmetic here.
	 */
	private String price;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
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
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
}
