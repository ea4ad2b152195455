/*
 * Shows the moments feed of one customer: either the one named by the "cust_id" and "cust_name"
 * extras or, when none is given, the signed-in user. onCreate builds the header and listeners and,
 * for the user's own feed, seeds the list from the local ChatDao cache. It then asks the server
 * for moments and likes, and for the profile when needed; each callback gets this activity and
 * shares its moments list, adapter and dateKeys map. groupByDate turns each moment's creation time
 * into year, month and day labels and blanks repeated days, so only the first moment of a day
 * shows its date. On their own feed, users can replace the header background image through
 * onActivityResult and uploadBackground.
 */
package com.zendatec.sweetalk.moments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import cache.CacheManager;
import app.util.ImageUtils;
import app.util.TextUtil;
import app.api.CustomerDetailRequest;
import app.config.ApiUrls;
import app.db.ChatDao;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.download.UploadTask;
import app.valrara.MomentsListRequest;
import com.alvotor.ui.MaskImageView;
import com.alvotor.ui.PullToRefreshListView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.photo.PhotoItem;
import com.zendatec.sweetalk.widget.ActionSheetDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CustMomentsActivity extends SlideActivity {
    ImageView publishButton;
    /**
     * Backing list handed to the adapter. Any change to it must be followed by
     * adapter.notifyDataSetChanged.
     */
    ArrayList<MomentsEntity> moments = new ArrayList<MomentsEntity>();
    PullToRefreshListView listView;
    private RoundedImageView avatarView;
    MaskImageView backgroundImage;
    /**
     * Page number sent with each moments request; it starts at 1.
     */
    int page = 1;
    /**
     * Days that already have labels, keyed by year-month-day. The map outlives a single
     * groupByDate call, so it must be cleared before the whole list is regrouped.
     */
    HashMap<String, Integer> dateKeys = new HashMap<String, Integer>();

    /**
     * Path of the image that uploadBackground sends. onActivityResult sets it just before each
     * upload.
     */
    private String bigPicFilename;
    View loadingView;
    String custId;
    private String custName;
    TextView momentsCountView;
    TextView likeCountView;
    
    CustMomentsAdapter adapter;
    
    boolean loading = false;
    int counter = 0;

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_cust_moments);

		APP.addActivity(this);
		
		if(this.getIntent() != null){
			this.custId = this.getIntent().getStringExtra("cust_id");
			this.custName = this.getIntent().getStringExtra("cust_name");
		}
		// Missing or empty extras fall back to the signed-in user, and custName then also comes
		// from that user.
		if(TextUtils.isEmpty(this.custId)){
			this.custId = APP.getCurrentActivity.getCustId();
			this.custName = APP.getCurrentActivity.getUserName();
		}
		loadingView = findViewById(R.id.dynamic_loading);
		loadingView.setVisibility(View.VISIBLE);
		initHeader();
		bindListeners();
		// Only the user's own feed is seeded from the local store, so it can show before the
		// network reply arrives.
		if(APP.getCurrentActivity.getCustId().equalsIgnoreCase(this.custId)){
			ChatDao dataStore = new ChatDao();
			ArrayList<MomentsEntity> it = dataStore.getMoments();
			if(it.size() > 0){
				moments.addAll(it);
			}
		}
		// Rebuilds the adapter over moments now that the cached entries are in it. initHeader had
		// already set one over the list before the cache was read.
		setupAdapter();
		loadMoments();
		loadLikes();
	}
	public Object initHeader(){
		((TextView)this.findViewById(R.id.middleTextView)).setText(this.custName);
		
		listView = (PullToRefreshListView)this.findViewById(R.id.listview_dynamic);
		listView.setScrollingCacheEnabled(false);
		listView.setFastScrollEnabled(false);
		
		publishButton = (ImageView)this.findViewById(R.id.publishIV);

		LayoutInflater inflater = LayoutInflater.from(this);
		View headerView = inflater.inflate(R.layout.activity_moments_head, null);
		listView.addHeaderView(headerView);
		listView.setNoMoreText(R.string.show_all_content);
    	
		
		avatarView = (RoundedImageView)headerView.findViewById(R.id.dynamic_photo_btn);
		backgroundImage = (MaskImageView)headerView.findViewById(R.id.bg_dynamic_iv);
		
		momentsCountView = (TextView)headerView.findViewById(R.id.momentsCountTV);		
		likeCountView = (TextView)headerView.findViewById(R.id.likeCountTV);

		int size = ApiUrls.getIconSize();
		// The avatar is requested as a square of the configured icon size.
		avatarView.loadUrlSized(ApiUrls.getAvatarUrl(this.custId), size, size);
		
		// The saved background is used only for the user's own feed and only when it is non-empty.
		// Otherwise the profile is fetched, and its callback receives this activity.
		if(!"".equals(APP.getCurrentActivity.getMomentsBackground()) && APP.getCurrentActivity.getCustId().equalsIgnoreCase(this.custId)){
			// Loaded as a square as wide as the screen.
			backgroundImage.loadUrlSized(APP.getCurrentActivity.getMomentsBackground(), APP.getInstance().getScreenWidth(), APP.getInstance().getScreenWidth());
		}else{
			loadProfile();
		}
		setupAdapter();
		return this;
	}
	public Object bindListeners(){
		// The background change, publish button and list touch handler are wired only on the
		// user's own feed; other feeds hide the publish button.
		if(APP.getCurrentActivity.getCustId().equalsIgnoreCase(this.custId)){
			publishButton.setVisibility(View.VISIBLE);
			backgroundImage.setOnClickListener(new BackgroundClickListener(this));
			listView.setOnTouchListener(new ListTouchListener(this));
			publishButton.setOnClickListener(new PublishClickListener(this));
		}else{
			publishButton.setVisibility(View.GONE);
		}
		
		this.findViewById(R.id.backImageView).setOnClickListener(new BackClickListener(this));
		listView.setOnRefreshListener(new RefreshListener(this));
		listView.setOnLoadMoreListener(new LoadMoreListener(this));
		
		avatarView.setOnClickListener(new AvatarClickListener(this));		
		listView.setOnItemClickListener(new MomentItemClickListener(this));
		
		return this;
	}
	@Override
	public void onLowMemory() {
		if(this.adapter != null){
			adapter.release(true);
		}
		super.onLowMemory();
	}
	public void setupAdapter(){

		listView.setNoMoreText(R.string.show_all_content);
		
		adapter = new CustMomentsAdapter(this, moments);
		listView.setAdapter(adapter);
		
		
	}
	
	public void loadProfile(){
		CustomerDetailRequest request = new CustomerDetailRequest(this.custId);
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(
				0), new ProfileCallback(this));
	}
	
	private void loadLikes(){

		LikesRequest request = new LikesRequest(this.custId);
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(
				2), new LikesCallback(this));
	}
	
	
	public void loadMoments(){
		
		// Sends the current page, the customer id, and the app's stored longitude and latitude as
		// strings. The remaining fields are sent empty.
		MomentsListRequest momentsReq = new MomentsListRequest(page, "", this.custId, "", "", String.valueOf(APP.longitude), String.valueOf(APP.latitude), "", "");
		RequestManager.getInstance().submitUrl(
			new TextRequestBuilder(this, momentsReq).setMaxLength(4),
			new MomentsCallback(this));
	}
	/**
	 * Fills in date labels for every entry and sets sameAsFirst when the entry falls on the same
	 * day as the first one. A day already in dateKeys gets its labels blanked. With days A, A, B,
	 * the first A keeps its labels, the second A is blanked and B keeps its own, while sameAsFirst
	 * comes out true, true, false. Entries without a time all share the key "--".
	 */
	void groupByDate(ArrayList<MomentsEntity> moments){

		String compareDate = "";
		int size = moments.size();
		for(int index = 0; index < size; index ++){
			MomentsEntity entity = moments.get(index);
			formatDate(entity);
			String ymd = entity.year+"-"+entity.month+"-"+entity.day;
			// The first entry sets the day that the rest are compared with.
			if(index == 0){
				compareDate = ymd;
			}
			if(compareDate.equalsIgnoreCase(ymd)){
				entity.sameAsFirst = true;
			}
			else{
				entity.sameAsFirst = false;
			}
			if(!dateKeys.containsKey(ymd)){
				dateKeys.put(ymd, 1);
			}else{
				entity.year = "";
				entity.month = "";
				entity.day = "";
			}
		}
	}
	/**
	 * creationDate is in seconds. Zero or a negative value leaves all three labels empty.
	 */
	private void formatDate(MomentsEntity entity){
		if(entity.creationDate <= 0){
			entity.year = "";
			entity.month = "";
			entity.day = "";
		}else{
			long time = entity.creationDate;
			// Seconds are multiplied by 1000 because Date takes milliseconds.
			Date date = new Date(time * 1000);
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			
			entity.year = String.valueOf(calendar.get(Calendar.YEAR));
			
			// Calendar months start at 0, so 1 is added: March comes back as 2 and becomes 3.
			int month = calendar.get(Calendar.MONTH) + 1;
			// For Chinese, the number is followed by the 月 character, as in 3月. Every other
			// language gets a three-letter English abbreviation.
			if(APP.getCurrentActivity.getLanguage().equals("zh")){
				entity.month = String.valueOf(month)+"月";
			}
			else{
				if(month == 1)
					entity.month = "Jan";
				else if(month == 2)
					entity.month = "Feb";
				else if(month == 3)
					entity.month = "Mar";
				else if(month == 4)
					entity.month = "Apr";
				else if(month == 5)
					entity.month = "May";
				else if(month == 6)
					entity.month = "Jun";
				else if(month == 7)
					entity.month = "Jul";
				else if(month == 8)
					entity.month = "Aug";
				else if(month == 9)
					entity.month = "Sep";
				else if(month == 10)
					entity.month = "Oct";
				else if(month == 11)
					entity.month = "Nov";
				else if(month == 12)
					entity.month = "Dec";
			}
			
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			
			// Days below 10 get a leading zero, so 5 becomes "05".
			if(day < 10){
				entity.day = "0"+day;
			}else{
				entity.day = String.valueOf(day);
			}
		}
	}
	

    public void showPhotoChooser() {
    	ArrayList<String> menuItems = new ArrayList<String>();
		menuItems.add(this.getString(R.string.action_take_photo));
		menuItems.add(this.getString(R.string.action_pick_image));
		
		// The callback receives this activity and handles whichever of the two items was picked.
		ActionSheetDialog.show(this, -1, menuItems, new PhotoChooserCallback(this));

    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any result code other than RESULT_OK skips the switch and goes straight to super.
    	if (resultCode == android.app.Activity.RESULT_OK) {// 如果返回码是可以用的
            switch (requestCode) {
                case 0:
                	if(data == null)
                		return;
                	// Case 0: each picked image is compressed into the cache path for its file
                	// plus ".jpg" and uploaded in turn, each one overwriting bigPicFilename. A
                	// failed compression returns at once, which skips the remaining files and the
                	// super call.
                	ArrayList<PhotoItem> files = (ArrayList<PhotoItem>)data.getSerializableExtra("gl_arr");
                	if(files == null) return;
                	for(int index = 0; index < files.size(); index ++){
                		String filePath = files.get(index).getPath();
                		bigPicFilename = CacheManager.getInstance().getCachePath(filePath) + ".jpg";
                		Boolean resultFilePath = ImageUtils.compressImageFile(filePath, bigPicFilename, 90, 720, 720);
                		if(!Boolean.TRUE.equals(resultFilePath)){
                    		return;
                    	}
                		uploadBackground();
                	}
                	
                	break;
                case 1: {
                    if (data == null)
                        return;

                    // Case 1: only the first item's path is used, and that file is uploaded as is,
                    // without compression.
                    ArrayList<PhotoItem> shot = (ArrayList<PhotoItem>) data.getSerializableExtra("big_pic_filename");
                    if (shot == null || shot.isEmpty()) return;
                    bigPicFilename = shot.get(0).getPath();

                    uploadBackground();
                }
                    break;
                case 2:
                    if (data != null) {

                    	// Case 2: the returned moment goes to the top and dates are regrouped from
                    	// scratch. dateKeys must be emptied first, or every day would already
                    	// count as seen and lose its labels.
                    	dateKeys.clear();
                    	
                    	Bundle extras = data.getExtras();
                        MomentsEntity entity = (MomentsEntity)extras.getParcelable("data");
                        
                        moments.add(0, entity);
                        groupByDate(moments);
                        
                        adapter.notifyDataSetChanged();
                    } else {
                        return;
                    }
                    break;
            }
        }
    	super.onActivityResult(requestCode, resultCode, data);
    }
	public void uploadBackground() {
		loadingView.setVisibility(View.VISIBLE);
		
		
        String uploadUrl = ApiUrls.getFileUploadUrl();

        // The query string is appended directly to the base upload URL.
        uploadUrl += "return=url&m=dynamic_bg";

		// The file is sent under the field "uploadedFile", with its own file name as the upload
		// name.
		UploadTask task = new UploadTask(this, "0", bigPicFilename, uploadUrl, "uploadedFile", new File(bigPicFilename).getName());
		RequestManager.getInstance().submitTask(task, new UploadCallback(this));
	}

	@Override
	protected void onDestroy() {

		// The adapter is released before the activity is removed from APP and destroyed.
		if(this.adapter != null){
			adapter.release(true);
		}
		
		APP.removeActivity(this);
	    super.onDestroy();
	}



}
