/*
 * Confirmation screen after an order is placed. It shows the order code and the amount due from
 * the intent extras, and offers a button that moves on to the order list.
 */
package com.cydaren.mall;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class OrderSuccessActivity extends LoadingActivity {
	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.order_success_activity);
		bLoadingInit = false;

		((TextView) findViewById(R.id.textTitle)).setText(R.string.odr_suc_title);
	
		Intent data = getIntent();
		// If the "needPay" extra is absent, 999.0 is what gets formatted into the note.
		float needPay = data.getFloatExtra("needPay", 999.0f);
		String orderCode = data.getStringExtra("orderCode");

		String note = String.format(getString(R.string.odr_suc_note), orderCode);
		TextView txt = (TextView) findViewById(R.id.txt_note);
		txt.setText(note);
	
		note = String.format(getString(R.string.odr_suc_note1), needPay);
		TextView txtPay = (TextView) findViewById(R.id.txt_note_pay);
		txtPay.setText(note);

		View btnGoReview  = findViewById(R.id.btn_go_review);
		btnGoReview.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick (View v){
				// Opens the order list and finishes, so Back does not return to this confirmation.
				Intent intent = new Intent(OrderSuccessActivity.this, MyOrderActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * No loading work is needed, because everything shown comes from the intent.
	 */
	@Override
	protected void startProgressTaskThread() {}
}
