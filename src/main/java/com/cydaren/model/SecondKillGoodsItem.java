/*
 * A plain bean that carries one flash-sale goods row as the server sent it. It holds no logic, so
 * any countdown or sale state must be worked out by its users from the times below.
 */
package com.cydaren.model;

/**
 * One goods of a second-kill session, with the session's times in milliseconds. timestamp is the
 * server's now; timstapDiffer is how far the device clock runs ahead of it.
 */
public class SecondKillGoodsItem {
	private long id;
	private long comId;
	private String comName;
	private String picUrl;
	/**
	 * The sale price sits beside the market price, and both are floats, so displayed sums carry a
	 * decimal.
	 */
	private float sKPrice;
	private float marketPrice;
	private long saledCount;
	private long initSaleCount;
	private int changciId;
	/**
	 * beginTime and endTime are on the server's clock, the same clock as timestamp.
	 */
	private long beginTime;
	private long endTime;
	private long timestamp;
	/**
	 * Server time is device time minus this value. For example, with a device clock of 10,000 and
	 * a difference of 2,000, the server time is 8,000, so a beginTime of 9,000 is still 1,000 ms
	 * away.
	 */
	private long timstapDiffer;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getComId() {
		return comId;
	}
	public void setComId(long comId) {
		this.comId = comId;
	}
	public String getComName() {
		return comName;
	}
	public void setComName(String comName) {
		this.comName = comName;
	}
	public String getPicUrl() {
		return picUrl;
	}
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
	public float getsKPrice() {
		return sKPrice;
	}
	public void setsKPrice(float sKPrice) {
		this.sKPrice = sKPrice;
	}
	public float getMarketPrice() {
		return marketPrice;
	}
	public void setMarketPrice(float marketPrice) {
		this.marketPrice = marketPrice;
	}
	public long getSaledCount() {
		return saledCount;
	}
	public void setSaledCount(long saledCount) {
		this.saledCount = saledCount;
	}
	public long getInitSaleCount() {
		return initSaleCount;
	}
	public void setInitSaleCount(long initSaleCount) {
		this.initSaleCount = initSaleCount;
	}
	public int getChangciId() {
		return changciId;
	}
	public void setChangciId(int changciId) {
		this.changciId = changciId;
	}
	public long getBeginTime() {
		return beginTime;
	}
	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public long getTimstapDiffer() {
		return timstapDiffer;
	}
	public void setTimstapDiffer(long timstapDiffer) {
		this.timstapDiffer = timstapDiffer;
	}
}
