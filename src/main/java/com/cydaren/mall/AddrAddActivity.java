/*
 * Form for entering a delivery address, either a new one or, when the starting intent carries an
 * "addr" extra, an edit of an existing one. Province, city and district are picked in turn from
 * single-choice dialogs whose lists come from mProvider. Picking one level loads the next level's
 * list and clears every level below it. Save checks the fields in order, then posts the form on an
 * HttpRequestThread to the ADD_ADDR or UPDATE_ADDR URL from settings. The handler finishes with
 * ON_RESULT_ADD_SUCC when the server's errorCode is 0.
 */
package com.cydaren.mall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.mall.util.ValidateHelper;
import com.cydaren.model.ShouhuoAddr;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class AddrAddActivity extends LoadingActivity {
	final private static String TAG = "CYDAREN_AddrAddActivity";
	/**
	 * Index last chosen in each level's dialog, passed as the checked item when that dialog opens
	 * again; -1 means nothing is checked. Choosing a higher level resets the lower ones to -1.
	 */
	private int mLastSelSheng = -1;
	private int mLastSelShi = -1;
	private int mLastSelQu = -1;
	
	private EditText mNameEdit;
	private EditText mMobileEdit;
	private EditText mDetailEdit;
	private EditText mEmailEdit;
	private TextView mShengSpinner;
	private TextView mShiSpinner;
	private TextView mQuSpinner;
	/**
	 * Id of the address being edited; it stays -1 for a new address, and that decides between
	 * updateAddr and requestAddr on save.
	 */
	private long addrId = -1;
	
	/**
	 * Names picked for each level, or loaded by initData; null means not chosen yet, which
	 * validateInput reports.
	 */
	private String mSelectSheng;
	private String mSelectShi;
	private String mSelectQu;
	
	/**
	 * Parallel arrays from the provider: the name at index i has the id at index i, and that id is
	 * used to fetch the next level's list.
	 */
	private Long[] mShengId;
	private String[] mShengList;
	
	private Long[] mShiId;
	private String[] mShiList;
	
	/**
	 * Only district names are kept, because no lower level needs district ids.
	 */
	private String[] mQuList;
	
	public static final int ON_RESULT_CANCEL = 0;
	public static final int ON_RESULT_ADD_SUCC = 1;
	
	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.addr_add_activity);
		bLoadingInit = false;
		
		mNameEdit = (EditText)findViewById(R.id.edit_name);
		mMobileEdit =  (EditText)findViewById(R.id.edit_mobile);
		mDetailEdit =  (EditText)findViewById(R.id.edit_detail);
		mEmailEdit =  (EditText)findViewById(R.id.edit_email);
		mShengSpinner = (TextView)findViewById(R.id.spinner_sheng);
		mShiSpinner = (TextView)findViewById(R.id.spinner_shi);
		mQuSpinner = (TextView)findViewById(R.id.spinner_qu);
		
		final TextView title = (TextView)findViewById(R.id.textTitle);
		title.setText(R.string.addr_add_title);
		
		final Button btnReturn = (Button) this.findViewById(R.id.title_back_btn);
		btnReturn.setVisibility(View.VISIBLE);
		btnReturn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddrAddActivity.this.setResult(ON_RESULT_CANCEL);
				AddrAddActivity.this.finish();
			}
		});
		
		final View saveBtn = findViewById(R.id.btn_save);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEmailEdit.clearFocus();
				v.clearFocus();
				if(validateInput())
				{
					ShouhuoAddr addr = new ShouhuoAddr();
					addr.name = mNameEdit.getText().toString();
					addr.mobile = mMobileEdit.getText().toString();
					addr.email = mEmailEdit.getText().toString();
					addr.addrDetail = mDetailEdit.getText().toString();
					addr.sheng = mSelectSheng;
					addr.shi = mSelectShi;
					addr.qu = mSelectQu;
					if(addrId != -1){
						updateAddr(addr);
					}else{
						requestAddr(addr);
					}
				}
			}
		});
		
		// City and district stay disabled until a province, then a city, is chosen; the province
		// list is loaded only once, here.
		mShiSpinner.setEnabled(false);
		mQuSpinner.setEnabled(false);
		Pair<Long[],String[]> pair = mProvider.getSheng(); 
		mShengId = pair.first;
		mShengList = pair.second;
		mShengSpinner.setText(R.string.addr_add_spinner_default);
		mShengSpinner.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AddrAddActivity.this);
				builder.setTitle(R.string.addr_add_spinner_default).setSingleChoiceItems(
						mShengList,mLastSelSheng,shengDlgSelect);
				builder.create().show();
			}
		});
		
		mShiSpinner.setText(R.string.addr_add_spinner_default);
		mShiSpinner.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AddrAddActivity.this);
				builder.setTitle(R.string.addr_add_spinner_default).setSingleChoiceItems(
						mShiList,mLastSelShi,shiDlgSelect);
				builder.create().show();
			}
		});
		
		mQuSpinner.setText(R.string.addr_add_spinner_default);
		mQuSpinner.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AddrAddActivity.this);
				builder.setTitle(R.string.addr_add_spinner_default).setSingleChoiceItems(
						mQuList,mLastSelQu,quDlgSelect);
				builder.create().show();
			}
		});
		// Runs after all views and listeners are set up, so the values of an address being edited
		// replace the placeholder texts set above.
		initData();
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure: name, mobile, detail,
	 * province, city, district, email. Only that field gets the alert and focus, so an empty name
	 * together with a bad email reports just the name. Returns true only when every check passes.
	 */
	private boolean validateInput()
	{
		boolean successFlag = true;
		//name
		if(mNameEdit.getText().toString().trim().equals(""))
		{
			successFlag = false;
			alert(R.string.addr_add_alert_name_empty);
			mNameEdit.setFocusableInTouchMode(true);
			mNameEdit.requestFocus();
		}
		// validate mobile
		else if(!ValidateHelper.validateMoblie(mMobileEdit.getText().toString().trim()))
		{
			successFlag = false;
			alert(R.string.addr_add_alert_mobile);
			mMobileEdit.requestFocus();
			mMobileEdit.setFocusableInTouchMode(true);
		}
		//detail
		else if(mDetailEdit.getText().toString().trim().equals(""))
		{
			successFlag = false;
			alert(R.string.addr_add_alert_detail_empty);
			mDetailEdit.requestFocus();
			mDetailEdit.setFocusableInTouchMode(true);
		}
		// sheng, shi, qu
		else if(mSelectSheng == null)
		{
			successFlag = false;
			alert(R.string.addr_add_alert_sheng);
			mShengSpinner.requestFocus();
			mShengSpinner.setFocusableInTouchMode(true);
		}
		else if(mSelectShi == null)
		{
			// Reached when a province is set but no city, for example right after a new province
			// is picked, because that choice clears city and district.
			successFlag = false;
			alert(R.string.addr_add_alert_shi);
			mShiSpinner.requestFocus();
			mShiSpinner.setFocusableInTouchMode(true);
		}
		else if(mSelectQu == null)
		{
			successFlag = false;
			alert(R.string.addr_add_alert_qu);
			mQuSpinner.requestFocus();
			mQuSpinner.setFocusableInTouchMode(true);
		}
		
		// email
		else if(!ValidateHelper.validateEmail(mEmailEdit.getText().toString().trim()))
		{
			successFlag = false;
			alert(R.string.addr_add_alert_email);
			mEmailEdit.requestFocus();
			mEmailEdit.setFocusableInTouchMode(true);
		}
		return successFlag;
	}
	
    /**
     * Shows a message dialog whose only button, confirm, just closes it.
     */
    private void alert(int string_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(string_id)
               .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
	
    /**
     * Province chosen: stores its name and index, then loads that province's cities using its id
     * from mShengId. It resets city and district to the placeholder and disables district, so both
     * must be chosen again before saving.
     */
    private android.content.DialogInterface.OnClickListener shengDlgSelect =
    		new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
						mSelectSheng = mShengList[which];
						mLastSelSheng = which;
						mLastSelShi = -1;
						mLastSelQu = -1;
						CLog.v(TAG, "select :" + mSelectSheng);
						mShengSpinner.setText(mSelectSheng);
						Pair<Long[],String[]> pair = mProvider.getShi(mShengId[which]); 
						mShiId = pair.first;
						mShiList = pair.second;
						mShiSpinner.setEnabled(true);
						mShiSpinner.setText(R.string.addr_add_spinner_default);
						mSelectShi = null;
						mQuSpinner.setEnabled(false);
						mQuSpinner.setText(R.string.addr_add_spinner_default);
						mSelectQu = null;
						dialog.dismiss();
				}
			};
			
	/**
	 * City chosen: loads the districts for the city id at the same index in mShiId, enables the
	 * district picker and clears any earlier district.
	 */
	private android.content.DialogInterface.OnClickListener shiDlgSelect =
					new DialogInterface.OnClickListener() {
		
						@Override
						public void onClick(DialogInterface dialog, int which) {
								mSelectShi = mShiList[which];
								mLastSelShi = which;
								mLastSelQu = -1;
								CLog.v(TAG, "select :" + mSelectShi);
								mShiSpinner.setText(mSelectShi);
								
								Pair<Long[],String[]> pair = mProvider.getDiQu(mShiId[which]); 
								mQuList = pair.second;
								mQuSpinner.setEnabled(true);
								mQuSpinner.setText(R.string.addr_add_spinner_default);
								mSelectQu = null;
								dialog.dismiss();
						}
					};
	
	/**
	 * District chosen: this is the last level, so only the name, index and label change.
	 */
	private android.content.DialogInterface.OnClickListener quDlgSelect =
			new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
						mSelectQu = mQuList[which];
						mLastSelQu = which;
						CLog.v(TAG, "select :" + mSelectQu);
						mQuSpinner.setText(mSelectQu);
						dialog.dismiss();
				}
			};
			
	/**
	 * Posts a new address as a UTF-8 form that includes the user's id and access value; the reply
	 * goes to handler, and the progress dialog is shown after the thread starts.
	 */
	private void requestAddr(final ShouhuoAddr addr) {
		final String url = settings.getString("ADD_ADDR", "");
		final HttpPost request = new HttpPost(url);

		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("userId", app.userId));
		nameValuePairs.add(new BasicNameValuePair("encrypt", app.accessEncrypt));
		nameValuePairs.add(new BasicNameValuePair("name", addr.name));
		nameValuePairs.add(new BasicNameValuePair("mobile", addr.mobile));
		nameValuePairs.add(new BasicNameValuePair("email", addr.email));
		nameValuePairs.add(new BasicNameValuePair("addrDetail", addr.addrDetail));
		nameValuePairs.add(new BasicNameValuePair("sheng", addr.sheng));
		nameValuePairs.add(new BasicNameValuePair("shi", addr.shi));
		nameValuePairs.add(new BasicNameValuePair("qu", addr.qu));

		try {
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		} catch (final UnsupportedEncodingException e) {
			Log.e("CYDAREN", e.getMessage());
		}

		new HttpRequestThread(handler, request).start();
		showProgressDialog();         
	}
	
	/**
	 * Same form as requestAddr plus addrId, sent to the UPDATE_ADDR URL; the shared handler treats
	 * both replies the same way.
	 */
	private void updateAddr(final ShouhuoAddr addr) {
		final String update_url = settings.getString("UPDATE_ADDR", "");
		final HttpPost request = new HttpPost(update_url);

		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("userId", app.userId));
		nameValuePairs.add(new BasicNameValuePair("encrypt", app.accessEncrypt));
		nameValuePairs.add(new BasicNameValuePair("addrId", String.valueOf(addrId)));
		nameValuePairs.add(new BasicNameValuePair("name", addr.name));
		nameValuePairs.add(new BasicNameValuePair("mobile", addr.mobile));
		nameValuePairs.add(new BasicNameValuePair("email", addr.email));
		nameValuePairs.add(new BasicNameValuePair("addrDetail", addr.addrDetail));
		nameValuePairs.add(new BasicNameValuePair("sheng", addr.sheng));
		nameValuePairs.add(new BasicNameValuePair("shi", addr.shi));
		nameValuePairs.add(new BasicNameValuePair("qu", addr.qu));
		
		CLog.v("wgl", update_url);
		try {
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		} catch (final UnsupportedEncodingException e) {
			Log.e("CYDAREN", e.getMessage());
		}

		new HttpRequestThread(handler, request).start();
		showProgressDialog();         
	}
	
	/**
	 * Handles both add and update replies on the thread that created the activity. A failed
	 * ActivityHelper check only logs the code. A 200 reply with errorCode 0 returns
	 * ON_RESULT_ADD_SUCC and closes the screen, while any other code leaves the form open so the
	 * user can try again.
	 */
	final Handler handler = new Handler() {
		
		@Override
		public void handleMessage(final Message msg) {
			
			hideProgressDialog();
			
			if(!ActivityHelper.checkError(AddrAddActivity.this, msg.what, null)){
				CLog.v("wgl", String.valueOf(msg.what));
				return;
			}
			
        	switch (msg.what) {
        	        	
    	        case HttpRequestThread.WHAT_HTTP_RESPONSE_200: {
					final String jsonstr = (String) msg.obj;
					final JSONObject response = ActivityHelper.parseJSON(AddrAddActivity.this, jsonstr, null);
					if (response == null) {
						return;
					}
					if( response.getLong("errorCode") == 0L) {
						// An empty intent is passed, so the caller gets only the result code, not
						// the saved address.
						Intent intent = new Intent();    
						AddrAddActivity.this.setResult(ON_RESULT_ADD_SUCC, intent);
						AddrAddActivity.this.finish();
					}

                    break;
                }
        	}
		}

	};

	@Override
	protected void startProgressTaskThread() {
		// no background task to run
	}
	
	/**
	 * Fills the form from an "addr" extra when editing, and takes the address id, which makes save
	 * call updateAddr. The selected names are set directly, but the level lists and indices are
	 * not loaded, so the city and district pickers stay disabled until a province is chosen again.
	 */
	private void initData() {
		Serializable data = getIntent().getSerializableExtra("addr");
		if(data!=null){
			ShouhuoAddr addr = (ShouhuoAddr) data;
			mNameEdit.setText(addr.name);
			mMobileEdit.setText(addr.mobile);
			mShengSpinner.setText(addr.sheng);
			mShiSpinner.setText(addr.shi);
			mQuSpinner.setText(addr.qu);
			mDetailEdit.setText(addr.addrDetail);
			mEmailEdit.setText(addr.email);
			mSelectSheng = addr.sheng;
			mSelectShi = addr.shi;
			mSelectQu = addr.qu;
			addrId = addr.id;
		}
	}
}
