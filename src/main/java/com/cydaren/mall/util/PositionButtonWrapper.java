/*
 * Ties a fixed row position to an IPositionClick so a button in that row reports its position when
 * clicked.
 */
package com.cydaren.mall.util;

import android.view.View;
import android.widget.Button;

/**
 * 用来存储位置的地方(数据适配器一般每一行代表一个位置)
 * 
 */
public class PositionButtonWrapper {
	private IPositionClick posClickDelegate;
	private int position;

	public PositionButtonWrapper(int position, IPositionClick posClickDelegate) {
		this.position = position;
		this.posClickDelegate = posClickDelegate;
	}

	private final class MyButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			posClickDelegate.onPositionClick(position);
		}
	}

	public void bindEvent(Button btn) {
		// Each call installs a new listener that replaces the button's previous one, so a reused
		// button reports the latest row's position.
		btn.setOnClickListener(new MyButtonListener());
	}
}
