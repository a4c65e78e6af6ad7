/*
 * Base activity for the mall screens that load data behind a spinner. onCreate sets up shared
 * state (application object, stored user, settings, content provider) and then calls the
 * subclass's onLoadCreate. The subclass must set the content view there, before the shopcart badge
 * and navigation bar are looked up. If bLoadingInit is still true, the cancelable progress dialog
 * opens, and preparing that dialog calls startProgressTaskThread, so the subclass's loading work
 * starts from there. Subclasses close the spinner with hideProgressDialog; onResume refreshes the
 * badge and onDestroy dismisses any open dialog and closes the provider.
 */
package com.cydaren.mall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import com.cydaren.mall.util.CLog;
import com.cydaren.provider.XjContentProvider;

public abstract class LoadingActivity extends Activity {

	protected XjContentProvider mProvider;
	/**
	 * Subclasses set this to false in onLoadCreate to skip the initial spinner, and with it the
	 * startProgressTaskThread call that showing the spinner triggers.
	 */
	protected boolean bLoadingInit = true;
	/**
	 * Track whether each managed dialog is currently open, so hideProgressDialog only dismisses
	 * dialogs that were shown; dismissDialog on a never-shown id throws.
	 */
	protected boolean bDialogHidden = true;
	protected boolean bUnCancelDialogHidden = true;
	protected int mShopcartItemCount;
	/**
	 * Reset to NAV_SEL_NOTHING before onLoadCreate so a subclass can pick its navigation entry
	 * there; bindNav reads it afterwards.
	 */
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
		// Must run before the findViewById below, because the subclass sets the layout here;
		// without it the badge lookup finds nothing.
		onLoadCreate(savedInstanceState);
		tvShopcartNum = (TextView) findViewById(R.id.shopcart_num_text);
		ActivityHelper.bindNav(this, mProvider, navSelected);
		if (bLoadingInit) {
			showProgressDialog();
		}
	}

	abstract protected void onLoadCreate(Bundle savedInstanceState);

	abstract protected void startProgressTaskThread();

	/**
	 * Reads the count from the provider; a count of 0 hides the badge and any other count shows
	 * it, for example 3 shows "3". Nothing is drawn when the layout has no badge view.
	 */
	protected void refreshShopcartNum() {
		mShopcartItemCount = mProvider.getShopcartGoodsCount();
		CLog.v("XJ", "shopcart item count:" + mShopcartItemCount);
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
		// The stored login may have changed while another screen was in front, so it is reloaded
		// when returning.
		app.loadUser();
	}

	static final int PROGRESS_DIALOG = 0;
	static final int UNCANCEL_PROGRESS_DIALOG = 1;

	/**
	 * Both dialog ids assign this field, so it refers to whichever dialog onCreateDialog built
	 * most recently.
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
			// CLEAR_TOP finishes the activities above an existing home screen instead of stacking
			// a new one.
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
							ActivityHelper.exitApp(LoadingActivity.this);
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
		// Runs on every return to the screen, so cart changes made elsewhere show up in the badge.
		refreshShopcartNum();
	}
	
	@Override
	protected void onDestroy() {
		// Dialogs are dismissed while the activity is still alive, and the provider is closed
		// last, after super.onDestroy.
		hideProgressDialog();
		super.onDestroy();
		if (mProvider != null)
			mProvider.close();
	}

}
