/*
 * Downloads an APK from a URL into the app's private directory and passes the request layer's
 * callbacks on to a DownloadListener. download builds a file request tagged with this instance.
 * Each callback gets the downloader back from that tag and forwards to whatever listener is set at
 * that moment, so setListener works whether it is called before or after download.
 */
package app.country;

import android.text.TextUtils;

import com.zendatec.sweetalk.activity.APP;

import app.download.ApiResponse;
import app.download.FileRequestBuilder;
import app.download.RequestManager;
import app.callback.RequestCallback;
import app.util.TextUtil;

import java.io.File;

public class ApkDownloader {
	public DownloadListener listener;
	
    public void download(final String url) {
    	// An empty or null URL returns at once and no listener method is called.
    	if(TextUtils.isEmpty(url)){
    		return;
    	}

    	// The target file name is TextUtil.md5 of the URL plus ".apk", so the file name comes from
    	// the URL.
    	File file = new File(APP.getInstance().getPrivateDir(), TextUtil.md5(url)+".apk");

    	final String targetPath = file.getAbsolutePath();
    	
        // Passing this as the tag is what lets the callbacks below find the listener, and the
        // absolute target path is given as the file name.
        FileRequestBuilder builder = new FileRequestBuilder(this, url)
                .setRetryCount(0)
                .setFileName(targetPath)
                .setProgressEnabled(true);
        RequestManager.getInstance().submitUrl(builder, new RequestCallback() {
       	 @Override
	        public void onSuccess(Object tag, ApiResponse resp, boolean fromCache, String savePath) {
	       	 	if (tag instanceof ApkDownloader) {
	       	 		ApkDownloader downloader = (ApkDownloader) tag;
	       	 		if (downloader.listener != null) {
	       	 			downloader.listener.onSuccess(url, savePath);
	       	 		}
	       	 	}
	        }
       	 
       	 @Override
       	 public void onProgress(Object tag, long total, long current, String savePath) {
       		if (tag instanceof ApkDownloader) {
       			ApkDownloader downloader = (ApkDownloader) tag;
       			if (downloader.listener != null) {
       				// The third argument is the request URL, named savePath here.
       				downloader.listener.onProgress(total, current, savePath);
       			}
       		}
       	 }

            @Override
            public void onFailure(Object tag, boolean fromCache, String savePath, String msg) {
            	if (tag instanceof ApkDownloader) {
            		ApkDownloader downloader = (ApkDownloader) tag;
            		if (downloader.listener != null) {
            			// Only the message reaches the listener, and the URL and savePath are
            			// dropped.
            			downloader.listener.onError(msg);
            		}
            	}
            }
        });
    }
    
    public void setListener(DownloadListener listener){
    	this.listener = listener;
    }
    
    public static interface DownloadListener{
    	public void onSuccess(String url, String path);
    	public void onProgress(long total, long current, String url);
    	public void onError(String msg);
    }
}
