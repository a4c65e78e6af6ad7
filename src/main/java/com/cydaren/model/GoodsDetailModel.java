/*
 * Builds a goods detail model from a JSON response string and carries the error code and message
 * in the inherited fields. parseJSON returns null when the text cannot be parsed. When the server
 * reports an error, the model holds only the error fields. Otherwise parseJSON fills the scalar
 * fields first, then the picture, SKU and property lists from nested arrays.
 */
package com.cydaren.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GoodsDetailModel extends XjModel implements Serializable {
	private static final long serialVersionUID = -7840927584363077476L;
	private long id;
	private String name;
	private float marketPrice;
	private float xjPrice;
	private long brandId;
	private String brand;
	private String catName;
	private String spic;
	private List<GoodsPicture> pictures;
	private List<GoodsSku> skus;
	private List<GoodsProp> props;
	private long deliveryPrice;
	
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
	
	public String getBrand() {
		return brand;
	}
	public void setBrand(String brand) {
		this.brand = brand;
	}
	
	/**
	 * Returns null on a fastjson parse error. Otherwise it reads the error fields before anything
	 * else.
	 */
	public static GoodsDetailModel parseJSON(String jsonString) {
		JSONObject obj = null;
		try {
			obj = JSON.parseObject(jsonString);
		} catch (JSONException e) {
			return null;
		}
		
		GoodsDetailModel m = new GoodsDetailModel();
		m.setErrorCode(obj.getLongValue("errorCode"));
		m.setErrorMessage(obj.getString("errorMessage"));
		
		// A nonzero errorCode stops here and leaves id, prices and lists at their defaults (0 and
		// null), so callers should check the code before reading them.
		if (m.getErrorCode() != 0)
			return m;
		
		// fastjson's getLongValue and getFloatValue give 0 for a missing key, and getString gives
		// null, so a missing scalar field does not throw.
		m.setId(obj.getLongValue("id"));
		m.setName(obj.getString("name"));
		m.setMarketPrice(obj.getFloatValue("marketPrice"));
		m.setXjPrice(obj.getFloatValue("xjPrice"));
		m.setBrandId(obj.getLongValue("brandId"));
		m.setBrand(obj.getString("brand"));
		m.setCatName(obj.getString("catName"));
		m.setSpic(obj.getString("spic"));
		m.setDeliveryPrice(obj.getLongValue("deliveryPrice"));
		
		// A successful response is expected to contain the pictures, sku and props arrays. Each
		// one becomes a new list in the server's order.
		JSONArray arr = obj.getJSONArray("pictures");
		ArrayList<GoodsPicture> list = new ArrayList<GoodsPicture>();
		for (int i = 0; i < arr.size(); i++) {
			JSONObject o = arr.getJSONObject(i);
			GoodsPicture p = new GoodsPicture();
			p.setPicUrl(o.getString("picUrl"));
			// The JSON key is mPicUrl with a capital P, unlike the Java field name.
			p.setMpicUrl(o.getString("mPicUrl"));
			p.setSpicUrl(o.getString("spicUrl"));
			list.add(p);
		}
		m.setPictures(list);
		
		ArrayList<GoodsSku> sl = new ArrayList<GoodsSku>();
		// The SKU array is read from the singular key "sku" and stored as skus.
		arr = obj.getJSONArray("sku");
		for (int i = 0; i < arr.size(); i++) {
			JSONObject o = arr.getJSONObject(i);
			GoodsSku sk = new GoodsSku();
			sk.setId(o.getLongValue("id"));
			sk.setSize(o.getString("size"));
			sk.setCount(o.getLongValue("count"));
			sl.add(sk);
		}
		m.setSkus(sl);
		
		ArrayList<GoodsProp> pl = new ArrayList<GoodsProp>();
		arr = obj.getJSONArray("props");
		for (int i = 0; i < arr.size(); i++) {
			JSONObject o = arr.getJSONObject(i);
			GoodsProp p = new GoodsProp();
			p.setName(o.getString("name"));
			p.setVal(o.getString("val"));
			pl.add(p);
		}
		m.setProps(pl);
		
		return m;
	}
	public void setCatName(String catName) {
		this.catName = catName;
	}
	public String getCatName() {
		return catName;
	}
	public void setSpic(String spic) {
		this.spic = spic;
	}
	public String getSpic() {
		return spic;
	}
	public void setPictures(List<GoodsPicture> pictures) {
		this.pictures = pictures;
	}
	public List<GoodsPicture> getPictures() {
		return pictures;
	}
	public void setSkus(List<GoodsSku> skus) {
		this.skus = skus;
	}
	public List<GoodsSku> getSkus() {
		return skus;
	}
	public void setProps(List<GoodsProp> props) {
		this.props = props;
	}
	public List<GoodsProp> getProps() {
		return props;
	}
	public void setDeliveryPrice(long deliveryPrice) {
		this.deliveryPrice = deliveryPrice;
	}
	public long getDeliveryPrice() {
		return deliveryPrice;
	}
	public void setBrandId(long brandId) {
		this.brandId = brandId;
	}
	public long getBrandId() {
		return brandId;
	}
}
