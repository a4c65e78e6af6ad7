/*
 * Lets the user edit the SearchCondition passed in the intent, covering gender, brand and
 * category, and returns it with RESULT_OK on confirm or RESULT_CANCELED on back. Category and
 * brand lists are fetched on HttpRequestThread instances, and the replies arrive on handler.
 * handler stores the JSON arrays and calls renderCategories or renderBrands, which put an "all"
 * entry first, build the display names and find the preselected index. Each choice is made in a
 * single-choice dialog and written straight into mCondition.
 */
package com.cydaren.mall;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.model.SearchCondition;

public class GoodsListFilterActivity extends LoadingActivity {

	/**
	 * JSON keys read from each category object; the synthetic "all" category uses an empty code.
	 */
	private final static String CATE_NAME = "catName";
	private final static String CATE_CODE = "code";
	private final static String ORDER_BY_PR_UP = "prup";
	private final static String ORDER_BY_NEW = "addtime";

	/**
	 * JSON keys read from each brand object; the synthetic "all" brand uses id 0.
	 */
	private final static String BRAND_ID = "id";
	private final static String BRAND_NAME = "brand";

	/**
	 * Tags given to each HttpRequestThread and read back from msg.arg1 in handler to tell the two
	 * replies apart.
	 */
	private final static int REQUEST_CATE_TAG = 1;
	private final static int REQUEST_BRAND_TAG = 2;

	/**
	 * Server lists after rendering, with the inserted "all" entry at index 0, so that index i
	 * matches the display arrays and dialog positions.
	 */
	private JSONArray mCategories;
	private JSONArray mBrands;

	/**
	 * Display arrays stay null until the matching reply is rendered; the layout click listeners
	 * check for null so no dialog opens before then.
	 */
	private String[] mBrandsDisplay;
	private int mBrandsFindPos = 0;
	private String[] mCategoriesDisplay;
	private int mCategoriesFindPos = 0;

	private TextView tvGender;
	private TextView tvBrand;
	private TextView tvCategory;
	/**
	 * Gender dialog order is all, male, female, generic; mGenderFindPos, the switch in
	 * onLoadCreate and the dialog switch must all use this order.
	 */
	private String[] mGenderDisplay;
	private int mGenderFindPos = 0;
	/**
	 * Read from the intent: category is hidden unless the caller passes false, and brand is shown
	 * unless the caller passes true.
	 */
	private boolean bHideBrand;
	private boolean bHideCategory;

	private SearchCondition mCondition;

	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.goods_list_filter_activity);
		setTitle(R.string.search_filter_title);
		
		Intent data = getIntent();
		// mCondition is dereferenced just below, so the caller must supply "search_cond"; every
		// dialog edits this object in place.
		mCondition = (SearchCondition) data.getSerializableExtra("search_cond");

		bHideCategory = data.getBooleanExtra("hide_category", true);
		bHideBrand = data.getBooleanExtra("hide_brand", false);
		String title = data.getStringExtra("title");
		
		TextView titleText = (TextView) findViewById(R.id.textTitle);
		titleText.setText(getString(R.string.goods_detail_filter_title, title));

		tvGender = (TextView) findViewById(R.id.tv_gender);
		tvBrand = (TextView) findViewById(R.id.tv_brand);
		tvCategory = (TextView) findViewById(R.id.tv_category);
		// Maps the stored gender to its dialog index, for example GENDER_FEMALE gives index 2. An
		// unmatched value leaves the label unset and the index at 0.
		switch (mCondition.gender) {
		case SearchCondition.GENDER_ALL:
			tvGender.setText(R.string.filter_all);
			mGenderFindPos = 0;
			break;
		case SearchCondition.GENDER_FEMALE:
			tvGender.setText(R.string.filter_female);
			mGenderFindPos = 2;
			break;
		case SearchCondition.GENDER_MALE:
			tvGender.setText(R.string.filter_male);
			mGenderFindPos = 1;
			break;
		case SearchCondition.GENDER_GENERIC:
			tvGender.setText(R.string.filter_midmale);
			mGenderFindPos = 3;
			break;
		}
		mGenderDisplay = new String[] {
			getString(R.string.filter_all),
			getString(R.string.filter_male),
			getString(R.string.filter_female),
			getString(R.string.filter_midmale)
		};

		//set title bar components
		TextView filterBtn = (TextView) findViewById(R.id.title_right_btn);
		filterBtn.setText(R.string.search_filter_confirm);
		filterBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm hands back mCondition with every choice made so far.
				Intent retData = new Intent();
				retData.putExtra("search_cond", mCondition);
				setResult(RESULT_OK, retData);
				finish();
			}
		});
		filterBtn.setVisibility(View.VISIBLE);

		Button btnReturn = (Button) findViewById(R.id.title_back_btn);
		btnReturn.setVisibility(View.VISIBLE);
		btnReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		View categoryLayout = findViewById(R.id.categoryLayout);
		categoryLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCategoriesDisplay != null) {
					Builder builder = new AlertDialog.Builder(GoodsListFilterActivity.this);
					builder.setTitle(R.string.search_filter_category)
						.setSingleChoiceItems(mCategoriesDisplay, mCategoriesFindPos,
							    new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// which indexes mCategories directly because
										// mCategoriesDisplay was built from it in the same order;
										// position 0 sets catCode to the empty "all" code.
										JSONObject selectCategory = mCategories.getJSONObject(which);
										mCategoriesFindPos = which;
										tvCategory.setText(mCategoriesDisplay[which]);
										mCondition.catCode = selectCategory.getString(CATE_CODE);
										dialog.dismiss();
									}
								}
							);
					Dialog dlg = builder.create();
					dlg.show();
				}
			}
		});
		View brandLayout = findViewById(R.id.brandLayout);
		brandLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBrandsDisplay != null) {
					Builder builder = new AlertDialog.Builder(GoodsListFilterActivity.this);
					builder.setTitle(R.string.search_filter_brand)
						.setSingleChoiceItems(mBrandsDisplay, mBrandsFindPos,
							    new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										JSONObject selectBrand = mBrands.getJSONObject(which);
										mBrandsFindPos = which;
										tvBrand.setText(mBrandsDisplay[which]);
										// Choosing position 0 sets brand to 0, the id of the
										// inserted "all" entry.
										mCondition.brand = selectBrand.getIntValue(BRAND_ID);
										dialog.dismiss();
									}
								}
							);
					Dialog dlg = builder.create();
					dlg.show();
				}
			}
		});
		View genderLayout = findViewById(R.id.genderLayout);
		genderLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Builder builder = new AlertDialog.Builder(GoodsListFilterActivity.this);
				builder.setTitle(R.string.search_filter_gender)
					.setSingleChoiceItems(mGenderDisplay, mGenderFindPos,
						    new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Maps the dialog position back to a gender constant in the
									// mGenderDisplay order.
									switch (which) {
									case 0:
										mCondition.gender = SearchCondition.GENDER_ALL;
										tvGender.setText(R.string.filter_all);
										mGenderFindPos = 0;
										break;
									case 1:
										mCondition.gender = SearchCondition.GENDER_MALE;
										tvGender.setText(R.string.filter_male);
										mGenderFindPos = 1;
										break;
									case 2:
										mCondition.gender = SearchCondition.GENDER_FEMALE;
										tvGender.setText(R.string.filter_female);										
										mGenderFindPos = 2;
										break;
									case 3:
										mCondition.gender = SearchCondition.GENDER_GENERIC;
										tvGender.setText(R.string.filter_midmale);										
										mGenderFindPos = 3;
										break;
									}
									dialog.dismiss();
								}
							}
						);
				Dialog dlg = builder.create();
				dlg.show();
			}
		});
		
		if (bHideCategory) {
			categoryLayout.setVisibility(View.GONE);
		} else {
			// The category URL comes from settings under GET_CATEGORY with allLeaf=1 appended; the
			// reply reaches handler tagged REQUEST_CATE_TAG.
			String url = settings.getString("GET_CATEGORY", "") + "&allLeaf=1";
			HttpRequestThread t = new HttpRequestThread(app.apiCache, handler, url, REQUEST_CATE_TAG);
			t.setCacheExpireTime(5000);
			t.start();
			categoryLayout.setVisibility(View.VISIBLE);
		}
		
		if(bHideBrand) {
			brandLayout.setVisibility(View.GONE);
		} else { 
			String url = settings.getString("GET_BRANDS", "");	   	
			HttpRequestThread t = new HttpRequestThread(app.apiCache, handler, url, REQUEST_BRAND_TAG);
			t.setCacheExpireTime(5000);
			t.start();
			brandLayout.setVisibility(View.VISIBLE);
		}

		// No request was started, so no reply will arrive, and bLoadingInit is cleared here.
		if(bHideCategory && bHideBrand)	{
			bLoadingInit = false;
		}
	}

	/**
	 * Requests are started directly in onLoadCreate, so this hook has no work.
	 */
	@Override
	protected void startProgressTaskThread() {
		//do nothing
	}

	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// When checkError returns false, the progress dialog is hidden and nothing else is
			// done with the message.
			if(!ActivityHelper.checkError(GoodsListFilterActivity.this, msg.what, null)) {
				hideProgressDialog();
			}
			else {
				switch (msg.what) {
				case HttpRequestThread.WHAT_HTTP_RESPONSE_200:
					String jsonStr = (String) msg.obj;
					JSONObject obj = ActivityHelper.parseJSON(GoodsListFilterActivity.this, jsonStr, null);
					if (obj != null) {
						// errorCode 0 means success, and arg1 picks which list to store. Any other
						// code hides progress and shows the server's errorMessage.
						if (obj.getLong("errorCode") == 0) {
							int requestTag = msg.arg1;
							switch (requestTag) {
							case REQUEST_CATE_TAG:
								mCategories = obj.getJSONArray("list");
		            			renderCategories();
		            			break;
							case REQUEST_BRAND_TAG:
		            			mBrands = obj.getJSONArray("list");
		            			renderBrands();
		            			break;
							}
						} else {
							hideProgressDialog();
							ActivityHelper.popupAlert(GoodsListFilterActivity.this, obj.getString("errorMessage"));
						}
						break;
					} else {
						return;
					}
				}
	            
	            // Hides progress only once every list that is shown has arrived. For example, with
	            // category hidden and brands stored it hides; with both shown and only brands
	            // stored it keeps waiting.
	            if(!(!bHideCategory && mCategories == null) &&
		            	!(!bHideBrand && mBrands == null)) {
	            	hideProgressDialog();
	            }
			}
		}
   };
   
   /**
    * Inserts the "all" entry {id 0} at index 0, fills mBrandsDisplay and sets the label and
    * position from the entry whose id equals mCondition.brand. If several entries match, the last
    * one wins. If none matches and brand is nonzero, the label keeps its layout text.
    */
   private void renderBrands() {
		//brands
    	if(!bHideBrand) {
    		if (mCondition.brand == 0) {
    			tvBrand.setText(R.string.filter_all);
			}
			if (mBrands != null) {
				JSONObject o = new JSONObject();
				o.put(BRAND_ID, Integer.valueOf(0));
				o.put(BRAND_NAME, getString(R.string.filter_all));
				mBrands.add(0, o);
				mBrandsDisplay = new String[mBrands.size()];
				for (int i = 0; i < mBrands.size(); i++) {
					JSONObject brand = mBrands.getJSONObject(i);
					if (mCondition.brand == brand.getIntValue(BRAND_ID)) {
						tvBrand.setText(brand.getString(BRAND_NAME));
						mBrandsFindPos = i;
					}
					mBrandsDisplay[i] = brand.getString(BRAND_NAME);
				}
			}
		}
    }

	/**
	 * Same pattern as renderBrands for categories, matching by code. Unlike renderBrands,
	 * mCategories is used without a null check.
	 */
	protected void renderCategories() {
		if(!bHideCategory) {
			// A null catCode becomes "" so that equals() below is safe and the inserted "all"
			// entry matches it at index 0.
			if (mCondition.catCode == null) {
				tvCategory.setText(R.string.filter_all);
				mCondition.catCode = "";
			}

			JSONObject o = new JSONObject();
			o.put(CATE_CODE, "");
			o.put(CATE_NAME, getString(R.string.filter_all));
			// Inserting at index 0 shifts every server entry by one, keeping the JSON index equal
			// to the display index.
			mCategories.add(0, o);
			boolean find = false;
			mCategoriesDisplay = new String[mCategories.size()];
			for (int i = 0; i < mCategories.size(); i++) {
				JSONObject category = mCategories.getJSONObject(i);
				if (mCondition.catCode.equals(category.getString(CATE_CODE))) {
					tvCategory.setText(category.getString(CATE_NAME));
					mCategoriesFindPos = i;
					find = true;
				}
				mCategoriesDisplay[i] = category.getString(CATE_NAME);
			}
			// With no code matched, the label falls back to "all", but mCategoriesFindPos keeps
			// its earlier value, 0 on first render.
			if (!find) {
				tvCategory.setText(R.string.filter_all);
			}
		}
	}
}
