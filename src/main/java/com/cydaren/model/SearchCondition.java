/*
 * Collects optional goods-search filters and turns them into request form parameters. Unset values
 * (null strings, zero ints, false flags) are left out. Only the filters a caller sets are sent,
 * followed by the channel.
 */
package com.cydaren.model;

import android.util.Log;

import com.cydaren.mall.util.CLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchCondition implements Serializable {
	private static final long serialVersionUID = -275911440274789640L;
	public String catCode;
	public String project;
	public int brand = 0;
	public int gender = 0;
	public String goodsName;
	public String occasions;
	public String size;
	public String color;
	public String cydarenPrice;
	public boolean isNew = false;
	public boolean isProm = false;
	public String orderBy;
	public boolean breakCode = false;
	public int pageNum = 0;
	public int pageSize = 0;
	
	/**
	 * GENDER_ALL is 0, which genPair treats as unset, so no gender parameter is sent for it.
	 */
	public static final int GENDER_ALL = 0;
	public static final int GENDER_FEMALE = 1;
	public static final int GENDER_MALE = 2;
	public static final int GENDER_GENERIC = 3;
	
	public static final String ORDER_BY_ADDTIME = "addtime";
	public static final String ORDER_BY_CLICK = "click";
	public static final String ORDER_BY_PRICE_DOWN = "prdown";
	public static final String ORDER_BY_PRICE_UP = "prup";
	
	/**
	 * Parameters come out in a fixed order, whatever order the fields were set in. For example,
	 * goodsName "shoe", gender GENDER_MALE and channel "web" give comname=shoe, gender=2,
	 * channel=web.
	 */
	public List<NameValuePair> genPair(String channel) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (goodsName != null)
			params.add(new BasicNameValuePair("comname", goodsName));
		if (gender != 0) {
			params.add(new BasicNameValuePair("gender", Integer.toString(gender)));
			CLog.v("CYDAREN", "search gender:" + Integer.toString(gender));
		}
			
		if (color != null)
			params.add(new BasicNameValuePair("color", color));
		if (brand != 0) 
			params.add(new BasicNameValuePair("brand", Integer.toString(brand)));
		if (size != null) 
			params.add(new BasicNameValuePair("size", size));
		if (occasions != null) 
			params.add(new BasicNameValuePair("occasions", occasions));
		// Each boolean flag is sent as "1" when true and left out when false.
		if (isNew)
			params.add(new BasicNameValuePair("isnew", Integer.toString(1)));
		if (isProm)
			params.add(new BasicNameValuePair("isprom", Integer.toString(1)));
		if (project != null)
			params.add(new BasicNameValuePair("project", project));
		// Only catCode also skips the empty string. An empty goodsName, color or size is still
		// sent.
		if (catCode != null && !"".equals(catCode))
			params.add(new BasicNameValuePair("catcode", catCode));
		if (breakCode)
			params.add(new BasicNameValuePair("breakcode", Integer.toString(1)));
		if (cydarenPrice != null)
			params.add(new BasicNameValuePair("price", cydarenPrice));
		if (orderBy != null)
			params.add(new BasicNameValuePair("orderby", orderBy));
		// A pageNum or pageSize of 0 is treated as unset and left out.
		if (pageNum != 0) {
			params.add(new BasicNameValuePair("pagenum", Integer.toString(pageNum)));
			Log.v("CYDAREN", "search condition pagenum"+Integer.toString(pageNum));
		}
		if (pageSize != 0)
			params.add(new BasicNameValuePair("pagesize", Integer.toString(pageSize)));
			

		// channel is added last and with no condition.
		params.add(new BasicNameValuePair("channel", channel));
		
		return params;
	}
}
