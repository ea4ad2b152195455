/*
 * Runs one HttpRequest on an AsyncTask and turns the result into a cached bitmap or GIF, reporting
 * back through an ImageCallback. doInBackground chooses between a local path, cached bytes and a
 * network fetch according to request.loadMode. loadBitmap then decodes the data and stores it in
 * BitmapCache under the request's fileName. Progress and early cached results go through
 * publishProgress to onProgressUpdate, and the final result goes to onPostExecute, both on the
 * main thread. There deliverResult parses API text and calls the matching callback. The view is
 * held weakly, so callbacks may get null once it is gone.
 */
package app.download;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.util.ImageUtils;
import app.util.ScreenUtils;

import cache.BitmapCache;
import cache.CacheManager;

import app.callback.FinishedCallback;
import app.callback.ImageCallback;
import app.callback.LoadCallback;
import app.callback.RequestCallback;

import pl.droidsonroids.gif.GifDrawable;
import com.alvotor.ui.MaskImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;

public abstract class ImageTask extends AsyncTask<Void, Object, Object> {
    public WeakReference<Object> viewRef;
    public HttpRequest request;
    public ImageCallback callback;
    public FinishedCallback finishedCallback;

    public void cancelRequest() {
        if (request != null) {
            request.cancel();
        }
    }

    public ImageTask setCallback(ImageCallback callback) {
        this.callback = callback;
        return this;
    }

    public ImageTask setFinishedCallback(FinishedCallback finishedCallback) {
        this.finishedCallback = finishedCallback;
        return this;
    }

    /**
     * Publishes two values, loaded then total, and onProgressUpdate tells this case from a
     * one-value result by count. Autoboxing turns them into Long, which the casts there expect.
     */
    public void reportProgress(long loaded, long total) {
        publishProgress(loaded, total);
    }

    @Override
    public Object doInBackground(Void... params) {
        String url_str = request.getUrl();
        // The first four characters are compared with http below, so shorter URLs are rejected
        // here.
        if (TextUtils.isEmpty(url_str) || url_str.length() < 4) {
            return null;
        }

        boolean getRequest = request.method.equals(HttpRequest.METHOD_GET);
        if (!getRequest) {
            // non-GET requests always go straight to the network
            request.loadMode = 0;
        }

        Object cachedData = null;
        boolean loadNeedCache = true;
        boolean isJpg = false;
        // A video URL without a key skips loading: cachedData stays null and loadBitmap builds a
        // thumbnail from the URL. skipNetwork is set so that loadBitmap's store check passes.
        if (ScreenUtils.isVideoFile(url_str) && TextUtils.isEmpty(request.key)) {
            request.skipNetwork = true;
            loadNeedCache = false;
        } else {
            // Any URL not starting with http, in any case, is treated as a local path, while https
            // also matches here. isJpg is set only on this path, from .jpg or .jpeg anywhere in
            // the lowercased string.
            if (!url_str.substring(0, 4).equalsIgnoreCase("http")) {
                String path_lower = url_str.toLowerCase();
                isJpg = path_lower.indexOf(".jpg") > -1 || path_lower.indexOf(".jpeg") > -1;
                request.isLocalFile = true;
                request.fromLocal = true;
                cachedData = url_str.replace("file://", "").replace("#blur", "");
            } else {
                switch (request.loadMode) {
                    case 3:
                        // cache only
                        cachedData = request.loadCachedBytes(request.offset);
                        break;
                    case 0:
                        // network only
                        cachedData = request.fetch(this);
                        loadNeedCache = false;
                        break;
                    case 4:
                        // network, then cached copy
                        cachedData = request.fetch(this);
                        // If fetch did not set skipNetwork, the copy is reread from the cache at
                        // request.offset; otherwise the fetched data is used as it is.
                        if (!request.skipNetwork) {
                            cachedData = request.loadCachedBytes(request.offset);
                        } else {
                            loadNeedCache = false;
                        }
                        break;
                    case 1:
                        // cached copy, then network unless served locally
                        cachedData = request.loadCachedBytes(request.offset);

                        // This step is skipped when the request is marked fromLocal. The reread
                        // after the fetch starts at offset 0, not at request.offset.
                        if (!request.fromLocal) {
                            cachedData = request.fetch(this);
                            if (!request.skipNetwork) {
                                cachedData = request.loadCachedBytes(0);
                            }
                            loadNeedCache = false;
                        }
                        break;
                    case 2:
                        // show cached copy first, then network
                        HttpRequest r = request;

                        cachedData = request.loadCachedBytes(r.offset);
                        if (cachedData != null) {
                            // Published as a single value, which onProgressUpdate delivers to the
                            // callback as a local result before the fetch below replaces
                            // cachedData.
                            Object result = loadBitmap(url_str, cachedData, false, true);
                            if (result != null) {
                                publishProgress(result);
                            }
                        }

                        cachedData = request.fetch(this);
                        loadNeedCache = false;

                        break;
                    // Any other loadMode loads nothing, so cachedData stays null.
                    default:
                        loadNeedCache = false;
                        break;
                }
            }
        }

        // loadBitmap returns the fileName when it handled the data; otherwise the raw data is
        // returned.
        Object result = loadBitmap(url_str, cachedData, isJpg, loadNeedCache);
        if (result != null) {
            return result;
        } else {
            return cachedData;
        }

    }

    /**
     * Returns null when there is neither data nor a video URL, when the needStore rules below say
     * no, or when request.saveToCache is off. Otherwise it returns request.fileName, even when
     * decoding fails. On Android 10 and later, a live MaskImageView with lastFrameTime above 0
     * replaces the video check with its paused flag. It also gives a MediaStore id for loading by
     * content URI. Here cachedData is used as a String file path.
     */
    public final Object loadBitmap(String url_str, Object cachedData, boolean isJpg, boolean loadNeedCache) {
        boolean isVideo = ScreenUtils.isVideoFile(url_str);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (viewRef != null) {
                Object view_obj = viewRef.get();
                if (view_obj != null && view_obj instanceof MaskImageView) {
                    MaskImageView maskImageView = (MaskImageView) view_obj;
                    if (maskImageView.lastFrameTime > 0) {
                        isVideo = maskImageView.paused;
                    }
                }
            }
        }
        if (!isVideo && cachedData == null) {
            return null;
        }

        boolean needStore = false;
        // loadMode 2 needs fromLocal together with loadNeedCache, while other modes take fromLocal
        // alone. skipNetwork turns storing on in every mode.
        if (request.loadMode == 2) {
            if (request.fromLocal && loadNeedCache) {
                needStore = true;
            }
            if (request.skipNetwork) {
                needStore = true;
            }
        } else {
            if (request.fromLocal) {
                needStore = true;
            }
            if (request.skipNetwork) {
                needStore = true;
            }
        }

        if (!request.saveToCache || !needStore) {
            return null;
        }
        // request.isGif must already be true and the URL must name a GIF. A GifDrawable with error
        // code 0 is kept on the request; anything else clears isGif, and the bitmap path below
        // runs.
        if (request.isGif && ScreenUtils.isGifFile(url_str)) {
            try {
                GifDrawable gifDrawable = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (viewRef != null) {
                        Object view_obj = viewRef.get();
                        if (view_obj != null && view_obj instanceof MaskImageView) {
                            MaskImageView maskImageView = (MaskImageView) view_obj;
                            if (maskImageView.lastFrameTime > 0) {
                                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, maskImageView.lastFrameTime);
                                if (uri != null) {
                                    gifDrawable = new GifDrawable(maskImageView.getContext().getContentResolver(), uri);
                                }
                            }
                        }
                    }
                }
                if (gifDrawable == null) {
                    gifDrawable = new GifDrawable((String) cachedData);
                }
                if (gifDrawable.getError().getErrorCode() == 0) {
                    request.isGif = true;
                    request.gifDrawable = gifDrawable;
                } else {
                    request.isGif = false;
                }
            } catch (IOException e) {
                request.isGif = false;
            }
        } else {
            request.isGif = false;
        }
        // Videos get a thumbnail written under the URL's cache path, and still images are decoded
        // scaled to targetWidth by targetHeight.
        if (!request.isGif) {
            Bitmap bm = null;
            final int targetWidth = request.targetWidth;
            final int targetHeight = request.targetHeight;
            if (!isVideo) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (viewRef != null) {
                        Object view_obj = viewRef.get();
                        if (view_obj != null && view_obj instanceof MaskImageView) {
                            MaskImageView maskImageView = (MaskImageView) view_obj;
                            if (maskImageView.lastFrameTime > 0) {
                                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, maskImageView.lastFrameTime);
                                if (uri != null) {
                                    bm = ImageUtils.loadBitmapFromUri(maskImageView.getContext(), uri, targetWidth, targetHeight, isJpg);
                                }
                            }
                        }
                    }
                }
                if (bm == null) {
                    bm = ImageUtils.decodeScaledBitmap((String) cachedData, targetWidth, targetHeight, isJpg);
                }
            } else {
                String cacheName = CacheManager.getInstance().getCachePath(url_str);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (viewRef != null) {
                        Object view_obj = viewRef.get();
                        if (view_obj != null && view_obj instanceof MaskImageView) {
                            MaskImageView maskImageView = (MaskImageView) view_obj;
                            if (maskImageView.lastFrameTime > 0) {
                                Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, maskImageView.lastFrameTime);
                                if (uri != null) {
                                    bm = ImageUtils.loadBitmapFromUri(maskImageView.getContext(), uri, targetWidth, targetHeight, isJpg);
                                    if (bm == null) {
                                        bm = ImageUtils.createVideoThumbnail(maskImageView.getContext(), uri, cacheName, targetWidth, targetHeight);
                                    }
                                }
                            }
                        }
                    }
                }
                if (bm == null) {
                    bm = ImageUtils.createVideoThumbnail(url_str, cacheName, targetWidth, targetHeight);
                }
            }
            // A decoded bitmap goes to BitmapCache under both the URL and fileName, and a failed
            // decode removes the URL from CacheManager.
            if (bm != null) {
                BitmapCache.getInstance().put(bm, request.getUrl(), request.fileName, request.saveToDisk);
            } else {
                CacheManager.getInstance().remove(url_str);
            }
        }
        return request.fileName;
    }

    /**
     * For API requests the result is parsed into apiResponse first. If that throws, onFailure gets
     * the raw text and nothing else is called.
     */
    public final void deliverResult(Object result, boolean isFromLocal) {
        // Only LoadCallback and RequestCallback get a success call here. LoadCallback receives the
        // raw text and RequestCallback the parsed ApiResponse.
        if (callback != null) {
            if (request.apiResponse != null) {
                try {
                    this.request.apiResponse.setBody((String) result);
                    request.apiResponse.parse();
                } catch (Exception e) {
                    callback.onFailure(viewRef == null ? null : viewRef.get(),
                            isFromLocal,
                            result == null ? null : (String) result,
                            request.getUrl());
                    return;
                }
            }
            if (callback instanceof LoadCallback) {
                LoadCallback loadCallback = (LoadCallback) callback;
                loadCallback.onComplete(viewRef != null ? viewRef.get() : null,
                        request,
                        isFromLocal,
                        (String) result,
                        request.getUrl());
            } else if (callback instanceof RequestCallback) {
                RequestCallback requestCallback = (RequestCallback) callback;
                requestCallback.onSuccess(viewRef != null ? viewRef.get() : null, request.apiResponse,
                        isFromLocal,
                        (String) result);
            }
        }
    }

    @Override
    public void onPostExecute(Object result) {
        if (isCancelled()) {
            return;
        }

        if (callback != null) {
            // isLocalFile is set by doInBackground for non-http URLs and cleared at the start of
            // fetch.
            boolean isFromCache = request.isLocalFile;

            // Read as (not local and skipNetwork) or (local and fromLocal). These go through
            // deliverResult, and everything else gets onFailure.
            if (!isFromCache && request.skipNetwork || isFromCache && request.fromLocal) {
                deliverResult(result, isFromCache);
            } else {
                callback.onFailure(viewRef == null ? null : viewRef.get(), request.isLocalFile, result == null ? null : (String) result, request.getUrl());
            }
        }
        // A cancelled task returns above, so it sends no finish notice, and saveToCache tasks
        // never send one.
        if (finishedCallback != null && !request.saveToCache) {
            finishedCallback.onFinished(request.getUrl());
        }
    }

    @Override
    public void onProgressUpdate(Object... values) {
        if (isCancelled()) {
            return;
        }
        // One value is an early cached result from loadMode 2. Two values are loaded and total
        // from reportProgress, passed to onProgress with total first, then loaded.
        if (values.length == 1) {
            if (callback != null) {
                deliverResult(values[0], true);
            }
        } else if (values.length == 2) {
            //deliver progress
            if (callback != null) {
                callback.onProgress(viewRef == null ? null : viewRef.get(), (Long) values[1], (Long) values[0], request.url);
            }
        }
    }
}
