/*
 * A Serializable name and value pair, so property rows can go into an Intent extra together with
 * their goods.
 */
package com.cydaren.model;

import java.io.Serializable;

/**
 * One property row of a goods, such as material or colour.
 */
public class GoodsProp implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String val;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getVal() {
		return val;
	}
	public void setVal(String val) {
		this.val = val;
	}
}
