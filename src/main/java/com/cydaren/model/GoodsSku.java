/*
 * A Serializable record of one size's id, label and stock count, with plain getters and setters.
 */
package com.cydaren.model;

import java.io.Serializable;

/**
 * One size of a goods with its stock.
 */
public class GoodsSku implements Serializable {
	private static final long serialVersionUID = 1L;
	private long id;
	private String size;
	private long count;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public long getCount() {
		return count;
	}
	public void setCount(long count) {
		this.count = count;
	}
}
