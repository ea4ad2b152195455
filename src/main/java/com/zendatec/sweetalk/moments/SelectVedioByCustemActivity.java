/*
 * Lets the user filter by sex and country, then hands the choice back to the caller. On start it
 * reads a cached filter JSON, either the default or the other one depending on whether
 * "category_id" is 0. It fills sexId and countryId, then sets the two switches and the row of flag
 * images from them. Countries are picked through DictionaryActivity; only the first returned entry
 * is used. The resetBtn button turns the switches into a sex code, saves both values back to the
 * same cache slot, and returns "sex|country" as "data".
 */
package com.zendatec.sweetalk.moments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.MaskImageView;
import com.alvotor.ui.SwitchView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import app.config.ApiUrls;
import com.zendatec.sweetalk.personal.DictionaryActivity;
import com.zendatec.sweetalk.personal.GetDictionaryInvokeItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class SelectVedioByCustemActivity extends SlideActivity
{
	private String countryId;		// 国家找ID, 多个国家时以","分割
	/**
	 * Also "" when nothing is cached or after a reset; updateSwitches treats "" the same as "0".
	 */
	private String sexId;			// 0->所有, 1->男, 2->女

	private SwitchView maleSwitch;
	private SwitchView femaleSwitch;
	private Button resetButton;
	private ImageView countryClearView;
	private TextView resetTextView;
	private LinearLayout countryContainer;
	private LinearLayout selectedCountriesLayout;	

	/**
	 * Must match the check in onActivityResult to recognise the country picker's reply.
	 */
	private int countryRequestCode = 200;
	/**
	 * Chooses which cached filter slot is read and written: 0 for the default one, any other value
	 * for the other one.
	 */
	private int categoryId = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_vedio_by_custem);
		APP.addActivity(SelectVedioByCustemActivity.this);
		initViews();
		setListeners();
		
		Intent intent = getIntent();
		if (intent == null)
		{
			finish();
		}else
		{
			categoryId = intent.getIntExtra("category_id", 0);
			String taggedData = "";
			if (categoryId == 0)
			{
				taggedData = APP.getCurrentActivity.getDefaultCategoryFilter();
			}else
			{
				taggedData = APP.getCurrentActivity.getOtherCategoryFilter();
			}	
			if (!TextUtils.isEmpty(taggedData))
			{				
				JSONObject jo = null;
				try
				{
					// On malformed JSON, jo stays null and both fields fall through to "".
					jo = new JSONObject(taggedData);
				}catch (JSONException e1)
				{	
				}
				if (jo != null)
				{
					sexId = jo.optString("sex_id");
					countryId = jo.optString("country_id");
				}
				if (TextUtils.isEmpty(sexId))
				{
					sexId = "";
				}
				if (TextUtils.isEmpty(countryId))
				{
					countryId = "";
				}
			}
			
			// Both fields start as null, so these checks also cover an empty cache; updateSwitches
			// and refreshCountries call methods on them and need non-null values.
			if (TextUtils.isEmpty(sexId))
			{
				sexId = "";
			}
			if (TextUtils.isEmpty(countryId))
			{
				countryId = "";
			}
			
			updateSwitches();
			refreshCountries();
		}		
	}	
	
	/**
	 * An empty or "0" code opens both switches, "1" opens only male and "2" only female; any other
	 * value leaves the switches as they were.
	 */
	private void updateSwitches() {
		// 0极为不限, 全部都是开启态
		if (TextUtils.isEmpty(sexId) || sexId.equalsIgnoreCase("0")) {
			maleSwitch.setOpened(true);
			femaleSwitch.setOpened(true);
		}
		
		if (sexId.equalsIgnoreCase("1")) {		// 男
			maleSwitch.setOpened(true);
			femaleSwitch.setOpened(false);
		} else if (sexId.equalsIgnoreCase("2")) {	// 女
			maleSwitch.setOpened(false);
			femaleSwitch.setOpened(true);
		}
	}

	public void initViews()
	{
		((TextView)findViewById(R.id.middleTextView)).setText(R.string.search);	
		resetTextView = (TextView) findViewById(R.id.rightTextView);
		resetTextView.setText(R.string.reset);
	
		countryClearView = (ImageView)findViewById(R.id.countryClearIV);
		countryContainer = (LinearLayout) findViewById(R.id.countryRL);
		selectedCountriesLayout = (LinearLayout) findViewById(R.id.countryLL);
	
		femaleSwitch = (SwitchView)findViewById(R.id.femaleBtn);
		maleSwitch = (SwitchView)findViewById(R.id.maleBtn);
		resetButton = (Button)findViewById(R.id.resetBtn);
	}
	
	public void setListeners()
	{
		countryClearView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				countryId = "";
				refreshCountries();
			}
		});
		
		findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v)
			{
				finish();		
			}		
		});
		
		resetButton.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View view)
			{
				// Both switches on or both off mean no sex filter ("0"); exactly one on gives "1"
				// or "2", e.g. male on and female off gives "1".
				if (maleSwitch.isOpened() && femaleSwitch.isOpened())
				{
					sexId = "0";		// 0表示不选性别
				}else if (!maleSwitch.isOpened() && !femaleSwitch.isOpened())
				{
					sexId = "0";		// 0表示不选性别
				}else
				{
					if (maleSwitch.isOpened())
					{
						sexId = "1";		// 1表示男
					}else if (femaleSwitch.isOpened())
					{
						sexId = "2";		// 2表示女
					}
				}
				
				if (TextUtils.isEmpty(sexId))
				{
					sexId = "";
				}
				if (TextUtils.isEmpty(countryId))
				{
					countryId = "";
				}
				// 添加缓存记录
				JSONObject jo = new JSONObject();
				try
				{
					jo.put("country_id", countryId);
					jo.put("sex_id", sexId);
					
					// Saved to the same slot onCreate read from, so reopening the screen shows
					// this choice.
					if (categoryId == 0)
					{
						APP.getCurrentActivity.setDefaultCategoryFilter(jo.toString());
					}else
					{
						APP.getCurrentActivity.setOtherCategoryFilter(jo.toString());
					}
				}catch (JSONException e)
				{	
				}
				
				Intent i = new Intent();
				// Sex code and country ids joined by "|", e.g. "1|12,34" or "0|" when no country
				// is set.
				i.putExtra("data", sexId + "|" + countryId);
				setResult(RESULT_OK, i);
				finish();
			}
		});

        resetTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only the screen is cleared; nothing is cached or returned until resetBtn is
                // pressed.
                sexId = "";  // "" means 不限性别
                countryId = ""; // 清空国家
                updateSwitches();
                refreshCountries();
            }
        });
		
		countryContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent i = new Intent(SelectVedioByCustemActivity.this, DictionaryActivity.class);
				i.putExtra("type", "country");
				startActivityForResult(i, countryRequestCode);
			}
		});
	}
	
	private void refreshCountries()
	{
		selectedCountriesLayout.removeAllViews();
		if (TextUtils.isEmpty(countryId))
		{
			countryId = "";
			countryClearView.setVisibility(View.GONE);
		}else
		{
			// One flag per comma-separated id, in the order stored.
			String[] countryIdlist = countryId.split(",");
			for (String id : countryIdlist)
			{
				MaskImageView mi = new MaskImageView(SelectVedioByCustemActivity.this);
				// Size and margin are raw pixel values, not dp.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(50, 50);
				lp.setMargins(10, 0, 0, 0);
				mi.setLayoutParams(lp);
				mi.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				String contry_icon_url = ApiUrls.getFlagUrl(id);
				mi.setImageUrl(contry_icon_url);
				selectedCountriesLayout.addView(mi);				
			}			
			countryClearView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK && requestCode == countryRequestCode)
		{
			if (data != null)
			{
				ArrayList<GetDictionaryInvokeItem.Dictionary> list = data.getParcelableArrayListExtra("value");
				// Takes only the first picked entry, replacing any earlier countries; the list
				// must hold at least one item.
				countryId = list.get(0).id;
				refreshCountries();
			}		
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		APP.removeActivity(SelectVedioByCustemActivity.this);
	}
}
