/*
 * Wraps a caller's cart list without copying it.
 */
package com.cydaren.model;

import java.util.ArrayList;

public class ShopcartGoodsList {
	private ArrayList<ShopcartGoods> list;
	
	public ShopcartGoodsList( ArrayList<ShopcartGoods> l ) {
		list = l;
	}
	
	/**
	 * Sums xjPrice times count. Lines of 9.5 × 2 and 3.0 × 1 give 22.0, and an empty list gives 0.
	 */
	public float totalMoney() {
		float v = 0.0f;
		for (int i = 0; i < list.size(); i++) {
			ShopcartGoods g = list.get(i);
			v += g.getXjPrice() * g.getCount();
		}
		return v;
	}
	
	public ShopcartGoods get(int i) {
		return list.get(i);
	}
	
	public int size() {
		return list.size();
	}
}
