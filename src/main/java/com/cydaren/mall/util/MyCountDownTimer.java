/*
 * Flash-sale countdown for a list row or the detail screen. A timer made with isStarted false
 * counts down to the start of the sale without showing text; when it finishes it recomputes the
 * item's timestamp, starts a second timer counting to the end and switches the button to its
 * active state. A timer made with isStarted true shows hours, minutes and seconds left on each
 * tick and greys out the button when time runs out. cancelAll stops both the timer and any end
 * timer it started.
 */
package com.cydaren.mall.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydaren.mall.R;
import com.cydaren.model.SecondKillGoodsItem;

public class MyCountDownTimer extends CountDownTimer {

	private boolean isStarted;
	private TextView textDownTime;
	private TextView killState;
	private ImageView imgTime;
	private Context context;
	/**
	 * True only for the detail constructor, where the button is disabled at the end and there is
	 * no imgTime.
	 */
	private boolean isDetail = false;
	private SecondKillGoodsItem item;
	/**
	 * The end countdown that onFinish starts once a session that was still to begin starts.
	 */
	private MyCountDownTimer endTimer;

	public MyCountDownTimer(Context context, long millisInFuture,
			long coutDownInterval, View itemsView, boolean isStarted,
			SecondKillGoodsItem item) {
		this(millisInFuture, coutDownInterval);
		this.isStarted = isStarted;
		this.context = context;
		this.item = item;
		textDownTime = (TextView) itemsView.findViewById(R.id.textDownTime);
		killState = (TextView) itemsView.findViewById(R.id.textKillState);
		imgTime = (ImageView) itemsView.findViewById(R.id.imgTime);
	}

	public MyCountDownTimer(Context context, long millisInFuture,
			long coutDownInterval, boolean isStarted, TextView textDownTime,
			TextView killState, SecondKillGoodsItem item) {
		this(millisInFuture, coutDownInterval);
		this.isStarted = isStarted;
		this.context = context;
		this.textDownTime = textDownTime;
		this.killState = killState;
		this.item = item;
		imgTime = null;
		isDetail = true;
	}

	/**
	 * Sets no views, context or item, so onTick and onFinish on such an instance have nothing to
	 * update.
	 */
	public MyCountDownTimer(long millisInFuture, long coutDownInterval) {
		super(millisInFuture, coutDownInterval);
	}

	/**
	 * Cancels this countdown and the end countdown it started, if any.
	 */
	public void cancelAll() {
		// endTimer exists only after a not-yet-started countdown has finished, so callers need
		// cancelAll to stop it.
		cancel();
		if (endTimer != null)
			endTimer.cancel();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		final long oneMinute = 60L;
		final long oneHour = oneMinute * 60L;

		// Example: 3725000 ms gives 3725 s, so hour 1, minute (125 / 60) = 2 and seconds 3725 -
		// 3600 - 120 = 5.
		long seconds = millisUntilFinished / 1000;
		long hour = seconds / oneHour;
		long minute = (seconds % oneHour) / oneMinute;
		seconds = seconds - hour * oneHour - minute * oneMinute;
		// Before the sale starts nothing is shown on ticks.
		if (isStarted) {
			textDownTime.setText(context.getString(
					R.string.second_kill_Remaining_Time, String.valueOf(hour),
					String.valueOf(minute), String.valueOf(seconds)));
		}
	}

	@Override
	public void onFinish() {
		// 倒计时结束的时候
		if (isStarted) {
			textDownTime.setVisibility(View.GONE);
			killState.setText(R.string.secondkilllist_endSecondKill);
			killState.setBackgroundResource(R.drawable.btn_gray);
			if (isDetail)
				killState.setEnabled(false);
			if (imgTime != null) {
				imgTime.setImageResource(R.drawable.timeshop_icon_1);
			}
		} else {
			// Resets the item's timestamp to the current time minus getTimstapDiffer, so the end
			// countdown below uses the same time base as getEndTime.
			long currentTime = System.currentTimeMillis();
			item.setTimestamp(currentTime - item.getTimstapDiffer());

			// The follow-up timer keeps this one's imgTime and isDetail, so its own finish updates
			// the row's icon and disables killState only on the detail screen.
			endTimer = new MyCountDownTimer(context, item.getEndTime()
					- item.getTimestamp(), 1000, true, textDownTime, killState,
					item);
			endTimer.imgTime = imgTime;
			endTimer.isDetail = isDetail;
			endTimer.start();
			killState.setText(R.string.secondkilllist_beginSecondKill);
			if (imgTime != null) {
				imgTime.setImageResource(R.drawable.timeshop_icon_2);
			}
			killState.setBackgroundResource(R.drawable.btn_red);
			killState.setEnabled(true);

		}

	}

}
