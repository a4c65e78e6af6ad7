/*
 * List-screen counterpart of the loading base activity, built on ListActivity with the same
 * sequence. onCreate sets up the application object, stored user, settings and content provider,
 * then calls onLoadCreate, where the subclass sets its layout, before the cart badge and
 * navigation are bound. While bLoadingInit stays true the cancelable spinner opens, and preparing
 * it calls startProgressTaskThread to begin loading. hideProgressDialog closes whichever spinner
 * is marked open, onResume refreshes the badge and onDestroy releases the dialogs and the
 * provider.
 */
package com.cydaren.mall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.provider.XjContentProvider;

public abstract class LoadingListActivity extends ListActivity {

	protected XjContentProvider mProvider;
	/**
	 * A subclass clears this inside onLoadCreate when the screen should open without the spinner
	 * and its load task.
	 */
	protected boolean bLoadingInit = true;
	/**
	 * Open/closed flags for the two managed dialogs; they let hideProgressDialog be called when
	 * nothing is showing, since dismissDialog throws for an id that was never shown.
	 */
	protected boolean bDialogHidden = true;
	protected boolean bDialogCancelable = true;
	protected boolean bUnCancelDialogHidden = true;
	protected int mShopcartItemCount;

	protected int navSelected;
	protected MyApp app;
	protected TextView tvShopcartNum;
	protected SharedPreferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this); 
		navSelected = ActivityHelper.NAV_SEL_NOTHING;
		app = (MyApp) getApplicationContext();
		app.loadUser();
		settings = app.getSettings();
		mProvider = new XjContentProvider(this);
		onLoadCreate(savedInstanceState);
		// Looked up after onLoadCreate because the layout exists only once the subclass has set
		// it; a layout without this view leaves the field null.
		tvShopcartNum = (TextView) findViewById(R.id.shopcart_num_text);
		ActivityHelper.bindNav(this, mProvider, navSelected);
		if (bLoadingInit) {
			showProgressDialog();
		}
	}

	/**
	 * Declared without an access modifier, so implementing subclasses must live in this package.
	 */
	abstract void onLoadCreate(Bundle savedInstanceState);

	abstract void startProgressTaskThread();

	/**
	 * Zero hides the badge; any other count, for example 5, makes it visible with the text "5".
	 */
	protected void refreshShopcartNum() {
		mShopcartItemCount = mProvider.getShopcartGoodsCount();
		if (tvShopcartNum != null) {
			if (mShopcartItemCount == 0) {
				tvShopcartNum.setVisibility(View.GONE);
			} else {
				tvShopcartNum.setVisibility(View.VISIBLE);
			}
			tvShopcartNum.setText(Integer.toString(mShopcartItemCount));
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads login state in case another screen signed in or out in the meantime.
		app.loadUser();
	}

	static final int PROGRESS_DIALOG = 0;
	static final int UNCANCEL_PROGRESS_DIALOG = 1;

	/**
	 * Shared by both dialog ids; it holds the last dialog that onCreateDialog built.
	 */
	protected ProgressDialog progressDialog;

	protected void showProgressDialog() {
		showDialog(PROGRESS_DIALOG);
		bDialogHidden = false;
	}

	protected void showCannotCancelProgressDialog() {
		showDialog(UNCANCEL_PROGRESS_DIALOG);
		bUnCancelDialogHidden = false;
	}

	@Override
	protected Dialog onCreateDialog(int dlgId) {
		switch (dlgId) {
		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.loading_msg));
			progressDialog.setCancelable(true);
			return progressDialog;
		case UNCANCEL_PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.loading_msg));
			progressDialog.setCancelable(false);
			return progressDialog;
		default:
			return null;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case PROGRESS_DIALOG:
			startProgressTaskThread();
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	protected void hideProgressDialog() {
		if (!bDialogHidden) {
			dismissDialog(PROGRESS_DIALOG);
			bDialogHidden = true;
		}
		if (!bUnCancelDialogHidden) {
			dismissDialog(UNCANCEL_PROGRESS_DIALOG);
			bUnCancelDialogHidden = true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.glob, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.m_home:
			intent = new Intent(this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		case R.id.m_about:
			intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			return true;
		case R.id.m_suggest:
			MobclickAgent.openFeedbackActivity(this);
			return true;			
		case R.id.m_search:
			intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
			return true;
		case R.id.m_exit:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.alert_exit_message);
			builder.setTitle(R.string.alert_exit_title);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Confirming exit closes the dialog before handing off to the helper
							// that leaves the app.
							ActivityHelper.exitApp(LoadingListActivity.this);
						}
					});
			builder.setNegativeButton(R.string.quxiao,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Keeps the badge current whenever the screen comes back to the front.
		refreshShopcartNum();
	}
	
	@Override
	protected void onDestroy() {
		// Open dialogs are dismissed while the activity is still alive; the provider is closed
		// after super.onDestroy.
		hideProgressDialog();
		super.onDestroy();
		if (mProvider != null)
			mProvider.close();
	}

}
