/*
 * Holds a list of orders, created empty rather than null.
 */
package com.cydaren.model;

import java.util.ArrayList;

public class OrderList {
	public ArrayList<Order> orders;
	public OrderList() {
		orders = new ArrayList<Order>();
	}
}
