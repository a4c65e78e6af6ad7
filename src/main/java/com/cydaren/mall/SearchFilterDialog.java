/*
 * Lets the user change the gender filter of a search. It reads a SearchCondition from the
 * "search_cond" extra, checks the matching radio button, and on save writes the chosen gender back
 * into the same object. It then returns it under the same key with RESULT_OK and closes.
 */
package com.cydaren.mall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cydaren.model.SearchCondition;

/**
 * 
 * 搜索过滤dialog
 *
 */
public class SearchFilterDialog extends Activity {

	private SearchCondition mCondition;
	
	private static final String ORDER_BY_PR_UP = "prup";
	@SuppressWarnings("unused")
	private static final String ORDER_BY_NEW = "addtime";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_search_filter);
		
		setTitle(R.string.search_filter_title);

		Intent it = getIntent();
		mCondition = (SearchCondition)it.getSerializableExtra("search_cond");
 
		final RadioGroup genderGroup = (RadioGroup) findViewById(R.id.radioGroupGender);
		final RadioButton gAllGender = (RadioButton) findViewById(R.id.radio0);
		final RadioButton gMaleGender = (RadioButton) findViewById(R.id.radio1);
		final RadioButton gFemaleGender = (RadioButton) findViewById(R.id.radio2);
		final RadioButton gCommonGender = (RadioButton) findViewById(R.id.radio3);
		
		// A gender matching none of the four cases leaves every button unchecked.
		switch(mCondition.gender) {
		case SearchCondition.GENDER_ALL:
			genderGroup.check(gAllGender.getId());
			break;
		case SearchCondition.GENDER_FEMALE:
			genderGroup.check(gFemaleGender.getId());
			break;
		case SearchCondition.GENDER_MALE:
			genderGroup.check(gMaleGender.getId());
			break;
		case SearchCondition.GENDER_GENERIC:
			genderGroup.check(gCommonGender.getId());
			break;
		}

		
		View saveButton = findViewById(R.id.btn_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// pageNum goes back to 0 so that the changed filter is searched from its first
				// page.
				mCondition.pageNum = 0;
				// With nothing checked the id is -1, matching no button, so the gender keeps its
				// old value.
				int selectId = genderGroup.getCheckedRadioButtonId();
				if (selectId == gAllGender.getId()) {
					mCondition.gender = SearchCondition.GENDER_ALL;
				} else if (selectId == gMaleGender.getId()) {
					mCondition.gender = SearchCondition.GENDER_MALE;
				} else if (selectId == gFemaleGender.getId()) {
					mCondition.gender = SearchCondition.GENDER_FEMALE;
				} else if (selectId == gCommonGender.getId()) {
					mCondition.gender = SearchCondition.GENDER_GENERIC;
				}

				Intent it = new Intent();
				it.putExtra("search_cond", mCondition);
				
				SearchFilterDialog.this.setResult(RESULT_OK, it);
				SearchFilterDialog.this.finish();
			}
		});
	}


}
