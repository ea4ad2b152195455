/*
 * Captures the device screen through a MediaProjection and hands each frame to api for sharing,
 * running as a foreground service. onCreate builds the notification from the static mActivity,
 * mContext, contentTitle and contentText, so these must be set before the service is created; it
 * also registers a configuration-change receiver. onStartCommand reads the projection grant,
 * capture size and mode from intent extras and starts one of two paths. With "usegl" true, a
 * VirtualDisplay renders into a SurfaceTexture owned by SurfaceTextureHelper and each OES texture
 * is forwarded as a texture or read back to YUV. Otherwise it renders into an RGBA ImageReader
 * whose images are repacked into a byte array. Rotation swaps the size and rebuilds the display
 * for the active path, and onDestroy tears that path down through stopScreenCapture.
 */
package com.alvivan.voiceengine;

import androidx.annotation.RequiresApi;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.alvivan.mixers.GLESVideoMixer;
import com.alvivan.voiceengine.video.SurfaceTextureHelper;

import java.nio.ByteBuffer;

@RequiresApi(21)
public class ScreenRecorderService extends Service {

    private static final String TAG = ScreenRecorderService.class.getSimpleName();

    /**
     * onStartCommand starts capture only when the "reqcode" extra equals this value; other values
     * just promote the service to the foreground.
     */
    public static int SCREEN_RECODER_REQUEST_CODE = 33;
    public static final int NOTICE_ID = 233;
    /**
     * Read only in onCreate; if either is null there, the exception is caught, no notification is
     * built and onStartCommand skips startForeground.
     */
    public static Context mContext;
    public static Activity mActivity;
    /**
     * Read once in onCreate, so changing them after the service exists does not alter the shown
     * notification.
     */
    public static String contentTitle = "";
    public static String contentText = "";

    /**
     * Set from api.getUseGL() at each GL-mode start; picks between passing the texture straight
     * through and reading it back to YUV.
     */
    public boolean mIsHwEncodeEnable = false;

    public Notification notification;
    public Notification.Builder builder;

    private final String CHANNEL_ID = "ScreenRecorderService";
    private final String CHANNEL_NAME = "ScreenRecorderService";

    /**
     * Stays null until an onStartCommand with a non-null intent sets it; it selects the GL or RGB
     * path for rotation rebuilds and for teardown.
     */
    private Boolean mUseGl;
    private final boolean useStandaloneGLESContext = false;

    private  MediaProjectionManager projectionManager;
    private  MediaProjection mMediaProjection;
    private  VirtualDisplay mVirtualDisplay;
    private  int mResultCode;
    private  Intent mResultData;
    private OrientationReciver mOrientationReciver;

    private MediaProjectionCallback mMediaProjectionCallback;
    private SurfaceTextureHelper surfaceTextureHelper;
    private ImageReader.OnImageAvailableListener imageListener = null;
    private ImageReader mImageReader = null;

    /**
     * Current virtual display size, swapped on rotation; mCaptureWidth and mCaptureHeight keep the
     * size requested in the intent as the reference for both orientations.
     */
    private int mWidth = 1080;
    private int mHeight = 1920;
    private int mCaptureWidth = 1080;
    private int mCaptureHeight = 1920;
    private long lastCaptureTime = 0;

    private int mFps = 30;
    private boolean mIsRecorderStarted = false;

    /**
     * Per-second counters for the fps log, shared by both capture paths.
     */
    private long captureFrameCount = 0;
    private long inputFrameCount = 0;
    private long lastFpsCheckTime = 0;
    /**
     * Direct buffer reused across GL-mode frames and only reallocated when a frame needs more
     * room.
     */
    private ByteBuffer yuvBuffer = null;

    public ScreenRecorderService() {

    }

    /**
     * Removes any earlier receiver first so one receiver at a time is meant to be registered.
     */
    private void addOrientationListener() {
        removeOrientationListener();

        mOrientationReciver = new OrientationReciver();
        IntentFilter orientationFilter = new IntentFilter();
        // CONFIGURATION_CHANGED also fires for non-rotation changes; onReceive reads the rotation
        // itself and orientationChange ignores a size that has not changed.
        orientationFilter.addAction("android.intent.action.CONFIGURATION_CHANGED");
        registerReceiver(mOrientationReciver, orientationFilter);
    }

    private void removeOrientationListener() {
        if (mOrientationReciver != null) {
            unregisterReceiver(mOrientationReciver);
        }
    }

    public class OrientationReciver extends BroadcastReceiver {

        private OrientationReciver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // getRotation returns 0 to 3, so multiplying by 90 gives degrees, e.g. ROTATION_270 =
            // 3 gives 270.
            int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
            Log.i(TAG, "onReceive Orientation: " + rotation);

            // Landscape swaps the requested size, e.g. a 1080x1920 request becomes 1920x1080 for
            // both the virtual display and api; portrait restores 1080x1920. The net resolution
            // call runs on every broadcast, even when the size is unchanged.
            if (rotation == 90 || rotation == 270) {
                orientationChange(rotation, mCaptureHeight, mCaptureWidth);
                api.setVideoNetResolutionForShare(mCaptureHeight, mCaptureWidth);
            }else {
                orientationChange(rotation, mCaptureWidth, mCaptureHeight);
                api.setVideoNetResolutionForShare(mCaptureWidth, mCaptureHeight);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        // Started-only service; returning null means clients cannot bind.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        // Notification setup is guarded by a catch-all; on failure notification stays null and the
        // service never enters the foreground.
        try {
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(Intent.ACTION_MAIN);
            // Tapping the notification opens the class of mActivity as a launcher entry.
            notificationIntent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
            notificationIntent.setClass(this, mActivity.getClass());
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Resources res = mContext.getResources();
            // The icon is looked up by name in mContext's package; getIdentifier returns 0 when no
            // such resource exists.
            int drawableId = res.getIdentifier("ic_launcher", "mipmap", mContext.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  // Android 8以上版本
                NotificationChannel mChannel = null;
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // A minimum-importance channel with lights and sound off keeps the ongoing
                // notification quiet; creating a channel whose id already exists updates it.
                mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
                mChannel.enableLights(false);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mChannel.setSound(null,null);
                notificationManager.createNotificationChannel(mChannel);

                this.builder = new Notification.Builder(this, CHANNEL_ID);
                notification = this.builder.setSmallIcon(drawableId)
                        .setContentText(contentText)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), drawableId))
                        .setContentTitle(contentTitle)
                        .setContentIntent(pendingIntent).build();
            }  else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {   //4.3-7.1
                // With the class requiring API 21, this branch covers every release below O;
                // vibration, sound and lights are suppressed explicitly because there is no
                // channel.
                this.builder = new Notification.Builder(this);
                this.builder.setSmallIcon(drawableId).setVibrate(null)
                        .setVibrate(new long[]{0L}).setSound(null)
                        .setLights(0, 0, 0)
                        .setDefaults(8);
                this.builder.setContentTitle(contentTitle);
                this.builder.setContentText(contentText);
                this.builder.setContentIntent(pendingIntent);
                notification = this.builder.build();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // The receiver is live before capture starts; until mIsRecorderStarted is true,
        // orientationChange only stores the new size.
        addOrientationListener();
        // One callback instance serves every projection this service creates and is unregistered
        // in both stop methods.
        mMediaProjectionCallback = new MediaProjectionCallback();
    }

    @Override
    public void onDestroy() {
        try {
            // Capture is torn down first, then the receiver and notification; any exception is
            // caught so super.onDestroy still runs in finally.
            stopScreenCapture();
            removeOrientationListener();
            stopForeground(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {    //Android 4.3之后使用
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTICE_ID);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            super.onDestroy();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs before the intent is checked, so every start command promotes the service whenever
        // a notification was built.
        try {
            if (notification != null)
                startForeground(NOTICE_ID, notification);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // A null intent arrives when the system restarts a sticky service, which is what
        // super.onStartCommand requests; there is no grant to use, so nothing starts.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // "code" is the result of the screen-capture permission activity; -1 equals
        // Activity.RESULT_OK, the only value accepted below.
        mResultCode = intent.getIntExtra("code", -1);
        mResultData = intent.getParcelableExtra("data");
        mUseGl = intent.getBooleanExtra("usegl", false);
        mWidth  = intent.getIntExtra("width", 1080);
        mHeight = intent.getIntExtra("height", 1920);
        // The requested size is kept as the reference that rotation swaps from.
        mCaptureWidth = mWidth;
        mCaptureHeight = mHeight;
        mFps = intent.getIntExtra("fps", 15);

        int requestCode = intent.getIntExtra("reqcode", 0);
        Log.i(TAG, "screen service code:"+mResultCode+", request code:"+requestCode+", usegl:"+mUseGl);
        Log.i(TAG, "screen service width:"+mWidth+", height:"+mHeight+", fps:"+mFps);
        if (requestCode == SCREEN_RECODER_REQUEST_CODE) {
            if (mResultCode == -1) {
                projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                // The grant in mResultData is turned into a projection; a null result is logged as
                // a failure.
                mMediaProjection = projectionManager.getMediaProjection(mResultCode, mResultData);

                if (mMediaProjection != null) {
                    if (mUseGl) {
                        Log.i(TAG, "Ready to texture screen record!!");
                        mIsHwEncodeEnable = api.getUseGL();

                        // A helper left by an earlier start is disposed first so repeated starts
                        // do not keep a second capture thread.
                        if (surfaceTextureHelper != null) {
                            surfaceTextureHelper.stopListening();
                            surfaceTextureHelper.dispose();
                            surfaceTextureHelper = null;
                        }

                        // The helper's EGL context is created sharing GLESVideoMixer's context, so
                        // the OES texture it fills can be used from that context.
                        surfaceTextureHelper = SurfaceTextureHelper.create("AlvivanCaptureThread", GLESVideoMixer.getInstance().sharedEGLBaseContext());

                        // Passing the helper's handler makes onStop run on the capture thread.
                        mMediaProjection.registerCallback(mMediaProjectionCallback, surfaceTextureHelper.getHandler());
                        // Display creation is posted to the capture thread; mIsRecorderStarted
                        // turns true only once this runs, so a rotation before then just updates
                        // the size fields.
                        surfaceTextureHelper.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The SurfaceTexture buffer size must match the virtual display
                                // size so frames arrive at mWidth by mHeight.
                                surfaceTextureHelper.getSurfaceTexture().setDefaultBufferSize(mWidth, mHeight);
                                Surface surface = new Surface(surfaceTextureHelper.getSurfaceTexture());

                                mVirtualDisplay = mMediaProjection.createVirtualDisplay("alvivan_screen",
                                        mWidth, mHeight, DisplayMetrics.DENSITY_HIGH, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION, surface, null, null);

                                surfaceTextureHelper.startListening(onFrameAvailableListener);
                                surfaceTextureHelper.returnTextureFrame();
                                mIsRecorderStarted = true;
                                Log.d(TAG, "Start ScreenRecorderInterface success !!");
                            }
                        });
                    } else {
                        Log.i(TAG, "Ready to rgb screen record!!");
                        if (mImageReader != null) {
                            mImageReader.close();
                            mImageReader = null;
                        }
                        // RGBA reader holding at most two images; the listener uses
                        // acquireLatestImage, so older queued frames are dropped.
                        mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
                        // A null handler delivers projection callbacks on the calling thread's
                        // looper, the main thread for onStartCommand.
                        mMediaProjection.registerCallback(mMediaProjectionCallback, null);

                        DisplayMetrics metrics = new DisplayMetrics();
                        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                        //得到当前屏幕的像素密度
                        int mScreenDensity = metrics.densityDpi;
                        // Uses the real screen density, whereas the GL path uses DENSITY_HIGH.
                        mVirtualDisplay = mMediaProjection.createVirtualDisplay("screen", mWidth, mHeight, mScreenDensity,
                                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(),
                                null, null);
                        imageListener = new ImageListener();
                        // With a null handler, image callbacks also arrive on the main looper.
                        mImageReader.setOnImageAvailableListener(imageListener, null);
                        mIsRecorderStarted = true;
                    }

                    Log.i(TAG, "Start ScreenRecorder service success !!");
                } else {
                    Log.e(TAG, "Start ScreenRecorder service failed 1 !!");
                }
            } else {
                Log.e(TAG, "Start ScreenRecorder service failed invalid result code !!");
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on the helper's thread per texture frame: counts it, posts the forwarding or YUV
     * readback to the same handler, then returns the frame to the helper.
     */
    private SurfaceTextureHelper.OnTextureFrameAvailableListener onFrameAvailableListener =
            new SurfaceTextureHelper.OnTextureFrameAvailableListener() {
                @Override
                public void onTextureFrameAvailable(int oesTextureId, float[] transformMatrix, long timestampNs) {
                    captureFrameCount++;
                    long currTime = System.currentTimeMillis();
                    // Once at least 1000 ms have passed, both counts are logged and reset; the
                    // current frame is then counted as the first input of the new window.
                    if ((currTime - lastFpsCheckTime) >= 1000) {
                        Log.d(TAG, "texture capture fps:"+captureFrameCount+", input fps:"+inputFrameCount);
                        captureFrameCount = 0;
                        inputFrameCount = 0;
                        lastFpsCheckTime = currTime;
                    }

                    inputFrameCount++;

                    // The GPU path forwards the texture id and its transform matrix without any
                    // readback.
                    if(mIsHwEncodeEnable) {
                        surfaceTextureHelper.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // currTime is wall-clock milliseconds, passed instead of the
                                // frame's timestampNs.
                                api.inputVideoFrameGLESForshare(oesTextureId, transformMatrix, mWidth, mHeight, 7,0,0, currTime);
                            }
                        });
                    } else {
                        // stride rounds width up to a multiple of 8: 1080 stays 1080, 1082 becomes
                        // 1088. For 1080x1920 the buffer needs (1920 + 960) * 1080 = 3,110,400
                        // bytes, equal to yuvSize when width is a multiple of 8 and height is
                        // even.
                        final int stride = (mWidth + 7) / 8 * 8;
                        final int yuvSize = mWidth * mHeight * 3 / 2;
                        int chromaHeight = (mHeight + 1) / 2;
                        int size = (mHeight + chromaHeight) * stride;

                        // Reallocated only when too small, so after a rotation to the same pixel
                        // count the existing buffer is reused.
                        if (yuvBuffer == null || yuvBuffer.capacity() < size) {
                            yuvBuffer = ByteBuffer.allocateDirect(size);
                        }

                        // The readback is posted rather than run inline, and every posted task
                        // writes into the same yuvBuffer.
                        surfaceTextureHelper.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // textureToYUV writes rows of stride bytes into yuvBuffer, and
                                    // api then receives yuvSize bytes from it.
                                    surfaceTextureHelper.textureToYUV(yuvBuffer, mWidth, mHeight, stride, oesTextureId, transformMatrix);
                                    api.inputVideoFrameByteBufferForShare(yuvBuffer, yuvSize, mWidth, mHeight, 12,0,0, currTime);
                                } catch (Throwable ex) {
                                    Log.e(TAG, ex.toString());
                                }
                            }
                        });
                    }

                    lastCaptureTime = currTime;
                    surfaceTextureHelper.returnTextureFrame();
                }
            };

    @RequiresApi(19)
    public class ImageListener implements ImageReader.OnImageAvailableListener {
        private ImageListener() {
        }

        public void onImageAvailable(ImageReader reader) {
            try {
                captureFrameCount++;
                long currTime = System.currentTimeMillis();
                if ((currTime - lastFpsCheckTime) >= 1000) {
                    Log.d(TAG, "argb capture fps:"+captureFrameCount+", input fps:"+inputFrameCount);
                    captureFrameCount = 0;
                    inputFrameCount = 0;
                    lastFpsCheckTime = currTime;
                }

                inputFrameCount++;

                // Returns null when no new image is ready; the fps counters have already advanced
                // in that case.
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    Image.Plane plane = planes[0];
                    int width = image.getWidth();
                    int height = image.getHeight();
                    ByteBuffer buffer = plane.getBuffer();
                    // The plane buffer holds rows getRowStride bytes apart, each beginning with
                    // width * 4 pixel bytes followed by any padding.
                    byte[] bytes = new byte[buffer.capacity()];
                    buffer.get(bytes);
                    int size = width * height * 4;
                    byte[] rgba = new byte[size];

                    // copy row by row to drop the row padding
                    int src_p = 0;
                    int dst_p = 0;
                    // Example: width 1080 gives 4320 pixel bytes per row; with a row stride of
                    // 4352, 32 padding bytes per row are skipped, and 1920 rows give 8,294,400
                    // packed bytes.
                    for(int j = 0; j < height; ++j) {
                        System.arraycopy(bytes, src_p, rgba, dst_p, width * 4);
                        dst_p += width * 4;
                        src_p += plane.getRowStride();
                    }

                    api.inputVideoFrameForShare(rgba, rgba.length, width, height, 11,0,0, currTime);
                    lastCaptureTime = currTime;
                    // Closing returns the image to the reader, which can hold only two at once.
                    image.close();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Nothing happens when the size is unchanged; while capture is not running, only the size
     * fields change, and the next onStartCommand overwrites them from its intent.
     */
    public void orientationChange(int orientation, int width, int height) {
        if (mWidth != width || mHeight != height) {
            mHeight = height;
            mWidth = width;

            if (mIsRecorderStarted) {
                if (mUseGl) {
                    recreateVirtualDisplayGLES();
                } else {
                    recreateVirtualDisplayRGB();
                }
            }
        }
    }

    @RequiresApi(21)
    public class MediaProjectionCallback extends MediaProjection.Callback {
        private MediaProjectionCallback() {
        }

        @Override
        public void onStop() {
            Log.d(TAG, "MediaProjectionCallback onStop()");
            super.onStop();
            if(mVirtualDisplay != null) {
                mVirtualDisplay.release();
            }

            MediaProjection mp = mMediaProjection;
        }
    }

    @RequiresApi(19)
    private boolean recreateVirtualDisplayGLES() {
        // Needs an existing display and helper, else returns false with only the size fields
        // updated; it reuses the running projection and helper rather than creating new ones.
        if (mVirtualDisplay != null && surfaceTextureHelper != null) {
            mVirtualDisplay.release();
            surfaceTextureHelper.getSurfaceTexture().setDefaultBufferSize(mWidth, mHeight);
            Surface surface = new Surface(surfaceTextureHelper.getSurfaceTexture());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;
                mVirtualDisplay = mMediaProjection.createVirtualDisplay("alvivan_screen",
                        mWidth, mHeight, DisplayMetrics.DENSITY_HIGH, flags, surface, null, null);
            }

            return true;
        }

        return false;
    }

    @RequiresApi(21)
    private boolean recreateVirtualDisplayRGB() {
        // An ImageReader's size is fixed at creation, so a new reader is built at the new size
        // after the old display is released.
        if (mVirtualDisplay != null && mImageReader != null) {
            mVirtualDisplay.release();

            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
            mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);

            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            int mScreenDensity = metrics.densityDpi;
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("screen", mWidth, mHeight, mScreenDensity,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(),
                    null, null);

            // The new reader needs its own listener; the old one was attached to the closed
            // reader.
            imageListener = new ImageListener();
            mImageReader.setOnImageAvailableListener(imageListener, null);
            return true;
        }

        return false;
    }

    @RequiresApi(21)
    public boolean stopScreenCapture() {
        // The path comes from mUseGl as set by the last start intent.
        if (mUseGl) {
            return stopScreenCaptureGLES();
        } else {
            return stopScreenCaptureRGB();
        }
    }

    @RequiresApi(21)
    public boolean stopScreenCaptureRGB() {
        Log.i(TAG, "STOP Screen Capture!!");

        // The reader is closed and nulled, so a later start or rebuild creates a fresh one.
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }

        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }

        // Unregistering before stop() keeps MediaProjectionCallback.onStop from running during
        // this teardown.
        MediaProjection mp = mMediaProjection;
        if(mp != null) {
            mp.unregisterCallback(mMediaProjectionCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }

        // Clearing the flag makes later rotations only store sizes; api is then told frame input
        // has ended.
        mIsRecorderStarted = false;
        api.stopInputVideoFrameForShare();
        return true;
    }

    @RequiresApi(21)
    public boolean stopScreenCaptureGLES() {
        Log.i(TAG, "STOP Screen Capture use GLES");

        // The helper is disposed and nulled, so the next GL-mode start creates a new capture
        // thread and texture.
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.stopListening();
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }

        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }

        MediaProjection mp = mMediaProjection;
        if(mp != null) {
            mp.unregisterCallback(mMediaProjectionCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }

        mIsRecorderStarted = false;
        api.stopInputVideoFrameForShare();
        return true;
    }
}
