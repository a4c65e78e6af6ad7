/*
 * Public-field record of one order line, filled by Order.createFrom.
 */
package com.cydaren.model;

public class OrderItem {
	public String comId;
	public String comName;
	public String onePr;
	public String trueSize;
	public String trueColor;
	public int comCount;
	public String pic;
}
