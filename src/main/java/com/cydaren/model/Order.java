/*
 * Maps one order's JSON object, which uses capitalized keys, onto public fields and a list of
 * OrderItem lines. createFrom reads the order-level values first. It then walks the items array
 * and appends one OrderItem per element, in array order.
 */
package com.cydaren.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class Order {
	public String orderCode;
	public String truePr;
	public String addPr;
	public String comePr;
	public String backPr;
	public String orderDT;
	public int stat;
	public String statText;
	public int payMode;
	public String payModeText;
	public int dstMode;
	public String dstModeText;
	public String rcvrName;
	public String rcvrMobile;
	public String rcvrArea;
	public String rcvrAddr;
	public String rcvrEml;
	
	public ArrayList<OrderItem> items;
	
	/**
	 * Starting with an empty list lets createFrom append directly, and an order with no items
	 * reports size zero.
	 */
	public Order() {
		items = new ArrayList<OrderItem>();
	}
	
	/**
	 * Prices and the order date stay strings. Only Stat, PayMode, DstMode and ComCnt are read as
	 * ints, and getIntValue gives 0 when one of them is missing.
	 */
	public static Order createFrom(JSONObject jodr) {
		Order order = new Order();
		order.orderCode = jodr.getString("OdrCode");
		order.truePr = jodr.getString("TruePr");
		order.addPr = jodr.getString("AddPr");
		order.comePr = jodr.getString("ComePr");
		order.backPr = jodr.getString("BackPr");
		order.orderDT = jodr.getString("OdrDT");
		order.stat = jodr.getIntValue("Stat");
		order.statText = jodr.getString("StatText");
		order.payMode = jodr.getIntValue("PayMode");
		order.payModeText = jodr.getString("PayModeText");
		order.dstMode = jodr.getIntValue("DstMode");
		order.dstModeText = jodr.getString("DstModeText");
		order.rcvrName = jodr.getString("RcvrName");
		order.rcvrMobile = jodr.getString("RcvrMobile");
		order.rcvrArea = jodr.getString("RcvrArea");
		order.rcvrAddr = jodr.getString("RcvrAddr");
		order.rcvrEml = jodr.getString("RcvrEml");
		
		// The items key and the pic key are lower-case, unlike the other keys. The items array is
		// expected to be present.
		JSONArray joItems = jodr.getJSONArray("items");
    	for (int j = 0; j < joItems.size(); j++) {
    		JSONObject ob = joItems.getJSONObject(j);
        	OrderItem orderItem = new OrderItem();
        	orderItem.comId = ob.getString("ComID");
        	orderItem.comName = ob.getString("ComName");
        	orderItem.onePr = ob.getString("OnePr");
        	orderItem.trueSize = ob.getString("TrueSize");
        	orderItem.trueColor = ob.getString("TrueColor");
        	orderItem.comCount = ob.getIntValue("ComCnt");
        	orderItem.pic = ob.getString("pic");
        	order.items.add(orderItem);
    	}
    	return order;
	}
}
