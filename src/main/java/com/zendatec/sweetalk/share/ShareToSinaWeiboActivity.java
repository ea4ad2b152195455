/*
 * Shares a web page to Sina Weibo through the Weibo SDK. onCreate creates the API, hands any
 * response to the SDK when the activity is recreated, registers the app and then reads the share
 * fields from the launching intent. If the Weibo client is installed, it builds and sends a page
 * message; otherwise it shows a toast and closes. The client's reply arrives through onNewIntent
 * and reaches onResponse, which shows a toast for success, cancel or failure and finishes. The
 * fields read from the intent are filled once and then used by buildWebpageObject and
 * buildTransaction.
 */
package com.zendatec.sweetalk.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.alvotor.activity.Slide.SlideActivity;
import app.util.ImageUtils;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.utils.Utility;

import java.io.File;

public class ShareToSinaWeiboActivity extends SlideActivity implements IWeiboHandler.Response
{
    /** 微博微博分享接口实例 */
    public IWeiboShareAPI  weiboApi;
    
    private String platform="sinaweibo";
	private int moduleId;
    private String title;
    private String targetCustId;
    private String targetId;
    private String description;
    private String picPath;
    private String shareUrl;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); 
        // Created first because readIntentExtras and onNewIntent both call into it.
        weiboApi = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        if(savedInstanceState != null)
        {
            // On recreation the SDK's answer sits in the launching intent, so it is handed on
            // here.
            weiboApi.handleWeiboResponse(getIntent(), this);
        }
        weiboApi.registerApp();
        readIntentExtras();
    }
    
    private void readIntentExtras(){
  	  Intent i = getIntent();
  	  moduleId=i.getIntExtra("module_id", 0);
  	  title = i.getStringExtra("share_title");
  	  targetCustId = i.getStringExtra("target_cust_id");
  	  targetId = i.getStringExtra("target_id");
  	  description=i.getStringExtra("description");
  	  picPath=i.getStringExtra("share_pic");
  	  shareUrl=i.getStringExtra("share_url");
  	  
  	  // Missing extras become empty strings, so the length checks and string joining below never
  	  // meet null.
  	  if(targetId==null)
  		  	targetId="";
  	  if(title==null)
		  title="";
  	  if(description==null)
  		  	description="";
  	  if(targetCustId==null)
  		  	targetCustId="";
  	  if(picPath==null)
  		  	picPath="";
  	  if(shareUrl==null)
    		shareUrl="";
  	  
  	  if(weiboApi.isWeiboAppInstalled()){
          shareWebpage();
	  }else{
		  APP.showToast(getString(R.string.weibosdk_not_uninstall));
		  finish();
	  }
    }

	@Override
    public void onResponse(BaseResponse baseResp)
    {
        // Codes other than these three show no toast, but the activity still finishes below.
        switch (baseResp.errCode)
        {
            case WBConstants.ErrorCode.ERR_OK:
            	baseResp.transaction.split("-");
            	Toast.makeText(this, R.string.share_success, Toast.LENGTH_LONG).show();
                break;
            case WBConstants.ErrorCode.ERR_CANCEL:
                Toast.makeText(this, R.string.share_cancel, Toast.LENGTH_LONG).show();
                break;
            case WBConstants.ErrorCode.ERR_FAIL:
                Toast.makeText(this, getString(R.string.share_failed) + "Error Message: " + baseResp.errMsg, Toast.LENGTH_LONG).show();
                break;
        }
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        weiboApi.handleWeiboResponse(intent, this);
    }
    /**
     * 创建多媒体（网页）消息对象并发送。
     */
    public void shareWebpage(){
    	
    	
        // When the installed client does not support this API, no request is sent.
        if (weiboApi.isWeiboAppSupportAPI())
        {
        	WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        	weiboMessage.mediaObject = buildWebpageObject();
            
            // 初始化 sendMessage
            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            String transation=buildTransaction("webpage");
            request.transaction = transation;
            request.multiMessage = weiboMessage;
            // 通过 IWeiboShareAPI 实例向sina微博客户端第三方发送消息
            weiboApi.sendRequest(this, request);
        }
    }

    private String buildTransaction(final String type){
    	
    	 // The transaction joins the ids with dashes; with moduleId 3, targetCustId "12" and an
    	 // empty targetId it reads "3-12--sinaweibo-webpage" followed by the current milliseconds.
    	 String time = type == null ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
    	 return moduleId + "-" + targetCustId + "-" + targetId + "-" + platform + "-" + time;
    	
    }
    /**
     * 构造网页消息对象。
     * @return 返回网页消息对象。
     */
    private WebpageObject buildWebpageObject()
    {
    	WebpageObject mediaObject = new WebpageObject();
    	mediaObject.identify = Utility.generateGUID();
       
    	// Titles over 20 characters keep their first 20 plus "...", so a 25-character title
    	// becomes 23 characters.
    	if(title.length()>20)
   	  		mediaObject.title=title.substring(0,20)+"...";
   	  	else
   	  		mediaObject.title=title;
     	
    	// Descriptions over 80 characters are cut the same way, to the first 80 plus "...".
    	if(description.length()>80)
    		mediaObject.description=description.substring(0,80)+"...";
     	else
     		mediaObject.description=description;
    	
    	
    	Bitmap bmpThumb=null;
		// A path to an existing file is decoded downscaled with limits of 300 by 300; a missing
		// file or an empty path falls back to the app's share logo.
		if(!TextUtils.isEmpty(picPath)){
			File file=new File(picPath);
			if(file.exists())
				bmpThumb=ImageUtils.decodeCompressedBitmap(picPath, 0, 300, 300);
			else
				bmpThumb=BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_share_logo);
			// The JPEG bytes are taken before the bitmap is recycled, because a recycled bitmap
			// can no longer be read.
			mediaObject.thumbData = ImageUtils.toJpegBytes(bmpThumb, true);
			if(bmpThumb!=null && !bmpThumb.isRecycled())
			{
				bmpThumb.recycle();//及时回收
			}
		}else{
			bmpThumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_share_logo);
			mediaObject.thumbData = ImageUtils.toJpegBytes(bmpThumb, true);
			if(bmpThumb!=null && !bmpThumb.isRecycled())
			{
				bmpThumb.recycle();//及时回收
			}
		}
        
        
        mediaObject.actionUrl = shareUrl;
        // The default text reuses the description after any shortening.
        mediaObject.defaultText = mediaObject.description ;
        return mediaObject;
    }
	
}
