/*
 * Record of a round's timestamps, id and SecondKillGoodsItem list.
 */
package com.cydaren.model;

import java.util.ArrayList;

public class SecondKillItem {
	public long timestamp;
	public long beginTime;
	public long endTime;
	public int  id;
	public ArrayList<SecondKillGoodsItem> goodsList;
}
