/*
 * First registration step: collects a nickname, sex, avatar, country and two language lists, and
 * enables the complete button only when all six are present. Photo, crop, country and language
 * choices return through onActivityResult, which branches on the request code. A chosen photo is
 * compressed into the cache, cropped by CropImageActivity, compressed again into cropPath and
 * uploaded with the loading view showing. Listener classes receive the activity and reach its
 * private methods through the static access helpers. submitProfile sends a ProfileUpdateRequest
 * and gives the nickname to ProfileRegisterCallback.
 */
package com.zendatec.sweetalk.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendatec.sweetalk.common.CropImageActivity;
import com.alvotor.activity.Slide.SlideActivity;
import cache.CacheManager;
import app.util.ImageUtils;
import app.util.TextUtil;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import app.config.ApiUrls;
import com.zendatec.sweetalk.entities.CustInfo;
import com.zendatec.sweetalk.entities.LanguageData;
import android.util.Size;
import com.zendatec.sweetalk.entities.UserFlags;
import com.zendatec.sweetalk.request.TypedRequest;
import com.zendatec.sweetalk.personal.GetDictionaryInvokeItem;
import com.zendatec.sweetalk.personal.ProfileUpdateRequest;
import com.zendatec.sweetalk.photo.PhotoItem;
import com.zendatec.sweetalk.widget.ActionSheetDialog;

import java.io.File;
import java.util.ArrayList;

public class RegisterMeInfoActivity extends SlideActivity{

	EditText nameEditText;
	
	ImageView maleIV;
	ImageView femaleIV;
	private TextView maleTV;
	private TextView femaleTV;
	
	private TextView countryTv;
	
	private LinearLayout studyLanguageLL;
	private LinearLayout sayLanguageLL;
	private View studyLanguageView;
	private View sayLanguageView;
	private Button completeButton;
	
	MaskImageView avatarView;
	View loadingView;
	/**
	 * Request codes 110, 111, 112, 1, 99 and 100 are all compared in onActivityResult, so each
	 * must stay distinct.
	 */
	private final int bigPicRequestCode = 110;
	private final int picRequestCode = 111;
	/**返回裁剪参数*/
	private final int cropRequestCode = 112;
	int countryRequestCode = 1;
	
	


	/**
	 * Set either from a compressed picked image or from the "big_pic_filename" extra, then passed
	 * to the cropper as "file_path".
	 */
	String picFilePath;	//用户原始大图

	/**
	 * The cropper is told to write its result here ("save_path"), and the crop branch reads it
	 * back.
	 */
	String bigCropPath;
	
	/**
	 * Holds the final compressed avatar; it is the file handed to uploadAvatar.
	 */
	private String cropPath;

	private String countryName;
	
	/**
	 * 0 means no country has been chosen, and updateCompleteButton treats it as missing.
	 */
	private int countryId = 0;

	private String studyLanguages;

	/**
	 * Starts false and keeps the complete button disabled until it becomes true.
	 */
	boolean avatarUploaded = false;
	ArrayList<Size> sizes = new ArrayList<Size>();

	int studyLanguageRequestCode = 99;
	int sayLanguageRequestCode = 100;
	private String sayLanguages;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_me_info);
		// Loaded first because refreshLanguageIcons looks codes up in LanguageData.
		LanguageData.getInstance().load();
		completeButton = (Button) this.findViewById(R.id.completeBtn);
		
		
		nameEditText = (EditText) this.findViewById(R.id.nameEditText);
		maleIV = (ImageView) this.findViewById(R.id.maleIV);
		femaleIV = (ImageView) this.findViewById(R.id.femaleIV);
		maleTV = (TextView) this.findViewById(R.id.maleTV);
		femaleTV = (TextView) this.findViewById(R.id.femaleTV);
		countryTv = (TextView) this.findViewById(R.id.countryTv);
		loadingView = this.findViewById(R.id.loading);
		avatarView = (MaskImageView) this.findViewById(R.id.pic1View);
		TextView titleTextView = (TextView) this.findViewById(R.id.middleTextView);
		titleTextView.setText(R.string.edit_info);
		studyLanguageView = this.findViewById(R.id.studylanguageRL);
		sayLanguageView = this.findViewById(R.id.saylanguageRL);
		studyLanguageLL = (LinearLayout) this.findViewById(R.id.studylanguageLL);
		sayLanguageLL = (LinearLayout) this.findViewById(R.id.saylanguageLL);
		bindListeners();
		
		updateCompleteButton(false);
	}

	private void bindListeners() 
	{
		nameEditText.addTextChangedListener(new NameTextWatcher(this));
		sayLanguageView.setOnClickListener(new InfoSayLanguageClickListener(this));
		studyLanguageView.setOnClickListener(new InfoStudyLanguageClickListener(this));
		
		View backBtnView = this.findViewById(R.id.backImageView);
		backBtnView.setOnClickListener(new InfoBackListener(this));
		maleIV.setOnClickListener(new MaleClickListener(this));
		femaleIV.setOnClickListener(new FemaleClickListener(this));
		maleTV.setOnClickListener(new MaleTextClickListener(this));
		femaleTV.setOnClickListener(new FemaleTextClickListener(this));
		completeButton.setOnClickListener(new InfoCompleteButtonListener(this));
		avatarView.setOnClickListener(new AvatarClickListener(this));
		findViewById(R.id.countryLL).setOnClickListener(new CountryClickListener(this));
	}

	// Lets the listener classes reach the private updateCompleteButton
	static void accessUpdateCompleteButton(RegisterMeInfoActivity activity, boolean isNeedUpdate)
	{
		activity.updateCompleteButton(isNeedUpdate);
	}

	/**
	 * The checks run in order: nickname, sex, avatar, country, study languages, speaking
	 * languages; the first one missing forces false. For example, name "Ann", female selected,
	 * avatar uploaded, countryId 5, study "en" and an empty speaking list give a disabled button.
	 */
	private void updateCompleteButton(boolean isNeedUpdate)
	{
		String nickName = nameEditText.getText().toString();
		String sexId = "";
		// Sex comes from which image view is selected: male gives "1", female "2", neither "". If
		// both are selected, male wins.
		if(maleIV.isSelected()) 
		{
			sexId = "1";
		}
		else if(femaleIV.isSelected())
		{
			sexId = "2";
		}
		
		if(TextUtils.isEmpty(nickName))	isNeedUpdate = false;
		else if(TextUtils.isEmpty(sexId)) isNeedUpdate = false;
		else if(!avatarUploaded)	isNeedUpdate = false;
		else if(countryId == 0)	isNeedUpdate = false;
		else if(TextUtils.isEmpty(studyLanguages))	isNeedUpdate = false;
		else if(TextUtils.isEmpty(sayLanguages))	isNeedUpdate = false;
		
		completeButton.setEnabled(isNeedUpdate);
		if(isNeedUpdate)	completeButton.setBackgroundResource(R.drawable.button_selecter_bg_normal);
		else completeButton.setBackgroundResource(R.drawable.botton_shape_bg_gray);
	}

	protected void showPhotoChooser() 
	{
		ArrayList<String> others = new ArrayList<String>();
		others.add(getString(R.string.action_take_photo));
		others.add(getString(R.string.action_pick_image));
		// Offers two actions, take photo and pick image, in that order; PhotoChooserCallback
		// receives the choice.
		ActionSheetDialog.show(this, -1, others, new PhotoChooserCallback(this));
	}

	// Lets the listener classes reach the private submitProfile
	static void accessSubmitProfile(RegisterMeInfoActivity activity, String nickName, String sex)
	{
		activity.submitProfile(nickName, sex);
	}
	
	/**
	 * Raises five change flags and sends the country name along with the id. No birthday is sent,
	 * unlike the second step's request, and the tag argument is empty.
	 */
	private void submitProfile(String nickName,String sex)
	{
		hideKeyboard();
		loadingView.setVisibility(View.VISIBLE);
		UserFlags uf = new UserFlags();
		uf.countryChanged = true;
		uf.nameChanged = true;
		uf.sexChanged = true;
		uf.studyLanguageChanged = true;
		uf.sayLanguageChanged = true;
		
		CustInfo ci = new CustInfo();
		ci.sexId = TextUtil.toIntOrZero(sex);
		ci.custName = nickName;
		ci.countryName = countryName;
		ci.countryId = countryId;
		ci.studyLanguages = studyLanguages;
		ci.sayLanguages = sayLanguages;
		ProfileUpdateRequest request = new ProfileUpdateRequest(ci, uf,"");
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setPriority(0), new ProfileRegisterCallback(this,nickName));
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == RESULT_OK)
		{
			if(requestCode == picRequestCode)
			{
				if(data != null)
				{
					// The picker returns its chosen items as a serialized PhotoItem list under
					// "gl_arr".
					ArrayList<PhotoItem> paths = (ArrayList<PhotoItem>) data.getSerializableExtra("gl_arr");
					if(paths.size()>0)
					{
						// Each item is compressed into a .jpg path derived from the cache path of
						// its source. Every success overwrites picFilePath and starts a crop, and
						// the loop stops at the first failed compression.
						for(int i = 0;i<paths.size();i++)
						{
							String filePath = paths.get(i).getPath();
							picFilePath = CacheManager.getInstance().getCachePath(filePath) + ".jpg";
							
							boolean saveFilePath = ImageUtils.compressImageFile(filePath, picFilePath, 90, 720, 720);

							if(saveFilePath)
							{
								cropPhoto();
							}
							else
							{
								break;
							}
						}
					}
				}
			}
			else if(requestCode == bigPicRequestCode)
			{
				if(data != null)
				{
					// The file name arrives ready to use and goes straight to cropping without the
					// compression step.
					picFilePath =data.getStringExtra("big_pic_filename");
					cropPhoto();
				}
			}
			/**计算裁剪*/
			else if(requestCode == cropRequestCode)
			{
				// Reads the crop that cropPhoto directed to bigCropPath and compresses it into
				// cropPath. Upload happens only if compression reports success; otherwise nothing
				// further is done.
				String filePath = bigCropPath;
				boolean saveFilePath = ImageUtils.compressImageFile(filePath, cropPath, 90, 160, 160);
				if(saveFilePath)
				{
					uploadAvatar(cropPath);
				}
			}
			else if(requestCode == countryRequestCode)
			{
				if(data != null)
				{
					// Only the first dictionary entry is used; its string id is converted to an
					// int for countryId.
					ArrayList<GetDictionaryInvokeItem.Dictionary> list = data.getParcelableArrayListExtra("value");
					GetDictionaryInvokeItem.Dictionary d = list.get(0);
					countryName = d.name;
					countryId = TextUtil.toIntOrZero(d.id);
					countryTv.setText(countryName);
					updateCompleteButton(true);
				}
			}
			else if(requestCode == studyLanguageRequestCode)
			{
				if(data != null)
				{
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
			String language = LanguageData.codeToName.get(str);
			
			String resString = LanguageData.nameToIcon.get(language);

			MaskImageView imageView = new MaskImageView(this);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(80, 50);
			p.setMargins(10, 0, 0, 0);
			imageView.setLayoutParams(p);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setImageResource(getResources().getIdentifier(resString, "drawable", getPackageName()));
			if(study) studyLanguageLL.addView(imageView);
			else sayLanguageLL.addView(imageView);
		}
	}
	/**
	 * 截图
	 */
	private void cropPhoto()
	{
		// Both paths use fixed names in the app temp directory, so each crop overwrites the
		// previous files. The cropper is asked for 480 by 480.
		cropPath = 	new File(APP.getInstance().getTempDir(), "tmp.jpg").getPath();
		bigCropPath	= new File(APP.getInstance().getTempDir(), "tmpbig.jpg").getPath();
		Intent intent = new Intent(this, CropImageActivity.class);
		intent.putExtra("file_path",picFilePath);
		intent.putExtra("save_path",bigCropPath);
		intent.putExtra("width",480);
		intent.putExtra("height", 480);
		startActivityForResult(intent, cropRequestCode);
	}

	/**
	 * Returns silently on an empty path or a missing file. Otherwise it appends
	 * "return=url&m=dynamic" to the file upload URL. The id is passed only to the callback.
	 */
	public void uploadDynamicImage(int id ,String imagePath)
	{
		if(TextUtils.isEmpty(imagePath))
		{
			return ;
		}
		File file = new File(imagePath);
		if(file.exists())
		{
			String url = ApiUrls.getFileUploadUrl() + "return=url&m=dynamic";
			
			RequestManager.getInstance().submitTask(new DynamicUploadRequest(this,"0", imagePath, url,"uploadedFile"), new DynamicUploadCallback(this, id,file));
		}
	}
	
	/**
	 * Uses the same empty-path and missing-file guards. The loading view is shown only when an
	 * upload is actually submitted, and the callback receives the file.
	 */
	public void uploadAvatar(String imagePath) {
		if(TextUtils.isEmpty(imagePath))
		{
			return ;
		}
		File file = new File(imagePath);
		if(file.exists())
		{
			loadingView.setVisibility(View.VISIBLE);
			String url = ApiUrls.getAvatarUploadUrl() + "m=avatar";
			RequestManager.getInstance().submitTask(new AvatarUploadRequest(this, "0", imagePath, url, "uploadedFile"), new AvatarUploadCallback(this,file));
		}
	}

	final void submitRequest(int type,String key,String value)
	{
		// Only type and value go into the TypedRequest; the response goes to
		// SubmitRequestCallback.
		TypedRequest request = new TypedRequest(type, value);
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setPriority(0), new SubmitRequestCallback(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	final void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The name field's token identifies this window so the soft keyboard can be dismissed
		// before submitting.
		imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
	}
}
