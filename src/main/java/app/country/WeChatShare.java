/*
 * Shares content outside the app: it opens an SMS compose screen, or sends a webpage link to a
 * WeChat chat or to the WeChat timeline. registerWeChat creates the WeChat API object once and
 * keeps it in the static api field. sendWebpage registers first, then builds a message with title,
 * description and thumbnail and sends it. It returns silently when the API is missing, too old for
 * timeline sharing, or a cached cover cannot be cropped.
 */
package app.country;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import cache.CacheManager;

import app.util.ImageUtils;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;

public class WeChatShare {
	
	public static IWXAPI api;
	
	/**
	 * Uses an smsto: URI with no number, so the user picks the recipient. If no app can handle it,
	 * the exception is swallowed and nothing happens.
	 */
	public static void sendSms(Activity activity,String content) {
		if(TextUtils.isEmpty(content)){
			return;
		}
		Uri uri = Uri.parse("smsto:");
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body",content);
		try {
			activity.startActivity(it);
		} catch (ActivityNotFoundException e) {
		}
	}
	
	public static void shareWebpage(Context context, String title, String desc, String url) {
		// Both share helpers pass no cover, so their thumbnail is always the bundled share logo.
		sendWebpage(context, false, title, desc, url, null, "webpage", "weixin");
	}

	public static void shareWebpageToTimeline(Context context, String title, String desc, String url) {
		sendWebpage(context, true, title, desc, url, null, "webpage", "weixinmoments");
	}
	
	public static void sendWebpage(Context context,boolean timeline,String title, String desc, String url,String cover_url,String extra_str,String type){
		registerWeChat(context);
		if (api != null) {
			final int wxSdkVersion = api.getWXAppSupportAPI();
			// Timeline sharing needs at least this WeChat API level
			if (timeline && wxSdkVersion < 0x21020001) {
				return;
			}
		}
		
		if (api == null) {
			return;
		}

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		if(TextUtils.isEmpty(title)){
			title = context.getResources().getString(R.string.share_app_title);
		}else if(title.length() > 30){
			// A title over 30 characters keeps its first 30 plus "...", so a 40-character title
			// becomes 33 characters. An empty title falls back to a string resource.
			title = title.substring(0, 30)+"...";
		}
		msg.title = title;
		if(TextUtils.isEmpty(desc)){
			desc = context.getResources().getString(R.string.share_app_introduction);
		}else if(desc.length() > 130){
			// Descriptions are cut the same way at 130 characters, giving at most 133.
			desc = desc.substring(0, 130)+"...";
		}
		msg.description = desc;
		if (timeline) {
			// Timeline shares use the description as the title
			msg.title = desc;
		}
		// A description made only of spaces passes the isEmpty check above but is blank after
		// trim, so the title is used as the description instead.
		if (TextUtils.isEmpty(desc.trim())) {
			msg.description = msg.title;
		}
		if(!TextUtils.isEmpty(cover_url)){
			String cachePath = CacheManager.getInstance().getCachePath(cover_url);
			File coverFile = new File(cachePath);
			if(coverFile.exists()){
				// A cached cover goes through ImageUtils.cropToSquare, and a null result drops the
				// whole share rather than sending it without a thumbnail.
				Bitmap bmp = ImageUtils.cropToSquare(cachePath, 0, 300, 300);
				if(bmp == null){
					return;
				}
				msg.thumbData = ImageUtils.toJpegBytes(bmp, true);
				// Each bitmap is recycled right after it is turned into JPEG bytes, so it must not
				// be used after this point.
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}
			}else{
				Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_share_logo);
				msg.thumbData = ImageUtils.toJpegBytes(bmp, true);
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}
			}
		}else{
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_share_logo);
			msg.thumbData = ImageUtils.toJpegBytes(bmp, true);
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction is type, a dash, then extra_str joined directly to the current
		// milliseconds. For example, shareWebpage at time 123 gives "weixin-webpage123".
		req.transaction = type + "-" + (TextUtils.isEmpty(extra_str) ? String.valueOf(System.currentTimeMillis()) : (extra_str + System.currentTimeMillis()));
		req.message = msg;
		req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
	
	public static void registerWeChat(Context context) {
		if (api != null)
			return;
		// Creation only runs while api is null, so a failed creation is tried again on the next
		// call. APP.setLanguage is passed both here and to registerApp.
		api = APP.createWeChatApi(context, APP.setLanguage);

		if (api != null) {
			api.registerApp(APP.setLanguage);
		}
		
	}
	
}
