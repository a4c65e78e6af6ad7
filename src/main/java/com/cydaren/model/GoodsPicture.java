/*
 * Serializable holder for three image URLs of one goods picture, filled by
 * GoodsDetailModel.parseJSON from the keys picUrl, spicUrl and mPicUrl.
 */
package com.cydaren.model;

import java.io.Serializable;

public class GoodsPicture implements Serializable {
	private static final long serialVersionUID = 8717587022374604294L;
	private String picUrl;
	private String spicUrl;
	private String mpicUrl;
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
	public String getPicUrl() {
		return picUrl;
	}
	public void setSpicUrl(String spicUrl) {
		this.spicUrl = spicUrl;
	}
	public String getSpicUrl() {
		return spicUrl;
	}
	public void setMpicUrl(String mpicUrl) {
		this.mpicUrl = mpicUrl;
	}
	public String getMpicUrl() {
		return mpicUrl;
	}

}
