/*
 * Callback that receives the list position of a clicked row.
 */
package com.cydaren.mall.util;

public interface IPositionClick {
	public void onPositionClick(int position);
}
