package com.cydaren.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

/**
 * Order as returned by the server. Prices and dates stay strings exactly as received; no parsing
 * or arithmetic happens here.
 */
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
	 * items starts empty, so createFrom and callers can append without a null check.
	 */
	public Order() {
		items = new ArrayList<OrderItem>();
	}
	
	/**
	 * Reads PascalCase keys such as "OdrCode". Stat, PayMode and DstMode read as 0 when absent,
	 * and string fields read as null.
	 */
	public static Order createFrom(JSONObject jodr) {
		String orderCode, truePr, addPr, comePr, backPr, orderDT, statText, payModeText, dstModeText, rcvrName, rcvrMobile, rcvrArea, rcvrAddr, rcvrEml;
		int stat, payMode, dstMode;
		Order order = new Order();
		orderCode = jodr.getString("OdrCode");
    	truePr = jodr.getString("TruePr");
    	addPr = jodr.getString("AddPr");
    	comePr = jodr.getString("ComePr");
    	backPr = jodr.getString("BackPr");
    	orderDT = jodr.getString("OdrDT");
    	stat = jodr.getIntValue("Stat");
    	statText = jodr.getString("StatText");
    	payMode = jodr.getIntValue("PayMode");
    	payModeText = jodr.getString("PayModeText");
    	dstMode = jodr.getIntValue("DstMode");
    	dstModeText = jodr.getString("DstModeText");
    	rcvrName = jodr.getString("RcvrName");
    	rcvrMobile = jodr.getString("RcvrMobile");
    	rcvrArea = jodr.getString("RcvrArea");
    	rcvrAddr = jodr.getString("RcvrAddr");
    	rcvrEml = jodr.getString("RcvrEml");

		order.orderCode = orderCode;
		order.truePr = truePr;
		order.addPr = addPr;
		order.comePr = comePr;
		order.backPr = backPr;
		order.orderDT = orderDT;
		order.stat = stat;
		order.statText = statText;
		order.payMode = payMode;
		order.payModeText = payModeText;
		order.dstMode = dstMode;
		order.dstModeText = dstModeText;
		order.rcvrName = rcvrName;
		order.rcvrMobile = rcvrMobile;
		order.rcvrArea = rcvrArea;
		order.rcvrAddr = rcvrAddr;
		order.rcvrEml = rcvrEml;
		
		JSONArray joItems;
		JSONObject ob;
		// The item array key is lowercase "items", and within an item only "pic" is lowercase.
		// Items keep the array order.
		joItems = jodr.getJSONArray("items");
    	for (int j = 0; j < joItems.size(); j++) {
    		ob = joItems.getJSONObject(j);
        	String comId = ob.getString("ComID");
        	String comName = ob.getString("ComName");
        	String onePr = ob.getString("OnePr");
        	String trueSize = ob.getString("TrueSize");
        	String trueColor = ob.getString("TrueColor");
        	int comCount = ob.getIntValue("ComCnt");
        	String pic = ob.getString("pic");
        	
        	OrderItem orderItem = new OrderItem();
        	orderItem.comId = comId;
        	orderItem.comName = comName;
        	orderItem.onePr = onePr;
        	orderItem.trueSize = trueSize;
        	orderItem.trueColor = trueColor;
        	orderItem.comCount = comCount;
        	orderItem.pic = pic;
        	order.items.add(orderItem);
    	}
    	return order;
	}
}
