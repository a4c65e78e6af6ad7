/*
 * Account hub that shows the signed-in user's name and opens a separate screen from each menu row;
 * it sends no server request of its own. onLoadCreate sends a user who is not logged in to
 * SigninActivity, fills in the title and name from app, and attaches one click listener per row.
 * Sign-out clears the session through app.signoutUser and returns to HomeActivity. The address and
 * coupon rows pass a boolean extra to the screens they open.
 */
package com.cydaren.mall;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydaren.mall.util.ActivityHelper;

public class MyXjActivity extends LoadingActivity {
	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.my_xj_activity);
		
		bLoadingInit = false;
		navSelected = ActivityHelper.NAV_SEL_MY_XJ;
		
		// Sign-in is started without finish or return, so this activity stays underneath and goes
		// on setting up with the current app.userName.
		if(!app.bLogined) {
			final Intent intent = new Intent(this, SigninActivity.class);
			startActivity(intent);
		}
		
		final TextView tvTitle = (TextView)findViewById(R.id.textTitle);
		tvTitle.setText(R.string.myxj_title);
		
		final TextView tvUserName = (TextView)findViewById(R.id.uname);
		tvUserName.setText(app.userName);
		
		final View btnSignout = findViewById(R.id.btn_signout);
		btnSignout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.signoutUser();
				
				final Intent intent = new Intent(MyXjActivity.this, HomeActivity.class);
				startActivity(intent);
				// finish drops this screen, so Back from HomeActivity does not return to the
				// account page after sign-out.
				finish();
			}
		});
		
		final View myOrder = findViewById(R.id.item_layout_my_order);
		myOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(MyXjActivity.this, MyOrderActivity.class);
				startActivity(intent);
			}
		});
		
		final View myFav = findViewById(R.id.item_layout_my_fav);
		myFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(MyXjActivity.this, MyFavActivity.class);
				startActivity(intent);
			}
		});
		
		final View myAddr = findViewById(R.id.item_layout_my_addr);
		myAddr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(MyXjActivity.this, AddrSelectActivity.class);
				// The address screen is opened with isAddrManager set to true.
				intent.putExtra("isAddrManager", true);
				startActivity(intent);
			}
		});
		
		final View myQuan = findViewById(R.id.item_layout_quan);
		myQuan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(MyXjActivity.this, QuanSelectActivity.class);
				// The coupon screen is opened with orderMode set to false.
				intent.putExtra("orderMode", false);
				startActivity(intent);
			}
		});
		
		final View myAcountBal = findViewById(R.id.item_layout_account_balance);
		myAcountBal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(MyXjActivity.this, AccountBalanceActivity.class);
				startActivity(intent);
			}
		});
		
		final View modPwd = findViewById(R.id.item_layout_mod_pwd);
		modPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(MyXjActivity.this, ModPwdActivity.class);
				startActivity(intent);
			}
		});
		
		final View callSvc = findViewById(R.id.item_layout_call_service);
		callSvc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call directly rather than opening the dialer, which
				// Android allows only when the app holds the CALL_PHONE permission.
				Intent myIntentDial = new Intent(Intent.ACTION_CALL,
				         Uri.parse("tel:"+getString(R.string.service_number)));
				startActivity(myIntentDial);
			}
		});
	}
	
	/**
	 * Nothing is loaded, because everything shown comes from app when the screen is created.
	 */
	@Override
	protected void startProgressTaskThread() {
		//do nothing
	}
}
