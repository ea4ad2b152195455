/*
 * Second registration step: it takes name, birthday, sex and country from the launching Intent and
 * collects a study-language list and a speaking-language list through activities that return
 * results. Each language result stores a comma-separated code string, redraws that row's flag
 * icons and re-evaluates the complete button, which stays disabled until both strings are
 * non-empty. submitRegister combines the Intent values and both language strings into a single
 * ProfileUpdateRequest tagged "reg". It shows the loading view and passes the response to
 * InfoRegisterCallback. The click listeners are separate classes that each receive this activity.
 */
package com.zendatec.sweetalk.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import app.util.TextUtil;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.entities.CustInfo;
import com.zendatec.sweetalk.entities.LanguageData;
import com.zendatec.sweetalk.entities.UserFlags;
import com.zendatec.sweetalk.personal.ProfileUpdateRequest;

public class RegisterMeInfo2Activity extends SlideActivity{

	String custName;
	private String birthday;
	private String sex;
	private int countryId;
	
	private String studyLanguages;
	private String sayLanguages;
	private LinearLayout studyLanguageLL;
	private LinearLayout sayLanguageLL;
	private View studyLanguageView;
	private View sayLanguageView;
	private Button completeButton;
	View loadingView;
	/**
	 * onActivityResult compares incoming request codes against these two values, so they must
	 * differ for each result to land in the right field.
	 */
	int studyLanguageRequestCode = 99;
	int sayLanguageRequestCode = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_me_info2);
		APP.addActivity(this);
		// The language tables are loaded before any icon is built, because refreshLanguageIcons
		// reads LanguageData.codeToName and LanguageData.nameToIcon.
		LanguageData.getInstance().load();
		completeButton = (Button) this.findViewById(R.id.completeBtn);
		loadingView = this.findViewById(R.id.loading);
		TextView titleTextView = (TextView) this.findViewById(R.id.middleTextView);
		titleTextView.setText(R.string.edit_info);
		studyLanguageView = this.findViewById(R.id.studylanguageRL);
		sayLanguageView = this.findViewById(R.id.saylanguageRL);
		studyLanguageLL = (LinearLayout) this.findViewById(R.id.studylanguageLL);
		sayLanguageLL = (LinearLayout) this.findViewById(R.id.saylanguageLL);
		Intent intent = this.getIntent();
		if(intent == null)	this.finish();
		
		
		birthday = intent.getStringExtra("birthday");
		// A missing "country_id" extra yields 0.
		countryId = intent.getIntExtra("country_id", 0);
		custName = intent.getStringExtra("cust_name");
		// Sex arrives as a string under "sex_id" and is converted to an int only when the profile
		// is submitted.
		sex = intent.getStringExtra("sex_id");
		bindListeners();
		// false keeps the button disabled at start, whatever the language strings hold.
		updateCompleteButton(false);
	}

	private void bindListeners() 
	{
		sayLanguageView.setOnClickListener(new SayLanguageClickListener(this));
		studyLanguageView.setOnClickListener(new StudyLanguageClickListener(this));
		View backBtnView = this.findViewById(R.id.backImageView);
		backBtnView.setOnClickListener(new InfoBackClickListener(this));
		completeButton.setOnClickListener(new InfoCompleteClickListener(this));
	}

	/**
	 * Both language strings must be non-empty for the button to be enabled, and a false argument
	 * keeps it disabled regardless. For example, study "en" with an empty speaking list leaves it
	 * gray.
	 */
	private void updateCompleteButton(boolean isNeedUpdate)
	{
		if(TextUtils.isEmpty(studyLanguages))	isNeedUpdate = false;
		else if(TextUtils.isEmpty(sayLanguages))	isNeedUpdate = false;
		
		completeButton.setEnabled(isNeedUpdate);
		if(isNeedUpdate)	completeButton.setBackgroundResource(R.drawable.button_selecter_bg_normal);
		else completeButton.setBackgroundResource(R.drawable.botton_shape_bg_gray);
	}

	final void submitRegister()
	{
		loadingView.setVisibility(View.VISIBLE);
		// Every changed flag this step knows about is raised, so the request treats name, sex,
		// birthday, country and both language lists as updated together.
		UserFlags uf = new UserFlags();
		uf.countryChanged = true;
		uf.birthdayChanged = true;
		
		uf.nameChanged = true;
		uf.sexChanged = true;
		
		uf.studyLanguageChanged = true;
		uf.sayLanguageChanged = true;
		
		CustInfo ci = new CustInfo();
		// The Intent's sex string is converted with TextUtil.toIntOrZero before it is placed in
		// CustInfo.
		ci.sexId = TextUtil.toIntOrZero(sex);
		ci.custName = custName;
		ci.birthday = birthday;
		ci.countryId = countryId;
		ci.studyLanguages = studyLanguages;
		ci.sayLanguages = sayLanguages;
		ProfileUpdateRequest request = new ProfileUpdateRequest(ci, uf,"reg");
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setPriority(0), new InfoRegisterCallback(this));
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any result other than RESULT_OK leaves the language strings and icons exactly as they
		// were.
		if(resultCode == RESULT_OK)
		{
			if(requestCode == studyLanguageRequestCode)
			{
				if(data != null)
				{
					// The picker returns its selection under "key" as a comma-separated list of
					// codes, which refreshLanguageIcons splits.
					studyLanguages  = data.getStringExtra("key");
					refreshLanguageIcons(true);
					updateCompleteButton(true);
				}
			}
			else if(requestCode == sayLanguageRequestCode)
			{
				if(data!= null)
				{
					sayLanguages = data.getStringExtra("key");
					refreshLanguageIcons(false);
					updateCompleteButton(true);
				}
			}
		}
	}

	/**
	 * Clears the chosen row, then adds one icon per code. A null or empty string is normalized to
	 * "" and leaves the row empty. For example, "en,fr" produces two 80x50 pixel icons, each with
	 * a 10 pixel left margin.
	 */
	private void refreshLanguageIcons(boolean study)
	{
		if(study)
		{
			studyLanguageLL.removeAllViews();
			if(TextUtils.isEmpty(studyLanguages))
			{
				studyLanguages = "";
				return ;
			}
		}
		else
		{
			sayLanguageLL.removeAllViews();
			if(TextUtils.isEmpty(sayLanguages))
			{
				sayLanguages = "";
				return ;
			}
		}
		
		String[] languages; 
		if(study) languages = studyLanguages.split(",");
		else languages = sayLanguages.split(",");
		 
		for(String str : languages)
		{
			// Two lookups are needed: the code maps to a language name, and that name maps to a
			// drawable resource name.
			String language = LanguageData.codeToName.get(str);
			
			String resString = LanguageData.nameToIcon.get(language);

			MaskImageView imageView = new MaskImageView(this);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(80, 50);
			p.setMargins(10, 0, 0, 0);
			imageView.setLayoutParams(p);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// The drawable is resolved by name at runtime through getIdentifier in this app's
			// package.
			imageView.setImageResource(getResources().getIdentifier(resString, "drawable", getPackageName()));
			if(study) studyLanguageLL.addView(imageView);
			else sayLanguageLL.addView(imageView);
		}
	}
}
