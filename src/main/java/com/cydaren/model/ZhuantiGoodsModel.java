/*
 * Parses a response into an error code, a message and a list of ZhuantiGoods, in array order.
 */
package com.cydaren.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ZhuantiGoodsModel extends XjModel {
	private List<ZhuantiGoods> list;

	public List<ZhuantiGoods> getList() {
		return list;
	}

	public void setList(List<ZhuantiGoods> list) {
		this.list = list;
	}
	/**
	 * Returns null on a fastjson parse error. The list is filled even when errorCode is nonzero,
	 * so the list array is expected either way. Prices stay strings, and a missing id becomes 0
	 * through getLongValue.
	 */
	public static ZhuantiGoodsModel parseJSON(String jsonString) {
		JSONObject obj = null;
		try {
			obj = JSON.parseObject(jsonString);
		} catch (JSONException e) {
			return null;
		}
		ZhuantiGoodsModel m = new ZhuantiGoodsModel();
		m.setErrorCode(obj.getLongValue("errorCode"));
		m.setErrorMessage(obj.getString("errorMessage"));
		
		ArrayList<ZhuantiGoods> list = new ArrayList<ZhuantiGoods>();
		JSONArray arr = obj.getJSONArray("list");
		for (int i = 0; i < arr.size(); i++) {
			JSONObject goods = arr.getJSONObject(i);
			ZhuantiGoods p = new ZhuantiGoods();
			p.setId(goods.getLongValue("id"));
			p.setName(goods.getString("name"));
			p.setPic(goods.getString("pic"));
			p.setPrice(goods.getString("price"));
			list.add(p);
		}
		m.setList(list);
		return m;
	}
}
