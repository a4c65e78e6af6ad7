/*
 * Renders a list of orders. Each row shows one Order's status, code, amount and time, with a
 * vertical stack of that order's line items below them. The line items are not a nested list:
 * renderListView builds one map per item, runs the maps through a SimpleAdapter that uses a
 * ShopcartAsyncBitmapViewBinder, and copies every view it produces into the row's LinearLayout.
 * Pictures travel as AsyncBitmapWrapper objects that share this adapter's single ImageDownloader.
 * The OrderList is fixed at construction, and getCount reads its orders list directly.
 */
package com.cydaren.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cydaren.mall.R;
import com.cydaren.mall.util.AsyncBitmapWrapper;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.ImageDownloader;
import com.cydaren.mall.util.ShopcartAsyncBitmapViewBinder;
import com.cydaren.model.Order;
import com.cydaren.model.OrderItem;
import com.cydaren.model.OrderList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyOrderAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private OrderList mOrderList;
	/**
	 * One downloader shared by every line-item picture across all rows.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();

	private Context mContext;

	private static final String TAG = "CYDAREN_MyOrderAdapter";
	private Resources mRes;

	public MyOrderAdapter(Context ctx, OrderList orderList) {
		mContext = ctx;
		mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mOrderList = orderList;
		mRes = mContext.getResources();
	}

	@Override
	public int getCount() {
		return mOrderList.orders.size();
	}

	@Override
	public Object getItem(int index) {
		// No Order is returned here; look orders up by position in the OrderList instead.
		return null;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertview, ViewGroup group) {

		// convertview is ignored, so each call inflates a new row and rebuilds all of its
		// line-item views.
		View order_layout = mInflater
				.inflate(R.layout.my_order_activity_item, null);

		TextView orderStat = (TextView) order_layout
				.findViewById(R.id.orderStatTextView);
		TextView orderCode = (TextView) order_layout
				.findViewById(R.id.orderCodeText);
		TextView orderMoney = (TextView) order_layout
				.findViewById(R.id.orderMoneyTextView);
		TextView orderDT = (TextView) order_layout
				.findViewById(R.id.orderDtTextView);
		LinearLayout orderItemContainer = (LinearLayout) order_layout
				.findViewById(R.id.orderItemLayout);

		Order order = mOrderList.orders.get(index);
		orderStat.setText(order.statText);
		orderCode.setText(order.orderCode);
		orderMoney.setText(order.truePr);
		orderDT.setText(order.orderDT);
		renderListView(orderItemContainer, order);
		return order_layout;
	}

	/**
	 * Uses a throwaway SimpleAdapter only to produce line-item views, which are added straight
	 * into the container so they lay out inside the row.
	 */
	private void renderListView(LinearLayout orderItemContainer, Order order) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < order.items.size(); ++i) {
			OrderItem item = order.items.get(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", item.comName);
			// Each format resource gets the raw item field as its single argument.
			map.put("price", mRes.getString(R.string.fmt_yuan, item.onePr));
			map.put("size", mRes.getString(R.string.shopcart_txt_item_size,
					item.trueSize));
			map.put("count", mRes.getString(R.string.fmt_jian, item.comCount));
			// The wrapper carries the picture URL and the shared downloader; the view binder set
			// below handles this value for the image slot.
			map.put("pic", new AsyncBitmapWrapper(item.pic, imageDownloader));
			list.add(map);
		}

		// Keys and view ids pair up by position, so the fifth key, "pic", binds to goodsImageView.
		SimpleAdapter adapter = new SimpleAdapter(mContext, list,
				R.layout.order_confirm_goods_item, new String[] { "name",
						"price", "size", "count", "pic" }, new int[] {
						R.id.nameTextView, R.id.priceTextView,
						R.id.sizeTextView, R.id.numTextView,
						R.id.goodsImageView });

		adapter.setViewBinder(new ShopcartAsyncBitmapViewBinder());

		// Clearing first makes the stack hold exactly this order's items, one view per item.
		orderItemContainer.removeAllViews();
		for (int i = 0; i < adapter.getCount(); ++i) {
			// Passing null as convertView makes SimpleAdapter inflate a new view for each item;
			// with a null parent, no parent layout params are applied.
			View v = adapter.getView(i, null, null);
			orderItemContainer.addView(v);
		}
		CLog.v(TAG, "render fine");
	}
}
