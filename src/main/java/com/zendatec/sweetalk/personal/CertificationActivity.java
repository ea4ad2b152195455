/*
 * Drives a certification checklist with four steps: video, avatar, profile details and phone. On
 * create it fetches the user's profile, copies it into fields, then fetches the video and review
 * status, and finally calls updateButtons to mark each step done or pending and to choose between
 * the apply button and the status text. Pending steps open other screens. The video step records a
 * clip, uploads the file and then registers the returned key, with each network stage retried
 * twice before a dialog appears. While the screen lives, EventBus events update single fields and
 * re-render, and every network callback ignores results once the activity is destroyed.
 */
package com.zendatec.sweetalk.personal;

import app.util.FileUtils2;
import app.util.TextUtil;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;

import b6.ApplyCertificationRequest;
import app.moments2.InviteAuthRequest;
import app.moments2.SetVideoAuthRequest;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.WebViewActivity;
import com.zendatec.sweetalk.photo.PhotoItem;

import com.alvotor.json.JsonBuilder;

import app.callback.RequestCallback;
import app.callback.UploadListener;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.download.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import toast.ToastUtils;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import app.config.ApiUrls;

import model.CustomerInfo;

import userprofile.ProfileItem;
import userprofile.PacketType;
import userprofile.StringEvent;

import w5.CertificationInfoRequest;

import app.popup.DialogBuilder;

public class CertificationActivity extends SlideActivity {

    /**
     * Value replayed by the user-confirmed retry: the local file path for an upload retry, or the
     * server key for a submit retry. Both retry paths share this field and pendingIndex, so the
     * most recent failure decides what is retried.
     */
    private String pendingPath;

    /**
     * Index carried through upload and submit; the only starting value in this class is 0, from
     * onActivityResult.
     */
    private int pendingIndex;

    /**
     * Url kept for the submit retry; submitPicture passes it along to retries but builds its
     * request from the key alone.
     */
    private String pendingUrl;

    /**
     * Set from the status response and set to 1 after a successful video submit; any value of 1 or
     * more renders the video step as done.
     */
    private int videoDone;

    /**
     * A non-empty value renders the phone step as done; it is not one of the fields isInfoComplete
     * counts.
     */
    private String realName;

    /**
     * This field and the other profile strings through industry feed isInfoComplete; they are
     * filled by the server load and later by the EventBus handlers.
     */
    private String city;

    private String cardType;

    private String cardNumber;

    /**
     * Both places that set it append + "", so once set it is never null; isInfoComplete still
     * skips the text "0".
     */
    private String frontPhoto;

    private String backPhoto;

    private String country;

    private String handheldPhoto;

    private String videoUrl;

    private String avatarUrl;

    private String signature;

    private String idNumber;

    private String education;

    private String occupation;

    private String industry;

    private String address;

    /**
     * Review status from the server. Any value above 0 hides the apply button, shows the status
     * text, and also renders the avatar step as done.
     */
    private int checkStatus;

    /**
     * A value of exactly 1 renders the avatar step as done. It is set from the server load and by
     * a PacketType event with minor 10.
     */
    private int avatarDone;

    private ASWTextView checkStatusView;

    private ASWButton applyButton;

    private ScrollView contentScroll;

    private ASWTextView nameView;

    private ASWTextView videoView;

    private ASWTextView avatarView;

    private ASWTextView phoneView;

    private View tipLayout;

    /**
     * Request code for the recording screen; onActivityResult acts only on results carrying it.
     */
    private final int requestCodeVideo = 109;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance closes at once instead of rebuilding, since none of the loaded state
        // is saved to the bundle; EventBus registration is also skipped on this path.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        
        setContentView(R.layout.activity_certification);
        final ASWTextView middleTextView = (ASWTextView) this.findViewById(R.id.middleTextView);
        applyButton = (ASWButton) this.findViewById(R.id.applyButton);
        checkStatusView = (ASWTextView) this.findViewById(R.id.checkStatusTV);
        contentScroll = (ScrollView) this.findViewById(R.id.scrollView);
        nameView = (ASWTextView) this.findViewById(R.id.nameTV);
        videoView = (ASWTextView) this.findViewById(R.id.videoTV);
        avatarView = (ASWTextView) this.findViewById(R.id.avatarTV);
        phoneView = (ASWTextView) this.findViewById(R.id.phoneTV);
        tipLayout = this.findViewById(R.id.tipLL);

        
        middleTextView.setText(R.string.sweetalk_certification);
        
       
        // The request runs asynchronously, so the click listeners below are attached before any
        // response can arrive.
        loadCertificationInfo();
        
        this.findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }

        });
        
        this.tipLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CertificationActivity.this, WebViewActivity.class);
                intent.putExtra("url", ApiUrls.getCertificationTipUrl());
                startActivity(intent);

            }

        });
        
        this.nameView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CertificationActivity.this, MeDetailActivity.class);
                // SINGLE_TOP with CLEAR_TOP brings an existing MeDetailActivity in the task to the
                // front, clearing what sits above it, instead of stacking a second copy; the
                // avatar step below opens the same screen the same way.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }

        });
        
        this.avatarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CertificationActivity.this, MeDetailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }

        });
        
        this.phoneView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CertificationActivity.this, BindPhoneActivity.class);
                startActivity(intent);
            }

        });
        
        this.videoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Recording is refused during an active call; only a tip is shown.
                if (APP.getInstance().isInCall()) {
                    APP.getInstance().showInCallTip();
                } else {
                    // A fresh random id goes with the save directory for each recording session.
                    final String guid = UUID.randomUUID().toString();
                    Intent intent = new Intent();
                    intent.setClass(CertificationActivity.this, CertificationVideoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("save_path", APP.getInstance().getVideoDir().getAbsolutePath());
                    intent.putExtra("guid", guid);
                    // Started for a result so that onActivityResult receives the recorded file and
                    // begins the upload.
                    startActivityForResult(intent, requestCodeVideo);

                    overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }

        });

        this.applyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The spinner stays up until the callback hides it on success or on failure.
                showLoading(getString(R.string.loading));
                ApplyCertificationRequest req = new ApplyCertificationRequest();
                RequestManager.getInstance()
                              .submitTarget(requestTag,
                                             new TextRequestBuilder(CertificationActivity.this, req).setPriority(0),
                                             new RequestCallback() {

                    @Override
                    public void onSuccess(Object object, ApiResponse response,
                                           boolean is_memory_cache, String raw) {
                        // The callback gets the activity back as object, so it checks the type and
                        // skips all UI work once the activity is destroyed.
                        if (object instanceof CertificationActivity) {
                            CertificationActivity activity = (CertificationActivity) object;
                            if (!activity.isActivityDestroyed()) {
                                activity.hideLoading();
                                ApplyCertificationRequest res = (ApplyCertificationRequest) response;
                                if (res != null) {
                                    // 2000 is the only code treated as success. After it, the
                                    // status text replaces the button right away, and the status
                                    // is then reloaded.
                                    if (res.code == ApiResponse.CODE_SUCCESS) {
                                        applyButton.setVisibility(View.GONE);
                                        checkStatusView.setVisibility(View.VISIBLE);
                                        activity.loadStatus(false);
                                    } else {
                                        // On a non-success code the server's message is shown, and
                                        // the button and status text stay as they were.
                                        ToastUtils.show(activity,
                                                                   res.msg);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Object object, boolean is_memory_cache,
                                        String err_msg, String url) {
                        if (object instanceof CertificationActivity) {
                            CertificationActivity activity = (CertificationActivity) object;
                            if (!activity.isActivityDestroyed()) {
                                activity.hideLoading();
                                ToastUtils.show(activity,
                                                           err_msg);
                            }
                        }
                    }

                    // Progress is not used for this text request.
                    @Override
                    public void onProgress(Object object, long total_bytes,
                                           long downloaded_bytes, String url) {

                    }

                });

            }

        });
        
        // The guard keeps the subscriber from being registered twice, which EventBus rejects with
        // an exception.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }

    }

    @Override
    public void onDestroy() {
        // Stops delivery to the three handlers below so that none runs after the activity is gone.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Counts the filled-in profile fields; ten or more count as complete.
     * 
     * @return whether enough profile fields are filled in
     */
    private boolean isInfoComplete() {
        // Fifteen fields are checked, so ten of fifteen must pass. For example, if only city,
        // cardType, country, address and handheldPhoto are set, count is 5 and the profile step
        // stays pending. Those five need only be non-empty; the other ten are also rejected when
        // they hold "0".
        int need_fields = 10;
        int count = 0;

        if (!TextUtils.isEmpty(this.city))
            count++;

        if (!TextUtils.isEmpty(this.cardType))
            count++;

        if (!TextUtils.isEmpty(this.country))
            count++;

        if (!TextUtils.isEmpty(this.cardNumber)
            && !this.cardNumber.equalsIgnoreCase("0"))
            count++;

        if (!TextUtils.isEmpty(this.frontPhoto)
            && !this.frontPhoto.equalsIgnoreCase("0"))
            count++;

        if (!TextUtils.isEmpty(this.backPhoto)
            && !this.backPhoto.equalsIgnoreCase("0"))
            count++;

        if (!TextUtils.isEmpty(this.handheldPhoto))
            count++;

        if (!TextUtils.isEmpty(this.videoUrl)
            && !this.videoUrl.equalsIgnoreCase("0"))
            count++;

        if (!TextUtils.isEmpty(this.avatarUrl)
            && !this.avatarUrl.equalsIgnoreCase("0"))
            count++;

        if (!TextUtils.isEmpty(this.signature)
            && !this.signature.equalsIgnoreCase("0"))
            count++;

        if (!TextUtils.isEmpty(this.idNumber)
            && !this.idNumber.equalsIgnoreCase("0"))
            count++;

        if (!TextUtils.isEmpty(this.address))
            count++;
        
        if (!TextUtils.isEmpty(this.education)
            && !this.education.equalsIgnoreCase("0"))
            count++;
        
        if (!TextUtils.isEmpty(this.occupation)
            && !this.occupation.equalsIgnoreCase("0"))
            count++;

        if (!TextUtils.isEmpty(this.industry)
            && !this.industry.equalsIgnoreCase("0"))
            count++;

        return count >= need_fields;
    }

    /**
     * Renders each step in one of two ways: done means disabled, with no background, gray text and
     * "completed"; pending means enabled, with the button background, white text and "to finish".
     * Any pending step clears enable_apply. It reads only fields, so it can run after a status
     * load or after any single event.
     */
    private void updateButtons() {
        boolean enable_apply = true;
        if (this.videoDone >= 1) {
            this.videoView.setEnabled(false);
            this.videoView.setBackgroundResource(0);
            this.videoView.setText(R.string.completed);
            this.videoView.setTextColor(androidx.core.content.ContextCompat.getColor(this,
                                                                        R.color.GrayColor));
        } else {
            this.videoView.setEnabled(true);
            this.videoView.setBackgroundResource(R.drawable.button_unlike_bg);
            this.videoView.setText(R.string.to_finish);
            this.videoView.setTextColor(androidx.core.content.ContextCompat.getColor(this,
                                                                        R.color.WhiteColor));
            enable_apply = false;
        }

        if (this.avatarDone == 1 || this.checkStatus > 0) {
            this.avatarView.setEnabled(false);
            this.avatarView.setBackgroundResource(0);
            this.avatarView.setText(R.string.completed);
            this.avatarView.setTextColor(androidx.core.content.ContextCompat.getColor(this,
                                                                          R.color.GrayColor));
        } else {
            this.avatarView.setEnabled(true);
            this.avatarView.setBackgroundResource(R.drawable.button_unlike_bg);
            this.avatarView.setText(R.string.to_finish);
            this.avatarView.setTextColor(androidx.core.content.ContextCompat.getColor(this,
                                                                          R.color.WhiteColor));
            enable_apply = false;
        }
        
        if (this.isInfoComplete()) {
            this.nameView.setEnabled(false);
            this.nameView.setBackgroundResource(0);
            this.nameView.setText(R.string.completed);
            this.nameView.setTextColor(androidx.core.content.ContextCompat.getColor(this,
                                                                        R.color.GrayColor));
        } else {
            this.nameView.setEnabled(true);
            this.nameView.setBackgroundResource(R.drawable.button_unlike_bg);
            this.nameView.setText(R.string.to_finish);
            this.nameView.setTextColor(androidx.core.content.ContextCompat.getColor(this,
                                                                        R.color.WhiteColor));
            enable_apply = false;
        }
        
        // The phone step's state comes from realName rather than from any phone value.
        if (!TextUtils.isEmpty(realName)) {
            this.phoneView.setEnabled(false);
            this.phoneView.setBackgroundResource(0);
            this.phoneView.setText(R.string.completed);
            this.phoneView.setTextColor(androidx.core.content.ContextCompat.getColor(this,
                                                                        R.color.GrayColor));
        } else {
            this.phoneView.setEnabled(true);
            this.phoneView.setBackgroundResource(R.drawable.button_unlike_bg);
            this.phoneView.setText(R.string.to_finish);
            this.phoneView.setTextColor(androidx.core.content.ContextCompat.getColor(this,
                                                                        R.color.WhiteColor));
            enable_apply = false;
        }
        
        // Once review status is positive, the status text shows even if some steps still look
        // pending. At status 0 the apply button appears only when all four steps are done;
        // otherwise both are hidden.
        if (this.checkStatus > 0) {
            this.applyButton.setVisibility(View.GONE);
            this.checkStatusView.setVisibility(View.VISIBLE);
        } else {
            if (enable_apply) {
                this.applyButton.setVisibility(View.VISIBLE);
                this.checkStatusView.setVisibility(View.GONE);   
            } else {
                this.applyButton.setVisibility(View.GONE);
                this.checkStatusView.setVisibility(View.GONE);
            }
        }

        // Makes the checklist visible once a render has happened; the check skips a redundant call
        // on later renders.
        if (this.contentScroll.getVisibility() != View.VISIBLE) {
            this.contentScroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First of two chained requests. On success it fills the fields and calls loadStatus(false),
     * which reuses the spinner shown here and hides it when it finishes.
     */
    private void loadCertificationInfo() {
        showLoading(getString(R.string.loading));
        CertificationInfoRequest req = new CertificationInfoRequest("");
        RequestManager.getInstance().submitTarget(requestTag,
                                                                                                new TextRequestBuilder(this, req).setPriority(0),
                                                                                                new RequestCallback() {

            @Override
            public void onSuccess(Object object, ApiResponse response,
                                   boolean is_memory_cache, String raw) {
                if (object instanceof CertificationActivity) {
                    CertificationActivity activity = (CertificationActivity) object;
                    if (!activity.isActivityDestroyed()) {
                        CertificationInfoRequest res = ((CertificationInfoRequest) response);
                        if (res != null) {
                            if (res.code == ApiResponse.CODE_SUCCESS) {
                                if (res.info != null) {
                                    CustomerInfo customerInfo = res.info;
                                    // Each field is overwritten with the server value, including
                                    // nulls; the event handlers, by contrast, ignore empty values.
                                    activity.avatarDone =
                                            customerInfo.avatarDone;
                                    activity.realName =
                                            customerInfo.realName;
                                    activity.city =
                                            customerInfo.city;
                                    activity.cardType =
                                            customerInfo.cardType;
                                    activity.cardNumber =
                                            customerInfo.cardNumber;
                                    activity.country =
                                            customerInfo.country;
                                    activity.frontPhoto =
                                            customerInfo.frontPhoto + "";
                                    activity.backPhoto =
                                            customerInfo.backPhoto + "";
                                    activity.handheldPhoto = customerInfo.handheldPhoto;
                                    activity.videoUrl =
                                            customerInfo.videoUrl;
                                    activity.avatarUrl =
                                            customerInfo.avatarUrl;
                                    activity.signature =
                                            customerInfo.signature;
                                    activity.idNumber =
                                            customerInfo.idNumber;
                                    activity.address =
                                            customerInfo.address;
                                    activity.education =
                                            customerInfo.education + "";
                                    activity.occupation =
                                            customerInfo.occupation + "";
                                    activity.industry =
                                            customerInfo.industry;

                                    // The buttons are not rendered here; rendering waits for the
                                    // status response so that videoDone and checkStatus are
                                    // current.
                                    activity.loadStatus(false);
                                } else {
                                    // A missing info object, a non-success code or a null response
                                    // all just hide the spinner. updateButtons is never called, so
                                    // the checklist stays as it was.
                                    activity.hideLoading();
                                }
                            } else {
                                activity.hideLoading();
                            }
                        } else {
                            activity.hideLoading();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Object object, boolean is_memory_cache,
                                String err_msg, String url) {
                if (object instanceof CertificationActivity) {
                    CertificationActivity activity = (CertificationActivity) object;
                    if (!activity.isActivityDestroyed()) {
                        // A network failure is silent; no message is shown.
                        activity.hideLoading();
                    }
                }
            }

            @Override
            public void onProgress(Object object, long total_bytes,
                                   long downloaded_bytes, String url) {

            }

        });

    }

    /**
     * Fetches the video flag and the review status, then re-renders. Every shown caller passes
     * false because a spinner is already showing or is not wanted, but the success and failure
     * paths hide it in all cases.
     */
    private void loadStatus(boolean showProcess) {
        if (showProcess)
            showLoading(getString(R.string.loading));
        InviteAuthRequest req =
            new InviteAuthRequest();
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, req).setPriority(0), new RequestCallback() {

            @Override
            public void onSuccess(Object object, ApiResponse response,
                                   boolean is_memory_cache, String raw) {
                if (object instanceof CertificationActivity) {
                    CertificationActivity activity = (CertificationActivity) object;
                    if (!activity.isActivityDestroyed()) {
                        activity.hideLoading();
                        InviteAuthRequest res = (InviteAuthRequest) response;
                        if (res != null) {
                            if (res.code == ApiResponse.CODE_SUCCESS) {
                                // Only a success response updates videoDone and checkStatus and
                                // re-renders; otherwise the server message is shown and the fields
                                // are left unchanged.
                                activity.videoDone = res.video;
                                activity.checkStatus = res.checkStatusId;
                                activity.updateButtons();
                            } else {
                                ToastUtils.show(activity,
                                                           res.msg);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Object object, boolean is_memory_cache,
                                String err_msg, String url) {
                if (object instanceof CertificationActivity) {
                    CertificationActivity activity = (CertificationActivity) object;
                    if (!activity.isActivityDestroyed()) {
                        activity.hideLoading();
                    }
                }
            }

            @Override
            public void onProgress(Object object, long total_bytes,
                                   long downloaded_bytes, String url) {

            }

        });

    }

    // Retries on its own twice, then lets the user decide whether to try again.
    private void showRetryDialogForPictureSubmit(final int index,
                                                 final int submit_errs,
                                                 final String key,
                                                 final String url) {
        // With submit_errs starting at 0, a first failure retries with 1 and a second with 2. A
        // third failure reaches the dialog, so there are three attempts in all before the user is
        // asked.
        if (submit_errs < 2) {
            submitPicture(index, submit_errs + 1, key, url);
        } else {
            hideLoading();
            // The listener reads these fields, not the parameters, to rebuild the call.
            pendingIndex = index;
            pendingPath = key;
            pendingUrl = url;
            DialogBuilder.getInstance().show(this,
                                                                                             null,
                                                                                             getString(R.string.save_fail),
                                                                                             getString(R.string.cancel), 0,
                                                                                             getString(R.string.sure), 0,
                                                                                             new DialogBuilder.DialogListener() {

                @Override
                public void onClick(int selected_index) {
                    // Only selected_index 1 retries, with the error count reset to 0; any other
                    // choice leaves the spinner hidden and does nothing more.
                    if (selected_index == 1) {
                        showLoading(getString(R.string.loading));
                        submitPicture(pendingIndex,
                                          0,
                                          pendingPath,
                                          pendingUrl);
                    }
                }

            });
        }
    }

    // Retries on its own twice, then lets the user decide whether to try again.
    private void showRetryDialogForFile(final int index,
                                        final int submit_errs,
                                        final String fn) {
        if (submit_errs < 2) {
            // Uses the same count rule as the submit retry: three upload attempts, then the
            // dialog.
            uploadFile(index, submit_errs + 1, fn);
        } else {
            hideLoading();
            pendingIndex = index;
            pendingPath = fn;
            DialogBuilder.getInstance().show(this,
                                                                                             null,
                                                                                             getString(R.string.save_fail),
                                                                                             getString(R.string.cancel), 0,
                                                                                             getString(R.string.sure), 0,
                                                                                             new DialogBuilder.DialogListener() {

                @Override
                public void onClick(int selected_index) {
                    if (selected_index == 1) {
                        showLoading(getString(R.string.loading));
                        // A confirmed retry starts over at count 0 with the stored path.
                        uploadFile(pendingIndex, 0, pendingPath);
                    }
                }

            });
        }
    }
    
    /**
     * Registers the uploaded file's key with the server as the video record. On success it sets
     * videoDone to 1 locally and re-renders, without reloading the status. A non-success code, a
     * null response and a network failure all go to the retry helper with the same count, and the
     * spinner stays up through automatic retries.
     */
    private void submitPicture(final int index, final int submit_errs,
                               final String key, final String url) {
        final SetVideoAuthRequest req = new SetVideoAuthRequest(key);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, req).setPriority(0), new RequestCallback() {

            @Override
            public void onSuccess(Object object, ApiResponse response,
                                   boolean is_memory_cache, String raw) {
                if (object instanceof CertificationActivity) {
                    CertificationActivity activity = (CertificationActivity) object;
                    if (!activity.isActivityDestroyed()) {
                        SetVideoAuthRequest res = (SetVideoAuthRequest) response;
                        if (res != null) {
                            if (res.code == ApiResponse.CODE_SUCCESS) {
                                activity.hideLoading();
                                activity.videoDone = 1;
                                activity.updateButtons();
                            } else {
                                activity.showRetryDialogForPictureSubmit(index,
                                                                         submit_errs,
                                                                         key,
                                                                         url);
                            }
                        } else {
                            activity.showRetryDialogForPictureSubmit(index,
                                                                     submit_errs,
                                                                     key,
                                                                     url);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Object object, boolean is_memory_cache,
                                String err_msg, String url) {
                if (object instanceof CertificationActivity) {
                    CertificationActivity activity = (CertificationActivity) object;
                    if (!activity.isActivityDestroyed()) {
                        activity.showRetryDialogForPictureSubmit(index,
                                                                 submit_errs,
                                                                 key,
                                                                 url);
                    }
                }
            }

            @Override
            public void onProgress(Object object, long total_bytes,
                                   long downloaded_bytes, String url) {

            }

        });

    }

    /**
     * Uploads the recorded file, then passes the key it gets back to submitPicture. An empty path
     * or a file that no longer exists hides the spinner and stops silently, without a retry or a
     * message.
     */
    private void uploadFile(final int index, final int submit_errs,
                            final String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            hideLoading();
            return;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            hideLoading();
            return;
        }

        String endUrl = ApiUrls.getFileUploadUrl() + "return=url&m=dynamic";
        // The md5 of the path serves as the task's key, so uploads of the same path share a key.
        UploadTask request = new UploadTask(this,
                                                      TextUtil.md5(filePath),
                                                      filePath,
                                                      endUrl,
                                                      "uploadedFile",
                                                      file.getName(), true);

        RequestManager.getInstance().submitTask(request, new UploadListener() {

            @Override
            public void onSuccess(Object object, String requestKey,
                                   String response, String realUrl) {
                if (object instanceof CertificationActivity) {
                    CertificationActivity activity = (CertificationActivity) object;
                    if (!activity.isActivityDestroyed()) {
                        try {
                            // Success needs both a success code and a data object. A malformed
                            // body throws JSONException, which is swallowed so that it falls
                            // through to the retry below like any other bad response.
                            JsonBuilder jsonobj = new JsonBuilder(response);
                            if (jsonobj.optInt("code") == ApiResponse.CODE_SUCCESS) {
                                JsonBuilder datajas = jsonobj.optObject("data");
                                if (datajas != null) {
                                    String key = datajas.optString("key");
                                    String url = datajas.optString("url");
                                    // The local file is deleted before the key is submitted. Later
                                    // submit retries use only the key, but an upload retry for
                                    // this path would then find no file.
                                    FileUtils2.deleteFile(filePath);
                                    // The submit stage starts its own retry count at 0, separate
                                    // from the upload attempts already spent.
                                    submitPicture(index, 0, key, url);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                        }

                        showRetryDialogForFile(index,
                                                        submit_errs,
                                                        filePath);
                    }
                }
            }

            @Override
            public void onFailure(Object object, String key,
                                String reason) {
                if (object instanceof CertificationActivity) {
                    CertificationActivity activity = (CertificationActivity) object;
                    if (!activity.isActivityDestroyed()) {
                        // A failed transfer retries with the same count as a bad response does.
                        showRetryDialogForFile(index,
                                                        submit_errs,
                                                        filePath);
                    }
                }
            }

            @Override
            public void onProgress(Object object, String realUrl,
                                   long total, long current) {

            }

        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed recordings are ignored.
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == requestCodeVideo) {
            // Only the first item of the returned list is used, and an upload begins only when its
            // type is 2.
            ArrayList<PhotoItem> photoItems = (ArrayList<PhotoItem>) data.getSerializableExtra("big_pic_filename");
            if (photoItems != null) {
                PhotoItem photoItem = photoItems.get(0);
                if (photoItem != null
                    && photoItem.getType() == 2) {
                    showLoading(getString(R.string.loading));
                    uploadFile(0, 0, photoItem.getPath());
                }
            }
        }
    }
    
    /**
     * Runs on the main thread. It maps event.minor to a field: 10 marks the avatar done, while 1,
     * 2, 3 and 4 store event.major as text into frontPhoto, occupation, education and backPhoto.
     * For example, minor 2 with major 5 sets occupation to "5", which isInfoComplete counts; major
     * 0 gives "0", which it skips. Unknown minors change nothing but still re-render.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType event) {
        if (event != null && !isActivityDestroyed()) {
            if (event.minor == 10) {
                this.avatarDone = 1;
            } else if (event.minor == 1) {
                this.frontPhoto = event.major + "";
            } else if (event.minor == 2) {
                this.occupation = event.major + "";
            } else if (event.minor == 4) {
                this.backPhoto = event.major + "";
            } else if (event.minor == 3) {
                this.education = event.major + "";
            }
            
            updateButtons();
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void stringEventBus(StringEvent event) {
        if (event != null && !isActivityDestroyed()) {
            // An empty value is dropped before any field changes, and no re-render happens.
            if (TextUtils.isEmpty(event.value)) {
                return;
            }
            
            // Type 2 sets realName and so can complete the phone step; the other types feed
            // isInfoComplete.
            if (event.type == 1) {
                this.city = event.value;
            } else if (event.type == 3) {
                this.handheldPhoto = event.value;
            } else if (event.type == 2) {
                this.realName = event.value;
            } else if (event.type == 5) {
                this.cardType = event.value;
            } else if (event.type == 6) {
                this.cardNumber = event.value;
            } else if (event.type == 4) {
                this.address = event.value;
            }
            
            updateButtons();
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void dictionaryEventBus(ProfileItem event) {
        if (event != null && !isActivityDestroyed()) {
            // An empty value returns early, so it never clears a field that is already set.
            if (TextUtils.isEmpty(event.value)) {
                return;
            }
            
            if (event.type == 2000) {
                this.avatarUrl = event.value;
            } else if (event.type == 4000) {
                this.industry = event.value;
            } else if (event.type == 3000) {
                this.signature = event.value;
            } else if (event.type == 1000) {
                this.videoUrl = event.value;
            } else if (event.type == 6000) {
                this.idNumber = event.value;
            }
            
            updateButtons();
        }
    }
}
