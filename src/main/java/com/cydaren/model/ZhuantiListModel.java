/*
 * Parses a JSON response into a ZhuantiListModel holding an error code, an error message and one
 * ordered list of Zhuanti entries. Entries are built from three parts of the response in a fixed
 * order: an optional miaosha entry (type 2), then the weblist entries with a picture and url (type
 * 1), then the list entries with id, name and indPic (type 0). Text that cannot be parsed yields
 * null.
 */
package com.cydaren.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class ZhuantiListModel extends XjModel {
	private ArrayList<Zhuanti> list;
	
	public ArrayList<Zhuanti> getList() {
		return list;
	}
	
	public void setList(ArrayList<Zhuanti> list) {
		this.list = list;
	}
	
	public static ZhuantiListModel parseJSON(String json) {
		JSONObject obj;
		
		try {
			obj = JSON.parseObject(json);
		} catch(JSONException e) {
			return null;
		}
		
		ZhuantiListModel model = new ZhuantiListModel();
		model.setErrorCode(obj.getLongValue("errorCode"));
		model.setErrorMessage(obj.getString("errorMessage"));
		ArrayList<Zhuanti> ztList = new ArrayList<Zhuanti>();
		
		//try to get miaosha item
		JSONObject miaosha = obj.getJSONObject("miaosha");
		// getIntValue gives 0 when "active" is absent, so only an explicit 1 adds the miaosha
		// entry at the head of the list.
		if(miaosha.getIntValue("active") == 1){
			Zhuanti zt = new Zhuanti();
			zt.setIndPic(miaosha.getString("pic"));
			zt.setType(2);
			ztList.add(zt);
		}
		
		//try to load global static page items
		JSONArray weblist = obj.getJSONArray("weblist");
		for(int i = 0; i < weblist.size(); i++) {
			JSONObject zhuanti = weblist.getJSONObject(i);
			Zhuanti zt = new Zhuanti();
			zt.setIndPic(zhuanti.getString("pic"));
			zt.setUrl(zhuanti.getString("url"));
			zt.setType(1);
			ztList.add(zt);
		}
		
		//try to load ztgg items
		JSONArray arr = obj.getJSONArray("list");		
		for(int i = 0; i < arr.size(); i++) {
			JSONObject zhuanti = arr.getJSONObject(i);
			Zhuanti zt = new Zhuanti();
			zt.setId(zhuanti.getLongValue("id"));
			zt.setName(zhuanti.getString("name"));
			zt.setIndPic(zhuanti.getString("indPic"));
			zt.setType(0);
			ztList.add(zt);
		}
		model.setList(ztList);
		
		return model;
	}	
}
