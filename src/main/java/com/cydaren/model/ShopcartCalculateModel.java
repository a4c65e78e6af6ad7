/*
 * Parses a cart calculation response into totals and a per-goods list. Unlike GoodsDetailModel, it
 * reads every field even when errorCode is nonzero. Missing totals default to 0, and the list
 * array is expected in either case.
 */
package com.cydaren.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class ShopcartCalculateModel extends XjModel {
	
	private long goodsNum;
	private float totalMarketPrice;
	private float needPay;

	private ArrayList<ShopcartCalGoods> calGoods;
	
	public long getGoodsNum() {
		return goodsNum;
	}
	public void setGoodsNum(long goodsNum) {
		this.goodsNum = goodsNum;
	}
	public float getTotalMarketPrice() {
		return totalMarketPrice;
	}
	public void setTotalMarketPrice(float totalMarketPrice) {
		this.totalMarketPrice = totalMarketPrice;
	}
	public float getNeedPay() {
		return needPay;
	}
	public void setNeedPay(float needPay) {
		this.needPay = needPay;
	}
	public ArrayList<ShopcartCalGoods> getCalGoods() {
		return calGoods;
	}
	public void setCalGoods(ArrayList<ShopcartCalGoods> calGoods) {
		this.calGoods = calGoods;
	}
	

	/**
	 * Returns null on a parse error. Otherwise the model's list follows the JSON array order.
	 */
	public static ShopcartCalculateModel parseJSON(String jsonString) {
		JSONObject obj = null;
		try {
			obj = JSON.parseObject(jsonString);
		} catch (JSONException e) {
			return null;
		}
		ShopcartCalculateModel m = new ShopcartCalculateModel();
		m.setErrorCode(obj.getLongValue("errorCode"));
		m.setErrorMessage(obj.getString("errorMessage"));
		
		m.setGoodsNum(obj.getLongValue("goodsNum"));
		m.setTotalMarketPrice(obj.getFloatValue("totalMarketPrice"));
		m.setNeedPay(obj.getFloatValue("needPay"));
		ArrayList<ShopcartCalGoods> list = new ArrayList<ShopcartCalGoods>();
		JSONArray arr = obj.getJSONArray("list");
		for (int i = 0; i < arr.size(); i++) {
			ShopcartCalGoods s = new ShopcartCalGoods();
			JSONObject j = arr.getJSONObject(i);
			// id is read with getLong rather than getLongValue, while the prices use getFloatValue
			// and default to 0.
			s.setId(j.getLong("id"));
			s.setMarketPrice(j.getFloatValue("marketPrice"));
			s.setXjPrice(j.getFloatValue("xjPrice"));
			// Only id, both prices and spic are copied, so size stays null.
			s.setSpic(j.getString("spic"));
			list.add(s);
		}
		m.setCalGoods(list);
		return m;
	}

}
